/*
 * Downloads a profile image into <userid>.png in the app's base folder and returns the file's
 * absolute path, or an empty string if an IOException interrupts the transfer. Unlike the movie
 * and vCard loaders, it sends no progress messages, sets no delete-on-exit and never asks the
 * server to remove its copy, so the file is kept.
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

public class HttpProfileImageLoader extends HttpBinaryMessageClient {
	 
    private static final String TAG = "HttpImageMessageClient";  

    protected BufferedInputStream m_in = null;
    
    public HttpProfileImageLoader(Context context, Handler hander){
    	
    	super(context, hander);
    }

    @Override
    public void stop(){
    	
		try{ m_in = null;        } catch(Exception e){}
    	try{ m_conn.disconnect(); m_conn = null; } catch(Exception e){}
    }
 
	/***************************************************
	 * 프로필 이미지를 <userid>.png 로 내려받고
	 * 저장된 파일 경로를 반환한다.
	 ***************************************************/    
    public String load(String get_url, String userid){
				
		String				the_file_path	= "";
		FileOutputStream	out				= null; 
		
		// A null URL returns the literal "OK" rather than a path, so callers cannot treat every
		// non-empty result as a file path.
		if(null == get_url){
			return "OK";
		}

    	try{
	    	URL uri = new URL(get_url);
	    	m_conn = (HttpURLConnection) uri.openConnection();
	    	m_conn.setDoInput(true);
	    	m_conn.connect();
        	// 컨텐츠 SIZE -> m_conn.getContentLength();
        	// 다운로드 뭉치 : 16K , 16 * 1024;
			m_in = new BufferedInputStream(m_conn.getInputStream());
			byte[]	buf = new byte[4096 * 4];
			int		one_size	= 0;
			long	total_size	= 0;
			
			File afile = new File(m_app.get_base_folder(), userid + ".png");
					
			// Opening the stream creates the file or truncates an existing one, so a repeated
			// download for the same userid replaces the old image.
			out = new FileOutputStream(afile);

    		afile.createNewFile();
    		    		
    		while((one_size = m_in.read(buf)) > 0) {
    			
    			total_size = total_size + one_size;
    			out.write(buf,  0,  one_size);
    			out.flush();
    		}
    				
    		the_file_path = afile.getAbsolutePath().toString();
    	}
    	catch (IOException e) {
    		
    		IVTAPP.LOGD(TAG, "DOWNLOAD ERROR : " + e);
    	}
 
    	if(null != out) { try{ out.close(); } catch( Exception e){} }
		try{ if(null != m_in ){ m_in.close(); } } catch( Exception e){}
    				
		return the_file_path;
	};	
}
