/*
 * Base class for loaders that fetch one binary message file and then delete it from the server. It
 * holds the application object, an optional progress Handler and the current connection for
 * subclasses to share. Subclasses must implement stop so that a transfer can be cut off.
 */
package com.quatevan.invisiblesocial;

import android.content.Context;
import android.os.Handler;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class HttpBinaryMessageClient
{
	public static int DOWNLOAD_STATUS = 1009;
	
	protected IVTAPP m_app = null;
	protected Handler m_handler = null;	
	protected HttpURLConnection m_conn = null;
	protected Context m_context;
	
	public HttpBinaryMessageClient(Context context, Handler handler)
	{		
		this.m_context = context;
		m_app = (IVTAPP) context.getApplicationContext();
		m_handler = handler;
	}
	
	public abstract void stop();
	
	//
	// 다운로드 후 서버의 원본 파일을 삭제하도록 함.
	//
	public String delete_server_file(String url)
	{		
		String result = "";
		
		try
		{
			Map<String, Object> param = new HashMap<String, Object>();
			
			// Only URLs containing /MESSAGE are treated as server-held message files; for any
			// other URL nothing is sent and OK is returned. For example, a URL ending in
			// /MESSAGE/a.jpg posts filename=/MESSAGE/a.jpg.
			int pos = url.indexOf("/MESSAGE");
			if(pos == -1)
			{
				return "OK";
			}
			else
			{
				String filename = url.substring(pos);
				param.put("filename", filename);
				
				String response = new HttpUtil(m_context).http_post("http://send.messenger.example/APP/msg_remove.php", param);
				result = response;
				JSONObject json = new JSONObject(response);
				
				// Returns OK when the JSON result field is OK and the raw response body otherwise.
				// Any exception, including a response that is not valid JSON, returns the
				// exception text instead.
				if(json.getString("result").equals("OK")) result = "OK";
			}
		}
		catch(Exception e)
		{
			result = e.toString();
		}
		
		return result;
	}	
}
