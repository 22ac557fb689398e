package com.quatevan.invisiblesocial;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/***************************************************
 * HTTP 명령 처리용 클래스
 * 인증을 계속 유지하도록 보정작업한다.
 ***************************************************/
public class HttpUtil {

	private static final String TAG = "HttpUtil";
	    
	private HttpClient	m_http		= null;
	private Context		m_context   = null;
	private IVTAPP		m_app		= null;
	
	/***************************************************
	 * 생성자
	 ***************************************************/
    public HttpUtil(Context context) {
    	
    	m_http		= new HttpClient(context);
		m_context	= context;
		m_app		= (IVTAPP) context.getApplicationContext();
    }
 
	/***************************************************
	 * 로그인 (자동 로그인 수행)
	 ***************************************************/
    public synchronized boolean login(){
    	
    	// Posts a login only when no usable cookie is held; otherwise returns true without
    	// contacting the server.
    	return auto_login();

    }    

    public void logout(){
    	
    	// Only clears cookies, so the next auto_login does a fresh login.
    	m_http.clear_cookies();
    }
    
	/***************************************************
	 * 통신 중단
	 ***************************************************/
    public void stop(){
    	
    	m_http.stop();
    }
 
	/***************************************************
	 * 안전하게 통신 중단
	 ***************************************************/
    public void stop_with_safe(){
    	
    	m_http.stop_with_safe();
    }
    
	/***************************************************
	 * 회원가입막 전반에 한번만 호출해줘야 한다.
	 ***************************************************/
    public synchronized String register(String url, Map<String, Object> params){

		// Cookies are cleared first so the registration is never sent with an earlier session. Any
		// exception gives "".
		String rcv = "";
    	try {
    		m_http.clear_cookies();
    		rcv = m_http.post(url, params, false);
    	} catch (Exception e) {
    		/* 실패 했당 */
    	}
    	return rcv;
    }
    
	/***************************************************
	 * 인증을 유지하며 POST 전송한다.
	 ***************************************************/
    public synchronized String http_post(String url, Map<String, Object> params){

    	// Returns "" if login fails or anything throws. After a NOT_LOGIN reply it retries only
    	// once, and the retried reply is returned without being checked again.
    	String rcv = "";
    	try {
    		// 자동 로그인을 해주십니다요..
    		if(!auto_login()) {
    			
    			return "";
    		}

    		rcv = m_http.post(url, params, false);

    		// 만일 NOT_LOGIN 관련 에러코드가 왔다면?ㅎ
 			// 이럴 경우 재로그인 한번 더 시도해 봄.
    		if(check_login_error(rcv)){
    			// 기존의 쿠키를 LOGOUT 시켜준다.
    			m_http.clear_cookies();
    			// 재 로그인 해보자.
    			if(auto_login()) {
    				// 재 로그인 성공했다면 다시 REQ
    				return m_http.post(url, params, false);   
    			}
    			else {
    				// 재 로그인 실패했다.
    				return "";
    			}
    		}

    		return rcv;
    	} 
    	catch (Exception e) {
    	}
    	
    	return "";
    }
    
