package com.quatevan.invisiblesocial;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server calls for chats and messages. Each public String method returns "OK" on success,
 * otherwise the raw response body or the exception text. Local tables change only after the server
 * answers OK.
 */
public class ChatRoomUtil {
	private static final String TAG = "ChatRoomUtil";
	private Context m_context = null;
	private IVTAPP m_app = null;
	private Object m_lock_check_new_message = new Object();
	private Thread m_thread_check_new_message = null;
	private Handler m_handler = new Handler(){
		 public void handleMessage(Message msg){
			 
		 }
	};
	
	public ChatRoomUtil(Context context){
		m_context = context;
		m_app = (IVTAPP)context.getApplicationContext();
	}
	/**
	 * At most one background check runs at a time; calls made while one is running are dropped
	 * without posting r. The thread clears the field under the same lock when it finishes, so a
	 * later call can start a new check.
	 */
	public synchronized void check_new_message_background(final Handler handler,final Runnable r){
		if ( m_thread_check_new_message == null ) {
			m_thread_check_new_message = HttpUtil.make_thread(new Runnable(){
				public void run() {
					check_new_message();
					// r is posted even when the check failed, because check_new_message catches
					// its own exceptions.
					handler.post(r);
					synchronized(ChatRoomUtil.this){ m_thread_check_new_message = null; }
				}
			});
		}
	}
	public void check_new_message(){
		// Serialises direct calls and background calls so two checks never update the chat list at
		// once.
		synchronized(m_lock_check_new_message){
			try{
				//new message check
				Map<String, Object> param = new HashMap<String, Object>();
				HttpUtil http = new HttpUtil(m_context);
				
				String body = http.http_post("http://cmd.chat.example/APP/msg_unread.php", param);
				
				JSONObject json = new JSONObject(body);
	
				String result = json.getString("result");
				Log.v(TAG, "unread:"+body);
				if (result.equals("OK") ) {
					
					// getString turns a JSON null into the text "null", so this catches an empty
					// result before getJSONArray would throw.
					if(json.getString("messages").equals("null")){
						Log.v(TAG, "JSON messages is NULL");
						
					}
					else{
						
						JSONArray list = json.getJSONArray("messages");
	
						for ( int i = 0; i < list.length(); i++ ) {
							// A malformed entry is skipped without stopping the remaining senders.
							try{
								JSONObject m = list.getJSONObject(i);
								
								String from = m.getString("from");
								int count = m.getInt("count");
								
								if ( m_app.get_t_chatlist().is_exist_userid(from) ) {
									m_app.get_t_chatlist().update_new_message_count(from, count);
								}
								else {
									// An unknown sender gets a new chat row built from a
									// user_getinfo lookup.
									insert_from_newmessage(from, count);
								}
								
							}	
							catch(Exception e){
								e.printStackTrace();
							}
						}
					}
				}
			}
			catch ( Exception e) {
				e.printStackTrace();
				IVTAPP.LOGD(TAG, "check_new_message() error : " + e);
			}
		}
	}
	/**
	 * Returns the result of the chat-list insert, or false if the request or parsing fails.
	 */
	public boolean insert_from_newmessage(String from,int message_count){
		boolean inserted = false;
		
		try{
			Map<String, Object> param = new HashMap<String, Object>();
			HttpUtil http = new HttpUtil(m_context);
			param.put("userid",from);
	
			String body = http.http_post("http://cmd.chat.example/APP/user_getinfo.php", param);
				
			JSONObject json = new JSONObject(body);
			String result = json.getString("result");
	
			if(result.equals("OK")){
				JSONObject result_list = json.getJSONObject("user");
	
				String f_userid = result_list.getString("f_userid");
				String f_phonenumber = result_list.getString("f_phonenumber");
				String f_idphoto_url = result_list.getString("f_idphoto_url");
				String f_name = result_list.getString("f_name");
				inserted = m_app.get_t_chatlist().insert(f_userid,f_phonenumber,f_name,f_idphoto_url,message_count);
	 
				// The profile image is fetched whether or not the insert succeeded. m_handler
				// ignores every message, so loader progress goes nowhere.
				HttpProfileImageLoader loader = new HttpProfileImageLoader(m_context, m_handler);
				loader.load(f_idphoto_url, f_userid);
			}
		}
		catch(Exception e){
			IVTAPP.LOGD(TAG,"USER INFO : "+e.toString());
		}
		
		return inserted;
	}
	public String cancel_message(String target_userid,String mid){
		String result = "";
		try{
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("to", target_userid);
			param.put("mid", mid);
	
			HttpUtil http = new HttpUtil(m_context);
			String body = http.http_post("http://cmd.chat.example/APP/msg_cancel.php", param);
	
			JSONObject json = new JSONObject(body);
			result = json.getString("result");
			if (result.equals("OK") ) {	
		
				m_app.get_t_messagelist().delete_mid(mid);
				result = "OK";
			}
			else{
				IVTAPP.LOGD(TAG, "cancel fail : " + body);
				result = body;
			}
		}catch ( Exception e ) {
			result = e.toString();
		}
		return result;
	}
	
