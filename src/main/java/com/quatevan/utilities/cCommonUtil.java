/*
 * Holds two static helpers. One downloads an XML document from a URL and parses it, closing the
 * stream and connection whether or not parsing succeeds. The other returns a titled alert dialog
 * builder, which the caller must still show.
 */
package com.quatevan.utilities;

import android.app.AlertDialog;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class cCommonUtil
{
	// fetch an XML document and parse it; failures are thrown, never null
	public static Document XMLfromUrl(String url) throws ParserConfigurationException, SAXException, IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Connect and read each give up after five seconds and raise a SocketTimeoutException,
		// which is a kind of IOException.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		InputStream in = conn.getInputStream();
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
		finally
		{
			in.close();
			conn.disconnect();
		}
	}

	// a dialog builder with title and message, not shown
	public static AlertDialog.Builder showAlertMessageBox(Context context, String title, String message)
	{
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message);
	}
}
