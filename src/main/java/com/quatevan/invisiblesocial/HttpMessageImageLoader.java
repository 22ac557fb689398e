/*
 * Downloads an image message into a scratch file named img in the app cache. It decodes the file
 * into a Bitmap, deletes the scratch file and returns the bitmap. When a Handler is given,
 * progress goes to it as DOWNLOAD_STATUS messages with the percent in arg1. The sequence is
 * download progress, then 99 after decoding, then 100 at the end. The server copy is deleted only
 * when decoding produced a bitmap.
 */
package com.quatevan.invisiblesocial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpMessageImageLoader extends HttpBinaryMessageClient
{
	private static final String TAG = "HttpImageMessageClient";
	
	protected BufferedInputStream m_in = null;
	
	public HttpMessageImageLoader(Context context, Handler handler)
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
	 * Returns null when connecting, downloading or decoding fails.
	 */
	public Bitmap load(String get_url)
	{		
		int percent;
		Bitmap bm = null;
		FileOutputStream out = null;
		
		try
		{
			URL url = new URL(get_url);			
			m_conn = (HttpURLConnection) url.openConnection();
			m_conn.setDoInput(true);
			m_conn.connect();
			m_in = new BufferedInputStream(m_conn.getInputStream());
			
			// Each load reuses this same cache file, which is deleted again after decoding.
			File file = new File(m_context.getCacheDir(), "img");
			
			out = new FileOutputStream(file);	
			
			byte[] buffer = new byte[16 * 1024];
			long download_size = 0;
			
			file.createNewFile();
			
			do
			{				
				int len = m_in.read(buffer);
				if(len > 0)
				{					
					download_size += len;					
					out.write(buffer, 0, len);								
					out.flush();
					
					if(m_handler != null)
					{
						// an unknown or very small length would make the divisor zero
						percent = m_conn.getContentLength() >= 100 ? (int) (download_size / (m_conn.getContentLength() / 100)) : 0;
						// An exact 100 is reported as 98 during the download, leaving 99 for after
						// decoding and 100 for the end of load.
						if(percent == 100) percent = 98;
						
						Message msg = m_handler.obtainMessage(DOWNLOAD_STATUS, percent, 0);
						m_handler.sendMessage(msg);
					}
				}
				else
				{
					break;
				}
			}
			while(true);
			
			bm = BitmapFactory.decodeFile(file.getAbsolutePath());
			// decodeFile returns null instead of throwing for unreadable data, so the scratch file
			// is removed in that case too.
			file.delete();
			
			if(m_handler != null)
			{
				Message msg = m_handler.obtainMessage(DOWNLOAD_STATUS, 99, 0);
				m_handler.sendMessage(msg);
			}
		}
		catch(IOException e)
		{
			IVTAPP.LOGD(TAG, "DOWNLOAD ERROR : " + e);
		}
		
		if(bm != null) delete_server_file(get_url);
		
		// Sent after both a successful download and one ended by an IOException, so a listener
		// gets 100 to close its progress display.
		if(m_handler != null)
		{
			Message msg = m_handler.obtainMessage(DOWNLOAD_STATUS, 100, 0);
			m_handler.sendMessage(msg);
		}
		
		
		if(out != null) try { out.close(); } catch(Exception e) { }
		try { if(m_in != null) m_in.close(); } catch(Exception e) { }
		
		return bm;
	}
}
