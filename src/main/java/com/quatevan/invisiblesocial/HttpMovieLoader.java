/*
 * Downloads a URL into movie.mp4 in the app's base folder on the calling thread and returns its
 * absolute path, or an empty string if an IOException stops the transfer. Progress goes to the
 * handler as DOWNLOAD_STATUS messages with the percentage in arg1: at most 98 while copying, 99
 * once the file is complete, and 100 after the server-delete step, which is sent even on failure.
 * stop drops the stream and disconnects the shared connection.
 */
package com.quatevan.invisiblesocial;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpMovieLoader extends HttpBinaryMessageClient {
	 
    private static final String TAG = "HttpMovieLoader";  

    protected BufferedInputStream m_in = null;
    
	public HttpMovieLoader(Context context, Handler hander)	{
	    super(context, hander);
	}

	@Override
    public void stop(){
		try{ m_in = null; } catch(Exception e){}
		try{ m_conn.disconnect(); m_conn = null; } catch(Exception e){}
    }
 
	public String load(String get_url){
		String				the_file_path	= "";
		FileOutputStream	out				= null; 
		long				total_size		= 0;
 		
		try{
			URL uri = new URL(get_url);

			m_conn = (HttpURLConnection) uri.openConnection();
			m_conn.setDoInput(true);
			m_conn.connect();
 
        	// 컨텐츠 SIZE -> m_conn.getContentLength();
        	// 다운로드 뭉치 : 16K , 16 * 1024;
			m_in = new BufferedInputStream(m_conn.getInputStream());
			byte[]	buf			= new byte[4096*4];
			int		one_size	= 0;
			int		percent		= 0;
			File	afile 		= new File(m_app.get_base_folder(), "movie.mp4");			
			out 				= new FileOutputStream(afile , false);

			while((one_size = m_in.read(buf)) > 0) {
				total_size = total_size + one_size;
				out.write(buf,  0,  one_size);
				out.flush();
	    					
				if(null != m_handler) {
					int content_length = m_conn.getContentLength();
					// 크기를 모르거나 100바이트 미만이면 0으로 나누지 않도록 한다.
					percent = (content_length >= 100) ? (int)(total_size / (content_length / 100)) : 0;
					if(percent == 100){ percent = 98; }
					Message msg = m_handler.obtainMessage(DOWNLOAD_STATUS, percent, 0);
					m_handler.sendMessage(msg);
				}
			}
    				
			afile.deleteOnExit();
			the_file_path = afile.getAbsolutePath().toString();
			if(null != m_handler){
				Message msg = m_handler.obtainMessage(DOWNLOAD_STATUS, 99, 0);
				m_handler.sendMessage(msg);
			}

		} catch (IOException e) {
			IVTAPP.LOGD(TAG, "DOWNLOAD ERROR : " + e);
		}
		
		// The path is set only after the copy loop finishes, so the server copy is deleted only
		// when the download succeeded.
		if(!the_file_path.equals("")) delete_server_file(get_url);
		if(null != m_handler){
			Message msg = m_handler.obtainMessage(DOWNLOAD_STATUS, 100, 0);
			m_handler.sendMessage(msg);
		}
    	
		if(null != out){ try{ out.close(); } catch( Exception e){} }
		try{ if(null != m_in ){ m_in.close(); } } catch( Exception e){}
    				
		return the_file_path;
	};
}
