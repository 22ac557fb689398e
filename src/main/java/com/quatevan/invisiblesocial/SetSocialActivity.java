/*
 * Signs the user in and out of Facebook and Twitter. Facebook uses the SDK's active session: once
 * it opens, a worker thread reads the user's id, saves it to the server and then locally, and asks
 * the handler to redraw. Twitter uses OAuth in the browser: a worker gets a request token and
 * opens the authorization page, the browser comes back through the callback URL, and another
 * worker trades the verifier for an access token. Workers report success with m_handler message 1,
 * which redraws the state on the UI thread.
 */
package com.quatevan.invisiblesocial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

// Settings' social sign-in: Facebook and Twitter, used by the address tab
public class SetSocialActivity extends Activity implements View.OnClickListener
{
	private final static String TAG = "SetSocialActivity";
	/**
	 * twitter_callback accepts only intent data that starts with this string, so it must match the
	 * redirect the browser delivers.
	 */
	private final static String TWITTER_CALLBACK_URL = "invisiblesocial://twitter";

	// the request token waits here while the browser authorizes it
	private static RequestToken m_request_token = null;

	private IVTAPP m_app = null;
	private IVTDialog m_dialog = null;
	private Context m_context = null;
	private TextView m_facebook = null;
	private TextView m_twitter = null;

