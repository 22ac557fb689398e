/*
 * Builds, once per process in onCreate, the config store, the open database, the table helpers and
 * the chat utility, and hands them out through getters; screens reach them by casting
 * getApplication(). Saved user settings go through IVTConfig and read as "" when missing. Session
 * values such as cookies and the current chat partner live only in memory. A shared Twitter client
 * is set up here and restored from saved tokens, and loading_proc refreshes pairing data from the
 * server.
 */
package com.quatevan.invisiblesocial;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/***************************************************
 * 애플리케이션 객체
 * DB, 테이블, 설정값을 한 곳에서 관리한다.
 ***************************************************/
public class IVTAPP extends Application
{
	private static final String TAG = "IVTAPP";

	// twitter app keys (placeholders)
	public static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

	/**
	 * Shared Twitter client; SetSocialActivity sets and clears its access token.
	 */
	public Twitter twitter = null;
	/**
	 * True while an access token is on the client: set at startup from saved tokens and changed by
	 * the social settings screen.
	 */
	public boolean Twitter_LoginStatus = false;
	/**
	 * Asks PairingActivity to reload its list on its next resume;
	 * change_contact_list_paring_status sets it and PairingActivity.onResume clears it.
	 */
	public boolean isPairingFirstLoad = false;

	private IVTConfig m_config = null;
	private IVTDB m_db = null;
	private T_Paring m_t_paring = null;
	private T_Paringable m_t_paringable = null;
	private T_Chatlist m_t_chatlist = null;
	private T_Messagelist m_t_messagelist = null;
	private T_Block m_t_block = null;
	private ChatRoomUtil m_chat_util = null;
	private Handler m_tab_handler = null;

	// in memory values
	private volatile String m_cookies = "";
	/**
	 * Volatile, so a value written on a worker thread is seen by the UI thread.
	 */
	private volatile String m_is_login = "false";
	private volatile String m_new_message = "";
	private volatile String m_now_chat_userid = "";
	private String m_temp_phone_number = "";
	private String m_temp_country_key = "";
	private String m_temp_country_code = "";

