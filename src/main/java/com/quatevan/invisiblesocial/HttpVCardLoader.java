/*
 * Downloads a vCard as text into addr.vcf in the app's base folder, then asks Android to open it
 * with an ACTION_VIEW intent of type text/x-vcard, and returns the saved path or an empty string
 * if the copy fails. The body is decoded by InputStreamReader's default charset and re-encoded by
 * FileWriter, so it is copied as characters rather than raw bytes. Cleanup closes the writer and
 * reader and disconnects m_conn itself, whereas stop only disconnects.
 */
package com.quatevan.invisiblesocial;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpVCardLoader extends HttpBinaryMessageClient {
	 
	private static final String TAG = "HttpVCardLoader";  
	       
	protected InputStreamReader m_in = null;
   
	/**
	 * 생성자
	 */
	public HttpVCardLoader(Context context, Handler hander){
    	
		super(context,  hander);
	}
   
	/**
	 * 소멸자 대신 사용
	 */
	@Override
	public void stop(){
    	
		try{ m_in = null;        } catch(Exception e){}
    	try{ m_conn.disconnect(); m_conn = null; } catch(Exception e){}
	}
   
	/**
	 * vCard 파일을 내려받아 보기 화면으로 연다.
	 * @param get_url 다운로드 할 할일
	 */
	public String load(String get_url){
    	
    	FileWriter out = null; 
    	String the_file_path = "";
    	
    	try{
    		
    		URL uri = new URL(get_url);
    		m_conn = (HttpURLConnection) uri.openConnection();
    		m_conn.setDoInput(true);
    		m_conn.connect();
       	
    		// 컨텐츠 SIZE -> m_conn.getContentLength();
        	// 다운로드 뭉치 : 16K , 16 * 1024;
			m_in = new InputStreamReader(m_conn.getInputStream());
			
			char[] 	buf = new char[4096 * 4];	
			long    total_size    = 0;
			int     one_size = 0;
    				
			File afile = new File(m_app.get_base_folder(), "addr.vcf");
					
			out = new FileWriter(afile , false);
  				
			while((one_size = m_in.read(buf)) > 0) {
    			
				total_size = total_size + one_size;
    			out.write(buf,  0,  one_size);
    			out.flush();
			}
			
    		afile.deleteOnExit();
    		// The path is set before startActivity, so if no viewer is found the exception is
    		// logged but the server file is still deleted and the path still returned.
    		the_file_path = afile.getAbsolutePath().toString();
    					
			// 파일 경로 얻었으면 이걸 연결 시켜주는 거야.
    		Intent i = new Intent();  
			i.setAction(android.content.Intent.ACTION_VIEW);  
    		i.setDataAndType(Uri.fromFile(afile), "text/x-vcard");
			this.m_context.startActivity(i);
    	} 
		catch (Exception e){
	  					
			IVTAPP.LOGD(TAG, "DOWNLOAD ERROR : " + e);
		}
				
		if(!the_file_path.equals("")) delete_server_file(get_url);
    	
		if(null != out){ try{ out.close(); } catch( Exception e){} }
			
		try{ if(null != m_in ){ m_in.close(); } } catch( Exception e){}
		try{ if(null != m_conn ){ m_conn.disconnect(); } } catch( Exception e){}
					
		return the_file_path;
	}
}