	/**
	 * Message 1 redraws the sign-in labels; workers send it because only the UI thread may touch
	 * views.
	 */
	private Handler m_handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if ( msg.what == 1 ) show_state();
		}
	};

	private Session.StatusCallback m_callback = new Session.StatusCallback()
	{
		@Override
		public void call(final Session session, SessionState state, Exception exception)
		{
			// Only an opened session fetches the id; states that are neither open nor a failed
			// login are ignored.
			if ( state.isOpened() )
			{
				HttpUtil.make_thread(new Runnable()
				{
					public void run()
					{
						Request request = new Request(session, "me", null, null, null);
						// A blocking Graph request for "me", which works here because this runs on
						// a worker thread.
						Response response = Request.executeBatchAndWait(Collections.singletonList(request)).get(0);
						// On error the id stays empty, and the && below stops at the error check,
						// so no server update is made.
						String id = response.getError() == null ? response.getGraphObject().getInnerJSONObject().optString("id") : "";
						// The id is saved locally only after the server accepts it; otherwise a
						// failure alert shows and the labels are not redrawn.
						if ( response.getError() == null && update_social("f_facebook_id", id) )
						{
							m_app.set_facebook_userid(id);
							m_handler.sendEmptyMessage(1);
						}
						else m_dialog.alert(m_context.getResources().getString(R.string.dialog_fail));
					}
				});
			}
			else if ( state == SessionState.CLOSED_LOGIN_FAILED )
			{
				m_dialog.alert(m_context.getResources().getString(R.string.dialog_fail));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The custom title has to be requested before setContentView, and its layout set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.setsocial);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.top_bar);
		m_app = (IVTAPP)getApplication();
		m_dialog = new IVTDialog(this, m_handler);
		m_context = this;

		((TextView)findViewById(R.id.text_status)).setText(m_context.getResources().getString(R.string.txt_social_setting));
		((TextView)findViewById(R.id.text_title)).setText("");
		((TextView)findViewById(R.id.text_logo)).setText(m_context.getResources().getString(R.string.app_name));

		m_facebook = (TextView)findViewById(R.id.txt_facebook);
		m_twitter = (TextView)findViewById(R.id.txt_twitter);
		((Button)findViewById(R.id.btn_facebook)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_twitter)).setOnClickListener(this);

		show_state();
		// Handles an intent that may already be the Twitter redirect, as when the browser starts
		// this activity afresh.
		twitter_callback(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// A redirect delivered to an existing instance arrives here instead of through onCreate.
		twitter_callback(intent);
	}

	// the Facebook login screen's result goes to the session
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The SDK session needs the login screen's result to finish opening and to notify
		// m_callback.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	private void show_state()
	{
		// Facebook counts as signed in only while the active session is open, whatever id is
		// saved; Twitter follows the app-wide flag.
		boolean facebook = Session.getActiveSession() != null && Session.getActiveSession().isOpened();
		m_facebook.setText(facebook ? "Facebook: " + m_app.get_facebook_userid() : "Facebook: signed out");
		m_twitter.setText(m_app.Twitter_LoginStatus ? "Twitter: signed in" : "Twitter: signed out");
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_facebook:
			{
				Session session = Session.getActiveSession();
				if ( session != null && session.isOpened() )
				{
					// Sign-out clears the session and its cached token, then the saved id, all on
					// the UI thread with no server call.
					session.closeAndClearTokenInformation();
					m_app.set_facebook_userid("");
					show_state();
				}
				else Session.openActiveSession(this, true, m_callback);
				break;
			}
			case R.id.btn_twitter:
			{
				if ( m_app.Twitter_LoginStatus )
				{
					// Twitter sign-out drops the client's token, then clears the saved pair and
					// the flag.
					m_app.twitter.setOAuthAccessToken(null);
					m_app.set_twitter_token("", "");
					m_app.Twitter_LoginStatus = false;
					show_state();
				}
				else twitter_login();
				break;
			}
		}
	}

	// request token, then the authorization page in the browser
	private void twitter_login()
	{
		HttpUtil.make_thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// Kept in a static field so it outlives this instance; the browser round trip
					// may come back to a new instance, whose onCreate calls twitter_callback.
					m_request_token = m_app.twitter.getOAuthRequestToken(TWITTER_CALLBACK_URL);
					// Starts the browser from the worker with the authorization page, which
					// redirects to TWITTER_CALLBACK_URL carrying an oauth_verifier.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(m_request_token.getAuthorizationURL())));
				}
				catch (Exception e)
				{
					IVTAPP.LOGD(TAG, "TWITTER LOGIN ERROR : " + e);
					m_dialog.alert(m_context.getResources().getString(R.string.dialog_fail));
				}
			}
		});
	}

	// the browser comes back with the verifier: take the access token
	private void twitter_callback(Intent intent)
	{
		final Uri uri = intent.getData();
		// Ignores ordinary launches, other URIs, and redirects with no pending request token, such
		// as a repeat delivery after the token was used.
		if ( uri == null || !uri.toString().startsWith(TWITTER_CALLBACK_URL) || m_request_token == null ) return;

		HttpUtil.make_thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// Trades the stored request token and the verifier from the redirect query for
					// an access token.
					AccessToken token = m_app.twitter.getOAuthAccessToken(m_request_token, uri.getQueryParameter("oauth_verifier"));
					// Cleared once used, so the same redirect can't be redeemed twice.
					m_request_token = null;
					m_app.set_twitter_token(token.getToken(), token.getTokenSecret());
					m_app.Twitter_LoginStatus = true;
					// The result is not checked, so the local sign-in stands even if this server
					// update fails.
					update_social("f_twitter_id", String.valueOf(token.getUserId()));
					m_handler.sendEmptyMessage(1);
				}
				catch (Exception e)
				{
					IVTAPP.LOGD(TAG, "TWITTER TOKEN ERROR : " + e);
					m_dialog.alert(m_context.getResources().getString(R.string.dialog_fail));
				}
			}
		});
	}

	/**
	 * Posts one social id field and returns true only when the JSON reply's result is "OK"; a
	 * network error, bad JSON or a missing result all give false.
	 */
	private boolean update_social(String key, String id)
	{
		try
		{
			Map<String, Object> param = new HashMap<String, Object>();
			param.put(key, id);
			// A blocking post, so callers run it on worker threads, as both sign-in paths do.
			String ret_post = new HttpUtil(getApplicationContext()).http_post("http://cmd.example/APP/user_update.php", param);
			return new JSONObject(ret_post).getString("result").equals("OK");
		}
		catch (Exception e)
		{
			IVTAPP.LOGD(TAG, "UPDATE SOCIAL ERROR : " + e);
			return false;
		}
	}
}