	@Override
	public void onCreate()
	{
		super.onCreate();

		// The config is created first because get(), used below to read the saved Twitter tokens,
		// goes through it.
		m_config = new IVTConfig(this);

		m_db = new IVTDB(this);
		// The database is opened once here, before any table helper is built.
		m_db.open();

		m_t_paring = new T_Paring(this);
		m_t_paringable = new T_Paringable(this);
		m_t_chatlist = new T_Chatlist(this);
		m_t_messagelist = new T_Messagelist(this);
		m_t_block = new T_Block(this);
		m_chat_util = new ChatRoomUtil(this);

		twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET);
		// An empty saved token means signed out, and Twitter_LoginStatus stays false; otherwise
		// the saved token pair restores the session.
		if ( !get("twitter_token").equals("") )
		{
			twitter.setOAuthAccessToken(new AccessToken(get("twitter_token"), get("twitter_token_secret")));
			Twitter_LoginStatus = true;
		}
	}

	public static void LOGD(String tag, String msg)
	{
		// Logs only in debug builds; release builds drop these messages.
		if ( BuildConfig.DEBUG ) Log.d(tag, msg);
	}

	private String get(String key)
	{
		// Missing keys read as "", so callers compare against "" rather than null.
		return m_config.get(key, "");
	}

	private void set(String key, String value)
	{
		// A null value is stored as "", so null never reaches the store.
		m_config.set(key, value == null ? "" : value);
	}

	//***********************************************************************************
	// objects
	public IVTDB get_db() { return m_db; }
	public T_Paring get_t_paring() { return m_t_paring; }
	public T_Paringable get_t_paringable() { return m_t_paringable; }
	public T_Chatlist get_t_chatlist() { return m_t_chatlist; }
	public T_Messagelist get_t_messagelist() { return m_t_messagelist; }
	public T_Block get_t_block() { return m_t_block; }
	public ChatRoomUtil get_chat_util() { return m_chat_util; }
	public Handler get_tab_handler() { return m_tab_handler; }
	public void set_tab_handler(Handler handler) { m_tab_handler = handler; }

	//***********************************************************************************
	// saved values
	public String get_userid() { return get("userid"); }
	public void set_userid(String v) { set("userid", v); }
	public String get_username() { return get("username"); }
	public void set_username(String v) { set("username", v); }
	public String get_email() { return get("email"); }
	public void set_email(String v) { set("email", v); }
	public String get_userstatus() { return get("userstatus"); }
	public void set_userstatus(String v) { set("userstatus", v); }
	public String get_usercustom() { return get("usercustom"); }
	public void set_usercustom(String v) { set("usercustom", v); }
	public void set_phone_number(String v) { set("phone_number", v); }
	public void set_country_key(String v) { set("country_key", v); }
	public void set_country_code(String v) { set("country_code", v); }
	/**
	 * Unlike the other settings, an unset lock flag reads as "NO", which ShakeActivity treats as
	 * the lock being off.
	 */
	public String get_passenabled() { return m_config.get("passenabled", "NO"); }
	public void set_passenabled(String v) { set("passenabled", v); }
	public String get_use_pincode() { return get("use_pincode"); }
	public void set_use_pincode(String v) { set("use_pincode", v); }
	public String get_push_token() { return get("push_token"); }
	public void set_push_token(String v) { set("push_token", v); }
	public String get_push_token_update() { return get("push_token_update"); }
	public void set_push_token_update(String v) { set("push_token_update", v); }
	public String get_guide_manage() { return get("guide_manage"); }
	public void set_guide_manage(String v) { set("guide_manage", v); }
	public String get_manage_pairing() { return get("manage_pairing"); }
	public void set_manage_pairing(String v) { set("manage_pairing", v); }
	public String get_facebook_userid() { return get("facebook_userid"); }
	public void set_facebook_userid(String v) { set("facebook_userid", v); }
	public void set_app_hashkey(String v) { set("app_hashkey", v); }

	/**
	 * Writes both halves together; the two empty strings used at sign-out make the next startup
	 * skip restoring the session.
	 */
	public void set_twitter_token(String token, String secret)
	{
		set("twitter_token", token);
		set("twitter_token_secret", secret);
	}

	//***********************************************************************************
	// values in memory
	public String get_cookies() { return m_cookies; }
	/**
	 * Null cookies become "", while the other in-memory setters store the value as given.
	 */
	public void set_cookies(String v) { m_cookies = v == null ? "" : v; }
	public void set_is_login(String v) { m_is_login = v; }
	public String get_new_message() { return m_new_message; }
	public void set_new_message(String v) { m_new_message = v; }
	public String get_now_chat_userid() { return m_now_chat_userid; }
	public void set_now_chat_userid(String v) { m_now_chat_userid = v; }
	public String get_temp_phone_number() { return m_temp_phone_number; }
	public void set_temp_phone_number(String v) { m_temp_phone_number = v; }
	public String get_temp_country_key() { return m_temp_country_key; }
	public void set_temp_country_key(String v) { m_temp_country_key = v; }
	public String get_temp_country_code() { return m_temp_country_code; }
	public void set_temp_country_code(String v) { m_temp_country_code = v; }

	//***********************************************************************************
	// files
	public String get_base_folder()
	{
		// The folder path ends with a separator and is handed to IVTUtil.createFolder on every
		// call before it is returned; e.g. a storage root of /sdcard gives
		// /sdcard/InvisibleSocial/.
		String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "InvisibleSocial" + File.separator;
		IVTUtil.createFolder(folder);
		return folder;
	}

	public Bitmap get_user_profile_image(String userid)
	{
		// Profile images are cached as <userid>.png in that folder; null means no cached image,
		// and PairingActivity then shows a default icon.
		File file = new File(get_base_folder(), userid + ".png");
		if ( !file.exists() ) return null;
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	// a pairing changed: the pairing list reloads when it is shown again
	public void change_contact_list_paring_status(String userid)
	{
		// Only raises the reload flag; PairingActivity reloads the next time it resumes.
		isPairingFirstLoad = true;
	}

	//***********************************************************************************
	// refresh pairings, chat list and unread counts from the server, and read the local blocked list (worker thread)
	public void loading_proc(Handler handler)
	{
		// Makes a blocking HTTP call for each pairing, so it must not run on the UI thread;
		// pairings are first read into a local list.
		ArrayList<PairingListRow> pairings = new ArrayList<PairingListRow>();
		// An empty filter, the same one PairingActivity uses when the search box is blank.
		m_t_paring.select_all("", pairings);

		for ( PairingListRow row : pairings )
		{
			// Each user gets its own try, so a failed request or a malformed reply is logged and
			// the loop moves on to the next pairing.
			try
			{
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("userid", row.f_userid);
				String body = new HttpUtil(this).http_post("http://cmd.chat.example/APP/user_getinfo.php", param);
				JSONObject json = new JSONObject(body);

				// The delete happens only after the reply parses. A result other than OK leaves
				// the user with no pairable row, while a network or parse failure before this
				// point keeps the old row.
				m_t_paringable.delete_userid(row.f_userid);
				if ( json.getString("result").equals("OK") )
				{
					JSONObject user = json.getJSONObject("user");
					m_t_paringable.insert(row.f_userid, row.f_phonenumber, user.getString("f_name"), user.getString("f_idphoto_url"));
					new HttpProfileImageLoader(this, null).load(user.getString("f_idphoto_url"), row.f_userid);
				}
			}
			catch ( Exception e )
			{
				LOGD(TAG, "loading_proc(" + row.f_userid + ") : " + e);
			}
		}

		// These three steps run once after the loop, even if every user fetch failed.
		m_t_chatlist.sync_with_paring();
		m_chat_util.check_new_message();
		m_t_block.select_all();
	}
}
