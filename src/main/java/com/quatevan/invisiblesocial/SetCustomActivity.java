/*
 * Edits the user's custom text: the EditText is prefilled from the application object, and the
 * enter button posts the text to the user_update endpoint as field f_custom. The request runs
 * inside a Runnable handed to HttpUtil.make_thread. The reply must be a JSON object whose "result"
 * equals "OK"; only then is the value copied into IVTAPP and the screen closed. Any other result,
 * or any exception while posting or parsing, leaves the stored value unchanged and shows the fail
 * alert.
 */
package com.quatevan.invisiblesocial;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SetCustomActivity  extends Activity implements View.OnClickListener	{

	private final static String TAG = "SetCustomActivity";
	private IVTAPP m_app 			= null;
	private IVTDialog m_dialog 		= null;
	private Context m_context 		= null;
	private EditText m_setcustom 	= null;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.setcustom);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.top_bar);
        m_app = (IVTAPP)getApplication();
        // m_handler is a field initialiser, so it already exists when it is handed to the dialog
        // here.
        m_dialog = new IVTDialog(this, m_handler); 
		m_context = this;

		TextView top_status=(TextView)findViewById(R.id.text_status);
		TextView top_title=(TextView)findViewById(R.id.text_title);
		TextView top_logo=(TextView)findViewById(R.id.text_logo);
		top_status.setText(m_context.getResources().getString(R.string.txt_custom_setting));
		top_title.setText("");
		top_logo.setText(m_context.getResources().getString(R.string.app_name));

		m_setcustom=(EditText)findViewById(R.id.edt_custom);
		// The stored value counts as unset when it is empty or the literal text "null"; both fall
		// back to the default phrase.
		if ((!m_app.get_usercustom().equals("")) && !m_app.get_usercustom().equals("null"))
			m_setcustom.setText(m_app.get_usercustom());	
		else
			m_setcustom.setText("I Like Invisible Social");	
		
		Button btn_clear=(Button)findViewById(R.id.txt_clear);
        btn_clear.setOnClickListener(this);
        Button  btn_enter=(Button)findViewById(R.id.btn_enter);
        btn_enter.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.txt_clear: {
				m_setcustom.setText("");
				break;
			}
			case R.id.btn_enter: {
				// With an empty field the button sends nothing and shows no message.
				if (!m_setcustom.getText().toString().equals("")) 
					update_custom();
				break;
			}
		}
	}
	
	public void update_custom()	{
		HttpUtil.make_thread(new Runnable()	{
			@Override
			public void run() 	{
				try	{
					// The text is read when the Runnable runs, not at the moment the button was
					// pressed.
					String custom = m_setcustom.getText().toString();
			        m_dialog.show_spin_dialog(m_context.getResources().getString(R.string.dialog_loading));
					
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("f_custom", custom);
					String ret_post =new HttpUtil(getApplicationContext()).http_post("http://cmd.example/APP/user_update.php", param);
					IVTAPP.LOGD(TAG, "UPDATE_CUSTOM : " + ret_post);
    				// A reply that is not JSON, or has no "result" key, throws JSONException and
    				// lands in the catch below.
    				JSONObject json_dialing = new JSONObject(ret_post);
    				String result = json_dialing.getString("result");
    				if (result .equals("OK"))  	{
    					// The local copy changes only after the server has answered "OK".
    					m_app.set_usercustom(custom);
						m_dialog.dismiss();
    					finish();
    				}
    				else 	{
    						IVTAPP.LOGD(TAG, "UPDATE_NAME fail : " + result);
    						m_dialog.alert(m_context.getResources().getString(R.string.dialog_fail));
    				} 
    			}
    			catch(Exception ex)  {
    					IVTAPP.LOGD(TAG, "UPDATE_NAME ERROR : " + ex);
						m_dialog.alert(m_context.getResources().getString(R.string.dialog_fail));
    			}	
    		}
		});
	}
	/**
	 * Only passed to IVTDialog; its handleMessage ignores every message.
	 */
	private Handler m_handler = new Handler() 	{
		public void handleMessage(Message msg) 	{
		}
	};	
}
