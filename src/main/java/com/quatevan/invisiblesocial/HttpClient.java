/*
 * Sends HTTP POST requests and returns the response body as one string with its line breaks
 * removed. All three request methods share one connection field and one reader field, so an
 * instance can run only one request at a time. stop or stop_with_safe can be called from another
 * thread to disconnect that request. The second post and post_file send the cookie string held by
 * IVTAPP. When check_cookies is true, they replace that string with the Set-Cookie values from the
 * response. post sends url-encoded form fields built by param_to_string. post_file instead streams
 * a multipart body through send_param and reports upload progress to a Handler. On any exception
 * each method logs, disconnects and returns an empty string.
 */
package com.quatevan.invisiblesocial;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HttpClient
{
	private static final String TAG = "HttpClient";
	
	/**
	 * Line terminator that multipart bodies need between headers and parts.
	 */
	public static final String CRLF = "\r\n";	
	
	/**
	 * Handler message codes; UPLOAD_STATUS messages carry the percent in arg1.
	 */
	public static int DOWNLOAD_STATUS = 1009;
	public static int UPLOAD_STATUS = 1010;
	
	private IVTAPP m_app = null;
	private BufferedReader m_reader = null;
	private HttpURLConnection m_conn = null;
	
	/**
	 * Guards m_buffer so that stop_with_safe checks it between appends made by the second post.
	 */
	private Object m_buffer_lock = new Object();
	
	public Context m_context;
	
	public HttpClient(Context context)
	{
		this.m_context = context;
		m_app = (IVTAPP) context.getApplicationContext();
	}
	
	/**
	 * Tears down the current request. When no request is active, the disconnect call throws and
	 * the exception is only logged, so calling stop twice does no harm.
	 */
	public void stop()
	{
		try
		{
			m_reader = null;
		}
		catch(Exception e)
		{
			IVTAPP.LOGD(TAG, "HTTP ERR1 : " + e);
		}
		
		try
		{
			m_conn.disconnect();
			m_conn = null;
		}
		catch(Exception e)
		{
			IVTAPP.LOGD(TAG, "HTTP ERR2 : " + e);
		}
	}
	
	/**
	 * m_buffer is cleared when the second post starts and only grows while the response is read.
	 * So this disconnects a request only before any non-empty response line has arrived. Otherwise
	 * it waits in 10 ms steps until the request finishes and m_conn becomes null. wait releases
	 * the lock on each step so the reading thread can keep appending.
	 */
	public void stop_with_safe()
	{
		try
		{
			synchronized(m_buffer_lock)
			{
				do
				{
					if(m_conn == null)
					{
						break;
					}
					else
					{
						if(m_buffer.toString().equals(""))
						{
							stop();
							break;
						}
					}
					
					m_buffer_lock.wait(10);
				}
				while(true);
			}
		}
		catch(Exception e)
		{
		
		}
	}
	
	/**
	 * Holds the response of the second post; it is reused across calls and read by stop_with_safe.
	 */
	private StringBuffer m_buffer = new StringBuffer();
	
	public String get_cookies()
	{
		return m_app.get_cookies();
	}
	
	
	public void clear_cookies()
	{
		m_app.set_cookies("");
	}
	
	/**
	 * Sends a POST with no body and no cookies; check_cookies has no effect here.
	 */
	public String post(String post_url, boolean check_cookies)
			throws IOException, NoSuchAlgorithmException, KeyManagementException
	{		
		try
		{
			URL url = new URL(post_url);			
			m_conn = (HttpURLConnection) url.openConnection();
			m_conn.setRequestMethod("POST");
			
 			m_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			m_conn.setDoInput(true);
			m_conn.setDoOutput(true);
			
			m_conn.setInstanceFollowRedirects(true);
			m_conn.setConnectTimeout(5000);			
			m_conn.connect();
			
			
			// Opening the input stream sends the request and waits for the response. readLine
			// strips line breaks, so a multi-line body comes back joined into one line.
			m_reader = new BufferedReader(new InputStreamReader(m_conn.getInputStream(), "UTF-8"));

			String result = "";
			StringBuffer buffer = new StringBuffer();
			
			do
			{				
				result = m_reader.readLine();				
				if(result == null) break;
				else
				{
					buffer.append(result);
				}
			}
			while(true);
			
			if(m_reader != null) m_reader.close();
			if(m_conn != null) m_conn.disconnect();
			m_conn = null;
			
			return buffer.toString();
		}
		catch(Exception e)
		{
			IVTAPP.LOGD(TAG, "POST HTTP 통신중 오류 : " + e);
			stop();
			
			do
			{
				try
				{
					return "";
				}
				catch(Exception err)
				{
					IVTAPP.LOGD(TAG, "POST HTTP 통신중 오류 : " + err);					
				}
			}
			while(true);
		}
	}
	
	public String post(String post_url, Map<String, Object> post_params, boolean check_cookies)
			throws IOException, NoSuchAlgorithmException, KeyManagementException
	{		
		String result = "";
		
		try
		{
			URL url = new URL(post_url);
			
			// These are process-wide system properties, not settings of this one connection.
			System.setProperty ("http.keepAlive", "false");			
			System.setProperty("java.net.preferIPv4Stack", "true");
			
			m_conn = (HttpURLConnection) url.openConnection();
			m_conn.setRequestMethod("POST");
			m_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");			
			m_conn.setDoInput(true);
			m_conn.setDoOutput(true);
						
			// Sends whatever cookie string IVTAPP currently holds, as stored by earlier calls made
			// with check_cookies set.
			m_conn.setRequestProperty("cookie", m_app.get_cookies());
			m_conn.setInstanceFollowRedirects(true);
			m_conn.setConnectTimeout(5000);			
			m_conn.connect();
			
			if (post_params != null && post_params.size() > 0)
			{
				String post_string = param_to_string(post_params);				
				OutputStream out = m_conn.getOutputStream();
				out.write(post_string.getBytes("UTF-8"));
				out.flush();
				out.close();
			}
			else
			{
				IVTAPP.LOGD(TAG, "전송될 파라미터 : 없음");
			}
			
			if(check_cookies == true)
			{
				// The response headers are read only after the body has been written, so the
				// request is complete before cookies are taken from it.
				String cookies = get_cookie_from_header(m_conn);
				
				if(cookies == null || cookies.equals(""))
				{
					m_app.set_cookies("");
				}
				else
				{
					// A Set-Cookie value containing the word deleted clears the stored cookies
					// instead of saving them.
					if(cookies.indexOf("deleted") != -1)
					{
						cookies = "";
					}
					
					m_app.set_cookies(cookies);
				}
			}
			
			m_reader = new BufferedReader(new InputStreamReader(m_conn.getInputStream(), "UTF-8"));

			result = "";
			// Empties the shared buffer; the capacity is always at least the current length, so
			// every character is removed.
			m_buffer.delete(0, m_buffer.capacity());
			
			do
			{				
				result = m_reader.readLine();				
				if(result == null) break;
				else
				{
					synchronized(m_buffer_lock)
					{
						
						// Empty lines are skipped, and each append holds m_buffer_lock.
						if(result.equals("") == false) m_buffer.append(result);						
					}
				}
			}
			while(true);
			
			if(m_reader != null) m_reader.close();
			if(m_conn != null) m_conn.disconnect();
			m_conn = null;
			
			return m_buffer.toString();
		}
		catch(Exception e)
		{
			IVTAPP.LOGD(TAG, "POST HTTP 통신중 오류 : " + e);
			stop();
			
			do
			{
				try
				{
					return "";
				}
				catch(Exception err)
				{
					IVTAPP.LOGD(TAG, "POST HTTP 통신중 오류 : " + err);					
				}
			}
			while(true);
		}
	}
	
	/**
	 * Fixed multipart boundary used both in the Content-Type header and by send_param. The two
	 * must match or the server cannot split the body into parts.
	 */
	private static String make_delimeter()
	{		
		return "---------------------------7d115d2a20060c";
	}
	
	public String post_file(String post_url, Map<String, Object> post_params, boolean check_cookies, Handler handler)
			throws IOException, NoSuchAlgorithmException, KeyManagementException
	{
		try
		{
			URL url = new URL(post_url);			
			m_conn = (HttpURLConnection) url.openConnection();
			m_conn.setRequestMethod("POST");
			m_conn.setRequestProperty("Connection", "Keep-Alive");
			m_conn.setRequestProperty("Cache-Control", "no-cache");
			m_conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + HttpClient.make_delimeter());
			m_conn.setDoInput(true);
			m_conn.setDoOutput(true);
			m_conn.setUseCaches(false);
			// Chunked streaming sends the body in 1024-byte chunks without first buffering it
			// whole, so no Content-Length is needed for large files.
			m_conn.setChunkedStreamingMode(1024);
			m_conn.setRequestProperty("keep-Alive", "false");
			
			m_conn.setRequestProperty("cookie", m_app.get_cookies());
			m_conn.setInstanceFollowRedirects(true);
			m_conn.setConnectTimeout(5000);			
			m_conn.connect();
			
			if (post_params != null && post_params.size() > 0)
			{
				
				try
				{					
					BufferedOutputStream out = new BufferedOutputStream(m_conn.getOutputStream());
					// A failure while writing the parts is rethrown to the outer handler, which
					// disconnects and returns an empty string.
					send_param(out, post_params, handler);
					out.flush();
					out.close();
				}
				catch(Exception e)
				{
					IVTAPP.LOGD(TAG, "파라미터 전송 오류 : " + e);
					throw e;
				}
			}
			else
			{
				IVTAPP.LOGD(TAG, "전송될 파라미터 : 없음");
			}
			
			if(check_cookies == true)
			{
				String cookies = get_cookie_from_header(m_conn);
				
				if(cookies == null || cookies.equals(""))
				{
					m_app.set_cookies("");
				}
				else
				{
					if(cookies.indexOf("deleted") != -1)
					{
						cookies = "";
					}
					
					m_app.set_cookies(cookies);
				}
			}

			m_reader = new BufferedReader(new InputStreamReader(m_conn.getInputStream(), "UTF-8"));

			String result = "";
			StringBuffer buffer = new StringBuffer();
			
			do
			{				
				result = m_reader.readLine();				
				if(result == null) break;
				else
				{
					buffer.append(result);
				}
			}
			while(true);
			
			if(m_reader != null) m_reader.close();
			if(m_conn != null) m_conn.disconnect();
			m_conn = null;
			
			return buffer.toString();
		}
		catch(Exception e)
		{
			IVTAPP.LOGD(TAG, "POST_FILE HTTP 통신중 오류 : " + e);
			stop();
			
			do
			{
				try
				{
					return "";
				}
				catch(Exception err)
				{
					IVTAPP.LOGD(TAG, "POST_FILE HTTP 통신중 오류 : " + err);					
				}
			}
			while(true);
		}
	}
	
	/**
	 * Appends ", " after every Set-Cookie value, so the values a=1 and b=2 give "a=1, b=2, ".
	 * Header names are matched only in these two spellings. A response with no headers, or an
	 * error while reading them, yields an empty string.
	 */
	private String get_cookie_from_header(HttpURLConnection urlConnection)
	{
		String cookie = "";
		try
		{
			Map<String, List<String>> headers = urlConnection.getHeaderFields();
			if(headers == null || headers.size() == 0)
			{
				IVTAPP.LOGD(TAG, "설정된 헤더가 없습니다.");				
				return "";
			}
			
			if(headers.containsKey("Set-Cookie") == true)
			{
				Collection<String> c = headers.get("Set-Cookie");
				for(java.util.Iterator<String> i = c.iterator(); i.hasNext(); )
				{
					cookie += (i.next() + ", ");
				}
			}
			else if(headers.containsKey("set-cookie") == true)
			{
				Collection<String> c = headers.get("set-cookie");
				for(java.util.Iterator<String> i = c.iterator(); i.hasNext(); )
				{
					cookie += (i.next() + ", ");
				}			
			}
		}
		catch(Exception e)
		{
			IVTAPP.LOGD(TAG, "헤더 파싱도중 오류 : " + e.toString());
		}
		
		return cookie;
	}
	
	//
	// 전송할 파라미터를 실제로 전송한다. 파라미터에 파일이 있는 경우에는 스트리밍 방식으로 해당 파일을 전송한다.
	//
	public void send_param(BufferedOutputStream out, Map<String, Object> post_param, Handler handler) throws IOException
	{
		String delimeter = make_delimeter();
		
		byte[] newLine = HttpClient.CRLF.getBytes();
		byte[] delimeter_bytes = delimeter.getBytes();
		byte[] contentDisposition = "Content-Disposition: form-data; name=".getBytes();
		byte[] dquot = "\"".getBytes();
		byte[] contentType = "Content-Type: application/octet-stream".getBytes();
		byte[] filename = "; filename=".getBytes();
		byte[] twodash = "--".getBytes();
				
		StringBuilder sb = new StringBuilder();
		
		Iterator<String> i = post_param.keySet().iterator();
		while(i.hasNext())
		{
			String key = i.next();
			
			// Each part starts with two dashes and the boundary, followed by a Content-Disposition
			// line that names the field.
			out.write(twodash);
			out.write(delimeter_bytes);
			out.write(newLine);
			out.write(contentDisposition);
			out.write(dquot);
			out.write(key.getBytes());
			out.write(dquot);
			
			// File values become a file part whose bytes are streamed from disk; any other value
			// is sent as a text part.
			if(post_param.get(key) instanceof File)
			{
				File file = (File) post_param.get(key);
				
				out.write(filename);
				out.write(dquot);
				// The full local path, not just the file name, is sent as the filename attribute.
				out.write(file.getAbsolutePath().getBytes());
				out.write(dquot);
				out.write(newLine);
				out.write(contentType);
				out.write(newLine);
				out.write(newLine);
				
				BufferedInputStream is = null;
				
				try
				{
					is = new BufferedInputStream(new FileInputStream(file));
					byte[] fileBuffer = new byte[8192];
					int len = -1;
					int percent_old = 0;
					long filesize = file.length();
					long sended = 0;
					
					while((len = is.read(fileBuffer)) != -1)
					{
						out.write(fileBuffer, 0, len);
						sended += len;
						
						// files under 100 bytes would make the divisor zero
						int percent = filesize >= 100 ? (int) (sended / (filesize / 100)) : 100;
						// With a 50000-byte file the divisor is 500, so after one 8192-byte read
						// percent is 16. A message goes out only when that whole-number percent
						// changes.
						if(percent_old != percent && handler != null)
						{							
							percent_old = percent;
							
							Message msg = handler.obtainMessage(UPLOAD_STATUS, percent, 0);
							handler.sendMessage(msg);
						}
						
						// Pausing 10 ms after every block of at most 8192 bytes holds the upload
						// to roughly 800 KB per second at most.
						IVTUtil.Sleep(10L);
					}
				}
				finally
				{
					if(is != null)
					{
						try
						{
							is.close();
						}
						catch (IOException ignored)
						{
						
						}
					}
				}
				
				out.write(newLine);
			}
			else
			{
				out.write(newLine);
				out.write(newLine);
				// Text values are URL-encoded even inside the multipart body, so a value of "a b"
				// reaches the server as a+b.
				out.write(URLEncoder.encode(String.valueOf(post_param.get(key)), "UTF-8").getBytes());
				out.write(newLine);
			}
		}
		
		// The closing boundary ends with two extra dashes to mark the end of the multipart body.
		out.write(twodash);
		out.write(delimeter_bytes);
		out.write(twodash);
		out.write(newLine);
		out.flush();
	}
	
	/**
	 * Joins the pairs as key=value separated by &, in map iteration order. Only the values are
	 * URL-encoded; keys go in as given, and null values become the text null. For example, id 7
	 * and q "a b" give id=7&q=a+b.
	 */
	public String param_to_string(Map<String, Object> post_param)
		throws IOException
	{
		StringBuilder sb = new StringBuilder();
		
		Iterator<String> i = post_param.keySet().iterator();
		while(i.hasNext())
		{
			String key = i.next();
			sb.append(key);
			sb.append("=");
			sb.append(URLEncoder.encode(String.valueOf(post_param.get(key)), "UTF-8"));
			
			if(i.hasNext())
			{
				sb.append("&");
			}						
		}
		
		return sb.toString();
	}
}
