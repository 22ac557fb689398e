/*
 * Verifies the phone number collected by RegisterActivity with an SMS code, then routes the user
 * on. On creation, request_sms sends the stored number to the SMS endpoint on a worker thread and
 * keeps the code from the reply in m_passcode. When the user presses enter, form_check compares
 * the typed code with that value. On a match, get_user_find asks the server about the number. The
 * OK reply and the non-OK reply both lead to InfoActivity, the OK one only after the user confirms
 * a dialog, and failures show an alert built on the UI thread through m_handler.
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
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterDoneActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "RegisterdoneActivity";
    private IVTAPP m_app = null;
	private Context m_context = null;

	private EditText m_signcode = null;

	/**
	 * Holds the code from the SMS reply and stays empty until that reply arrives; form_check
	 * rejects empty input, so no code can match before then.
	 */
	private String m_passcode = "";

	/**
	 * Created during construction on the main thread, so Runnables posted from worker threads run
	 * on the UI thread. The message cases do nothing, so sendEmptyMessage(1) has no visible
	 * effect.
	 */
	private Handler m_handler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what) {
            case 1 : break;
            case 2 : break;
       		case 3 : break;
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    setContentView(R.layout.registerdone);
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.top_bar);

	    m_app = ((IVTAPP)getApplication());
	    m_context = this;

		TextView top_status = (TextView) findViewById(R.id.text_status);
		TextView top_title = (TextView) findViewById(R.id.text_title);
		TextView top_logo = (TextView) findViewById(R.id.text_logo);
		top_status.setText(m_context.getResources().getString(R.string.btn_signup));
		top_title.setText("");
		top_logo.setText(m_context.getResources().getString(R.string.app_name));

		m_signcode = (EditText) findViewById(R.id.edt_code);
		Button btn = (Button) findViewById( R.id.btn_enter );
			btn.setOnClickListener(this);

		// The SMS request starts as soon as the screen opens, before the user can type anything.
		request_sms();
	}

	@Override
	public  void onClick(View view) {
		switch( view.getId() ) {
		case R.id.btn_enter : form_check();
			break;
		}
	}

	public void request_sms() {

		HttpUtil.make_thread(new Runnable() {

			@Override
			public void run() {
				try {

					// Request SMS
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("phonenumber", m_app.get_temp_phone_number());
					param.put("appname", "INVSOCI");

					String Content = new HttpUtil(m_context).register("http://api.example/APP/sms_request.php", param);

					// Only a reply whose result is "OK" returns early; any other result, a parse
					// error or a network exception falls through to the failure alert below.
					JSONObject json = new JSONObject(Content);
					if ( json.getString("result").equals("OK") ) {
						m_passcode = json.getString("code");
						m_handler.sendEmptyMessage(1);
						return;
					}
				}
				catch (Exception e) {
				}

				// Dialogs must be shown from the UI thread, so the alert is posted to m_handler
				// rather than built here.
				m_handler.post(new Runnable() {
					@Override
					public void run() {
						sms_wrong(getResources().getString(R.string.dialog_fail));
					}
				});
			}

		});

	}

	public void form_check() {
		if (TextUtils.isEmpty(m_signcode.getText().toString())) {
			sms_wrong(getResources().getString(R.string.wrong_code));
		}
		else if (m_signcode.getText().toString().equals(m_passcode)) {
			get_user_find();
		}
		else {
			sms_wrong(getResources().getString(R.string.wrong_code));
		}
	}

	public void get_user_find() {
		Thread thread = new Thread() {
			public void run() {
				try {
					Map<String, Object> param = new HashMap<String, Object>();
					// The lookup sends the full number under the key "phonenumbers", while the SMS
					// request uses "phonenumber".
					param.put("phonenumbers", m_app.get_temp_phone_number());
					param.put("appname", "INVSOCI");

					HttpClient httpclient = new HttpClient(m_context);
					String Content = httpclient.post("http://api.example/APP/user_find.php",param,false);

					JSONObject json = new JSONObject(Content);
					String result = json.getString("result");
					if ( result.equals("OK") ) {
						// On OK, the confirmation dialog appears on the UI thread after a
						// one-second delay; cancelling it leaves the user on this screen.
						m_handler.postDelayed(new Runnable () {
							@Override
							public void run() {

								sms_verify(m_context.getResources().getString(R.string.txt_sms_verify));
							}
						}, 1000);
					} 
					else {
						// Any other result moves on to InfoActivity directly from this worker
						// thread.
						Intent intent = new Intent(m_context, InfoActivity.class);
						startActivity(intent);
						finish();
					}
				} 
				catch (Exception e) {
					m_handler.post(new Runnable() {
						@Override
						public void run() {
							sms_wrong(getResources().getString(R.string.dialog_fail));
						}
					});
				}
			}
		};
		thread.start();
	}

    /**
     * Confirmation dialog: OK starts InfoActivity and finishes this screen, and cancel only closes
     * the dialog.
     */
    private void sms_verify(String strMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.dialog_alarm));
            builder.setMessage(strMessage);
            builder.setPositiveButton(	getResources().getString(R.string.dialog_ok),
                            	new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialogInterface, int i) {
    		    Intent intent = new Intent(m_context, InfoActivity.class);
    		    startActivity(intent);
    		    finish();
    	    }
            });
            builder.setNegativeButton(	getResources().getString(R.string.txt_cancel),
    							new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int id) {
                                    return;
    	}
            });
            builder.show();
    }

	private void sms_wrong(String strMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.dialog_alarm));
            builder.setMessage(strMessage);
            builder.setPositiveButton(	getResources().getString(R.string.dialog_ok),
                            	new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
                                    return;
    	}
            });
            builder.show();
    }

}
