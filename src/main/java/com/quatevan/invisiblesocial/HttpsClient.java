package com.quatevan.invisiblesocial;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * HTTPS form POST client. Cookies live in the application object, so every instance shares them.
 */
public class HttpsClient {

	private static final String TAG = "HttpsClient";
	
	/**
	 * 나는 어플리케이션 객체를 갖고 있을
	 */
	private IVTAPP 					m_app 		= null;
  
    /**
     * Holds the current request so stop() can disconnect it; each post overwrites these, so one
     * instance serves one request at a time.
     */
    private BufferedReader  		m_reader	= null;
    private HttpsURLConnection      m_conn		= null;
   
    public HttpsClient(Context context){
    	
    	m_app 	= (IVTAPP)context.getApplicationContext();
    }
   
	/**
	 * 진행 중인 연결을 중단한다.
	 */
    public void stop(){
    	
    	// A null connection makes disconnect throw; the error is logged.
    	try{ m_reader = null;        	} catch(Exception e){IVTAPP.LOGD(TAG, "HTTP ERR1 : "+e);}
   		try{ m_conn.disconnect(); m_conn = null; } catch(Exception e){IVTAPP.LOGD(TAG, "HTTP ERR2 : "+e);}
    }
    
	/**
	 * 보유 중인 COOKIES 정보를 반환한다.
	 */
    public String get_cookies(){
    	
    	return m_app.get_cookies();
    }
    
	/**
	 * 보유 중인 COOKIES 정보를 초기화 시킨다.
	 */
    public void clear_cookies(){
    	
    	m_app.set_cookies("");
    }
    
	/**
	 * 네트워크로 POST 전송을 수행.
	 * @param post_url      보낼 서버 주소.
	 * @param post_params   보낼 파라미터들.
	 * @param check_cookies 인증 작업용 인지 여부.(쿠키 획득 여부 판단용 쿠키 획득 작업을 수행)
	 */
    public String post(String post_url, Map<String, Object> post_params, boolean check_cookies)
    		throws IOException, NoSuchAlgorithmException, KeyManagementException{
    	
    	try {
    			URL url = new URL(post_url);
    			m_conn = (HttpsURLConnection)url.openConnection();
    			m_conn.setRequestMethod("POST");
    			m_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                  
    			// HTTPS 프로토콜을 위한 부분 세팅부분
    			m_conn.setDoInput(true);
    			m_conn.setDoOutput(true);
              
    			// If the SSL context could not be built this throws, and the call returns "".
    			m_conn.setSSLSocketFactory(get_ssl_context().getSocketFactory());
              
    			// 보유 쿠키를 전달한다.        
    			m_conn.setRequestProperty("cookie", m_app.get_cookies());
              
    			m_conn.setInstanceFollowRedirects(true);
              
    			// 5초간 CONEECT를 대기 해본다. 만일 5초안에 연결이 이루어지면 즉시 통신한다.
    			m_conn.setConnectTimeout(5000);
              
                m_conn.connect();
              
                // 파라미터를 전송한다.
                if(post_params != null && post_params.size() > 0){
                    	
               		String parameter = param_to_string(post_params);
                   	OutputStream out = m_conn.getOutputStream();
                   	out.write(parameter.getBytes("UTF-8"));
                   	out.flush();
                   	out.close();
                }
                else {
                    	
                	IVTAPP.LOGD(TAG, "전송될 파라미터 : 없음");
                }
                
                // 만일 로그인을 수행했었다면
              
                if(check_cookies) {
                	
                	// 그 로그인으로 부터 파생된 쿠키를 저장하자.
                	String cookies = get_cookie_from_header(m_conn);
                	if(null != cookies && !"".equals(cookies)){
                	
                		// LOGOUT 되었다면 이렇게 넘어 오네?
                		if(0 <= cookies.indexOf("deleted")) {

                			cookies = "";
                		}
                		m_app.set_cookies(cookies);
                	}
                	else{
                		
                		// 쿠키 없이 로그인 시킨적이 있네? 쿠키 다시 받아야 겠네??
                		m_app.set_cookies("");
                	}
                }
                
                m_reader = new BufferedReader(new InputStreamReader(m_conn.getInputStream(), "UTF-8"));
                StringBuffer buffer = new StringBuffer();
                
                String line = "";
                // readLine drops line breaks, so a multi-line body comes back joined with no
                // separators.
                while((line = m_reader.readLine()) != null){
                	
                	buffer.append(line);
                }

				if( null != m_reader ) m_reader.close();
				if( null != m_conn   ) m_conn.disconnect();
                
                return  buffer.toString();
           }
           catch(Exception e){
        	   
   	
        	   IVTAPP.LOGD(TAG, "HTTPS 통신중 오류 : " +  e);
        	   try{ if( null != m_reader ) m_reader.close(); } catch(Exception err){}
        	   if( null != m_conn ) m_conn.disconnect();
           }
           
           return "";
    }
   