	/***************************************************
	 * 첨부파일 전송용 POST 로직
	 ***************************************************/
    public synchronized String http_post_file(String url, Map<String, Object> params, Handler handler){
        	
    	// Same login and retry rules as http_post; the handler is passed again on retry, so
    	// progress can be reported twice.
    	String rcv = "";
    	try {
    		// 자동 로그인을 해주십니다요..
    		if(!auto_login()) {

    			return "";
    		}

    		rcv = m_http.post_file(url, params, false, handler);

    		// 만일 NOT_LOGIN 관련 에러코드가 왔다면?ㅎ
 			// 이럴 경우 재로그인 한번 더 시도해 봄.
    		if(check_login_error(rcv)) {
    				
    			// 기존의 쿠키를 LOGOUT 시켜준다.
    			m_http.clear_cookies();
    			// 재 로그인 해보자.
    			if(auto_login()) {
    				// 재 로그인 성공했다면 다시 REQ
    				return m_http.post_file(url, params, false, handler);   
    			}
    			else {
    				// 재 로그인 실패했다.
    				return "";
    			}
    		}

    		return rcv;
    	} 
    	catch (Exception e) {
    		
    		
    	}
    	
    	return "";
    }
    
    
    /***************************************************
     * NOT_LOGIN 여부를 체크한다.
     ***************************************************/
    public boolean check_login_error(String for_rcv){
    		
        // True only for a JSON reply whose result is not OK and whose code is NOT_LOGIN; null,
        // non-JSON or missing keys give false.
        try{
            // 응답 메시지가 json 형식임
            JSONObject rcv = new JSONObject(for_rcv);
                
            // 응답하는 처리 코드가 정상이 아니면
       		if(!"OK".equals(rcv.getString("result")) && "NOT_LOGIN".equals(rcv.getString("code"))){
                			
       			// 만일 나갔다가 들어왔다면 인증부터 다시 타라고 해주는 명령임.
       			return true;
       		}
      	}
       	catch(Exception e) {
       		
       	}
        return false;
    }
    
    /**
     * 유저 인증을 유지 시킨다. (쿠키가 없으면 유저 아이디로 다시 로그인한다.)
     * 인증 해준다.
     */
    private boolean auto_login(){

    	// A null, empty or "deleted" cookie counts as no session.
    	if((null == m_http.get_cookies()) || (m_http.get_cookies().equals("")) || (m_http.get_cookies().equals("deleted"))){

    		try {
    			// 인증시 전달할 정보 셋업
    			Map <String, Object>  param = new HashMap<String, Object>();
    			param.put("userid",	m_app.get_userid());
            
    			// Set false before trying, so a failed or throwing attempt leaves it false.
    			m_app.set_is_login("false");
            
            	// 실제로 인증 처리해본다.
    			String rcv = m_http.post("http://cmd.chat-server.example/APP/user_login.php", param, true);
            
    			// 인증 결과 확인
    			if("OK".equals(new JSONObject(rcv).getString("result"))) {
    				// The login post uses check_cookies true, so the session cookie from the reply
    				// is stored for later requests.
    				m_app.set_is_login("true");
    			}
    			else {
    			
    				return false;
    			}
    		}
    		catch(Exception e){
    			IVTAPP.LOGD("AUTOLOGIN Login()-2", e.toString());
    			return false;
    		}
    	}
    	return true;
    }
    
	/***************************************************
	 * 새로 토큰을 얻어 내부적 처리 및 네트워크 처리를 수행한다.
	 ***************************************************/
    public void update_push_token(String token){

    	// Saved locally first; the server update runs on its own thread, and the update flag
    	// becomes "Y" only on an OK reply. Failures are ignored silently.
    	m_app.set_push_token(token);
    	
    	
    	Thread thread = new Thread(){
    	    
    		@Override 
       		public void run() { 
    			
    			Map <String, Object> param = new HashMap<String, Object>();
    			param.put("f_token",		m_app.get_push_token());
    			
    			try{
    				// A separate instance, so its synchronized methods lock that object and never
    				// wait on this one.
    				HttpUtil		http	= new HttpUtil(m_context);
    				String			rcv		= http.http_post("http://cmd.chat-server.example/APP/user_update.php", param);
    				
    				JSONObject rcv_obj = new JSONObject(rcv);
    				if(rcv_obj.getString("result").equals("OK")) {
    					m_app.set_push_token_update("Y");
    				}
    			}
    			catch(Exception e){}
    		} 
    	}; 
    	thread.start(); 
    }    

	/***************************************************
	 * 독립 쓰레드 구성
	 ***************************************************/
    public static Thread make_thread(Runnable for_function){
    	
    	// Returned already started.
    	Thread	thread = new Thread(for_function);
    	thread.start();		 
    	
    	return thread;
    }
}
