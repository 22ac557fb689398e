/*
 * Sign-up screen: it collects an email and a name and checks them on the UI thread. It then
 * registers the user on a background thread, sending the phone number and push token held in the
 * IVTAPP application object. On an "OK" reply, the returned user id and the temporary phone and
 * country values are stored as the account, IVTAPP.loading_proc runs, and the screen moves to
 * ChatMainActivity. Any other reply, or an exception, shows a failure alert instead. UI work from
 * the worker goes through m_handler, whose handleMessage does nothing with any message.
 */
package com.quatevan.invisiblesocial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class InfoActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "InfoActivity";
	private IVTAPP m_app = null;
	private Context m_context = null;
	private IVTDialog m_dialog = null;
	private EditText m_email = null;
	private EditText m_name = null;

	/**
	 * Created on the main thread along with the activity, so its posts run there. It is also
	 * handed to IVTDialog and loading_proc.
	 */
	private Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int msg_id = msg.what;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title must be requested before setContentView, and setFeatureInt must come
		// after it, to install top_bar as the title.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.info);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.top_bar);

		m_app = (IVTAPP) getApplication();
		m_context = this;
		m_dialog = new IVTDialog(this, m_handler);
		TextView top_status= (TextView)findViewById( R.id.text_status);
		TextView top_title= (TextView)findViewById( R.id.text_title);
		TextView top_logo= (TextView)findViewById( R.id.text_logo);
		
		top_status.setText(m_context.getResources().getString(R.string.btn_signup));
		top_title.setText("");
		top_logo.setText(m_context.getResources().getString(R.string.app_name));


		m_email = (EditText) findViewById(R.id.edt_email);
		m_name = (EditText) findViewById(R.id.edt_name);

		((Button) findViewById(R.id.btn_enter)).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_enter:
			form_check();
			break;
		}
	}

	/**
	 * Checks run in order and stop at the first failure: empty email, then empty name, then email
	 * format. A format problem shows a toast; the other failures show an alert. Only a form that
	 * passes every check shows the spinner and starts registration.
	 */
	public void form_check() {
		if (TextUtils.isEmpty(m_email.getText())) {
			show_dialog(m_context.getString(R.string.empty_mail));
		} else if (TextUtils.isEmpty(m_name.getText())) {
			show_dialog(m_context.getString(R.string.empty_name));
		} else if (is_email_valid(m_email.getText().toString()) == false) {
			Toast.makeText(m_context, m_context.getResources().getString(R.string.email_valid), Toast.LENGTH_SHORT).show();
		} else {
			m_dialog.show_spin_dialog("REGISTERING");
			update_info();
		}
	}

	public void update_info() {
		HttpUtil.make_thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, Object> param = new HashMap<String, Object>();

					param.put("f_email", m_email.getText().toString());
					param.put("f_name", m_name.getText().toString());
					param.put("f_phonenumber", m_app.get_temp_phone_number());
					param.put("f_agree_terms", "Y");

					param.put("f_agree_privacy", "Y");

					param.put("f_os", "ANDROID");
					param.put("f_token", m_app.get_push_token().toString());
					param.put("f_appname", "INVSOCI");

					HttpUtil http = new HttpUtil(m_context);
					// This network call blocks, which is why the whole body runs off the UI
					// thread.
					String result = http.register("http://cmd.service.example/APP/user_register.php", param);

					// {"result":"OK","userid":"..."}

					JSONObject jobj = new JSONObject(result);
					// getString throws JSONException when a key is missing; that, like a reply
					// that is not JSON, lands in the catch and reaches the failure alert.
					String ret = jobj.getString("result");
					if (ret.equals("OK")) {
						String userid = jobj.getString("userid");
						m_app.set_username(m_name.getText().toString());
						m_app.set_email(m_email.getText().toString());
						m_app.set_userid(userid);
						m_app.set_country_key(m_app.get_temp_country_key());
						m_app.set_country_code(m_app.get_temp_country_code());
						m_app.set_phone_number(m_app.get_temp_phone_number());
				
						// Runs on this worker before the UI switch is posted, so ChatMainActivity
						// starts only after it returns.
						m_app.loading_proc(m_handler);

						m_handler.post(new Runnable() {
							@Override
							public void run() {
								m_dialog.dismiss_loading_dialog();
								Intent intent = new Intent(m_context,
										ChatMainActivity.class);
								startActivity(intent);
								finish();
							}
						});

						// Skips the failure alert below. Every path that does not reach this line,
						// including a result other than "OK", ends in that alert.
						return;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				m_handler.post(new Runnable() {
					@Override
					public void run() {
						m_dialog.dismiss_loading_dialog();
						show_dialog(m_context.getString(R.string.dialog_fail));
					}
				});
			}
		});

	}

	private void show_dialog(String strMessage) {
		new AlertDialog.Builder(this)
				.setTitle(m_context.getString(R.string.dialog_alarm))
				.setMessage(strMessage)
				.setPositiveButton(m_context.getString(R.string.dialog_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}
	
	/**
	 * Matches the whole input against Android's built-in email pattern.
	 */
	boolean is_email_valid(CharSequence target) {

	    return Patterns.EMAIL_ADDRESS.matcher(target).matches();

	}
}