	/**
	 * https 연결 세팅 작업용 임시 func.
	 */
    private SSLContext get_ssl_context(){
    	
    	SSLContext sslContext = null;
    	try {

			// Uses the default trust managers, so certificates are checked against the system CAs.
			sslContext = SSLContext.getInstance("TLS");

			// 시스템 기본 인증서 검증을 사용한다.
			sslContext.init(null, null, null);
		} 
		catch (Exception e) {
			
			IVTAPP.LOGD(TAG, "SSL Context 셋팅중 오류 : " + e);
			sslContext = null;
		}
    	 
    	return sslContext;
    }
    
    /**
     * 헤더로 부터 쿠키 부분을 파싱하여 획득한다.
     */
    private String get_cookie_from_header(HttpsURLConnection the_connection){
    	  
        Map<String, List<String>> map_headers = null;
        String 				      cookies     = "";
        try{
        	// 헤더 리스트 구성하고...
        	map_headers = the_connection.getHeaderFields();
        	
        	// 그 헤더의 분석을 시작한다.
        	
        	// 만일 헤더가 없거나 하면
        	if(map_headers == null || map_headers.size()==0){

            	IVTAPP.LOGD(TAG, "설정된 헤더가 없습니다.");
        		cookies = "";
        	}
        	else if(map_headers.containsKey("Set-Cookie")){
        	
	            // 쿠키를 추출한다.
	            Collection<?>	      collection = map_headers.get("Set-Cookie");
	            Iterator<?>			 iterator = collection.iterator();
	                
	            // 쿠키 문자열을 획득한다.
	            while(iterator.hasNext()) {
	            	
	            	cookies = cookies + (String)iterator.next() + ", ";
	            }
        	}
        	// 소문자 헤더 이름으로 넘어오는 경우
        	else if(map_headers.containsKey("set-cookie")) {
        		
            	// 쿠키를 추출한다.
                Collection<?>	      collection = map_headers.get("set-cookie");
                Iterator<?>			 iterator = collection.iterator();
                    
                // 쿠키 문자열을 획득한다.
                while(iterator.hasNext()) {
                	
                	cookies = cookies + (String)iterator.next() + ", ";
                }            	
        	}
        }
        catch(Exception e){

           	IVTAPP.LOGD(TAG, "헤더 파싱도중 오류 : " + e.toString());
        }
        return cookies;
    }
  
    /**
     * Map으로 부터 나름대로의 포멧의 파라미터 String을 획득닌다.
     */
    String param_to_string(Map<String, Object> params) throws IOException{
    	  
        StringBuilder 	    ret_value = new StringBuilder();
        Iterator<String> 	v_iter	  = params.keySet().iterator();
          
        while(v_iter.hasNext()) {
        	  
            String key = v_iter.next();
            ret_value.append(key);
            ret_value.append("=");
            ret_value.append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
            
            if(v_iter.hasNext()) { ret_value.append("&"); }
        }
        return ret_value.toString();
    }
}
