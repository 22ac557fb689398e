/*
 * Downloads an audio file over HTTP and returns the absolute path of the local copy. The copy is
 * always written to a file named audio.wav in the app's base folder, overwriting any earlier
 * download. Once the copy is complete, the server copy is removed through the inherited
 * delete_server_file. stop disconnects the shared connection and clears the stream field, for use
 * while a transfer is running.
 */
package com.quatevan.invisiblesocial;

import android.content.Context;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpAudioLoader extends HttpBinaryMessageClient
{
	private static final String TAG = "HttpAudioLoader";
	
	protected BufferedInputStream m_in = null;

	
	public HttpAudioLoader(Context context, Handler handler)
	{
		super(context, handler);
	}
	
	public void stop()
	{
		try
		{
			m_in = null;
		}
		catch(Exception e)
		{
		}
		
		try
		{
			m_conn.disconnect();
			m_conn = null;
		}
		catch(Exception e)
		{
		
		}
	}
	
	/**
	 * Returns the absolute path on success, or an empty string when any IOException occurs,
	 * including a malformed URL.
	 */
	public String load(String get_url)
	{		
		String path = "";
		FileOutputStream out = null;
		
		try
		{
			URL url = new URL(get_url);			
			
			m_conn = (HttpURLConnection) url.openConnection();
			m_conn.setDoInput(true);
			m_conn.connect();
			m_in = new BufferedInputStream(m_conn.getInputStream());
			
			File file = new File(m_app.get_base_folder(), "audio.wav");
			
			out = new FileOutputStream(file, false);	
			
			byte[] buffer = new byte[16 * 1024];
			long download_size = 0;
			
			// Reads 16 KB at a time until read returns -1 at the end of the stream.
			do
			{				
				int len = m_in.read(buffer);
				if(len > 0)
				{					
					download_size += len;					
					out.write(buffer, 0, len);	
					out.flush();
					
					// an unknown or very small length would make the divisor zero
					int p = m_conn.getContentLength() >= 100 ? (int) (download_size / (m_conn.getContentLength() / 100)) : 0;
					
					String log = "DOWNLOAD : " + download_size + " / " + m_conn.getContentLength() + " / " + p + "%" ;
				}
				else
				{
					break;
				}
			}
			while(true);
			
			// deleteOnExit removes the file only when the virtual machine exits normally, so the
			// returned path stays valid until then.
			file.deleteOnExit();
			path = file.getAbsolutePath().toString();
			
		}
		catch(IOException e)
		{
			IVTAPP.LOGD(TAG, "DOWNLOAD ERROR : " + e);
		}
		
		// The server copy is removed only after a successful download, so a failed transfer leaves
		// it on the server for another attempt.
		if(!path.equals("")) delete_server_file(get_url);
		
		if(out != null) try { out.close(); } catch(Exception e) { }
		try { if(m_in != null) m_in.close(); } catch(Exception e) { }
		
		return path;
	}
}