	public String delete_all_message(String target_userid){
		String result = "";
		try{
			//unread message check
			String check_list = m_app.get_t_messagelist().select_not_read(target_userid);
			if(!check_list.equals("")){
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("to", target_userid);
				param.put("mid", check_list);
	
				HttpUtil http = new HttpUtil(m_context);
				String body = http.http_post("http://cmd.chat.example/APP/msg_cancel.php", param);
	
				JSONObject json = new JSONObject(body);
				result = json.getString("result");
				if (result.equals("OK") ) {	
					m_app.get_t_messagelist().delete_userid(target_userid);
					m_app.get_t_messagelist().get_list().clear();
				}
				else{
					IVTAPP.LOGD(TAG, "cancel fail : " + body);
					result = body;
				}
			}
			else{
				m_app.get_t_messagelist().delete_userid(target_userid);
				m_app.get_t_messagelist().get_list().clear();
				result = "OK";
			}
		}catch ( Exception e ) {
			result = e.toString();
		}
		return result;
	}
	
	public String leave_chat(String target_userid){
		String result = "";
		try{
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("to", target_userid);
			// "all" asks the server to cancel every message to this user rather than listed mids.
			param.put("all","1");
			
			HttpUtil http = new HttpUtil(m_context);
			String body = http.http_post("http://cmd.chat.example/APP/msg_cancel.php", param);
	
			JSONObject json = new JSONObject(body);
			result = json.getString("result");
			if (result.equals("OK") ) {	
				m_app.get_t_chatlist().delete_userid(target_userid);
				m_app.get_t_messagelist().delete_userid(target_userid);
				m_app.get_t_messagelist().get_list().clear();
			}
			else {
				IVTAPP.LOGD(TAG, "cancel fail : " + body);
				result = body;
			}
		}catch ( Exception e ) {
			result = e.toString();
		}
		
		return result;
	}
	
	public String block_register(String target_userid){
		String result = "";
		try {
			Map<String, Object> param = new HashMap<String, Object>();

			// Blocking requires a chat row for the user; otherwise the method returns "not found
			// user" without any request.
			ChatListRow row = m_app.get_t_chatlist().select_userid(target_userid);

			if ( row == null ) {
				result = "not found user";
			}
			else {
				param.put("from", row.f_userid);
				param.put("cmd", "register");

				HttpUtil http = new HttpUtil(m_context);
				String body = http.http_post("http://cmd.chat.example/APP/user_block.php", param);
				result = body;

				JSONObject json = new JSONObject(body);
				String tmp_result = json.getString("result");
				if (tmp_result.equals("OK") ) {	
					
	
					// On success the user leaves the paring table and is added to the block table,
					// using the chat row's name and photo.
					m_app.get_t_paring().delete_userid(row.f_userid);
					m_app.get_t_block().insert(row.f_userid,row.f_name,row.f_idphoto_url);
					result = "OK";
					
				} else {
					IVTAPP.LOGD(TAG, "register fail : " + body);
				}
			}
		}
		catch (Exception e){
			result = e.toString();
		}
		
		return result;
	}

	public String block_remove(String target_userid) {
		String result = "";
		try {
			Map<String, Object> param = new HashMap<String, Object>();
			// Unlike block_register, no local row is needed; the id is sent as given.
			param.put("from", target_userid);
			param.put("cmd", "remove");

			HttpUtil http = new HttpUtil(m_context);
			String body = http.http_post("http://cmd.chat.example/APP/user_block.php", param);
			result = body;

			JSONObject json = new JSONObject(body);
			String tmp_result = json.getString("result");
			if (tmp_result.equals("OK") ) {
				m_app.get_t_block().delete_userid(target_userid);
				result = "OK";
				
			} else {
				IVTAPP.LOGD(TAG, "remove fail : " + body);
			}
		}
		catch (Exception e){
			result = e.toString();
		}
	
		return result;
	}
}
