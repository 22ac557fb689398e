/*
 * Edits the user's display name. The field is prefilled from IVTAPP unless the stored value is
 * empty or the text "null"; enter with an empty field shows a toast, otherwise update_name posts
 * the name as f_name to the user_update endpoint inside a Runnable handed to HttpUtil.make_thread.
 * A JSON reply whose "result" is "OK" stores the name in IVTAPP, dismisses the spinner and closes
 * the screen; any other result or exception shows the fail alert and keeps the old name.
 */
package com.quatevan.invisiblesocial;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SetNameActivity extends ShakeActivity implements View.OnClickListener	{

	private final static String TAG = "SetNameActivity";
	private IVTAPP m_app 			= null;
	private IVTDialog m_dialog 		= null;
	private Context m_context 		= null;
	private EditText m_setname 		= null;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.setname);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.top_bar);
        m_app = (IVTAPP)getApplication();
        m_dialog = new IVTDialog(this, m_handler); 
        m_context = this;

		TextView top_status=(TextView)findViewById(R.id.text_status);
		TextView top_title=(TextView)findViewById(R.id.text_title);
		TextView top_logo=(TextView)findViewById(R.id.text_logo);
		top_status.setText(m_context.getResources().getString(R.string.name_setting));
		top_title.setText("");
		top_logo.setText(m_context.getResources().getString(R.string.app_name));

		m_setname=(EditText)findViewById(R.id.edt_name);
		// Left blank when unset, so pressing enter without typing raises the empty-name toast.
		if ((!m_app.get_username().equals("") && !m_app.get_username().equals("null")))
			m_setname.setText(m_app.get_username());

		Button btn_clear=(Button)findViewById(R.id.txt_clear);
        btn_clear.setOnClickListener(this);
        Button  btn_enter=(Button)findViewById(R.id.btn_enter);
        btn_enter.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_enter: {
				// Only emptiness is checked; any non-empty text, even spaces, is sent.
				if (m_setname.getText().toString().equals("")) 
					Toast.makeText(m_context, m_context.getResources().getString(R.string.empty_name), 
						Toast.LENGTH_SHORT).show();
				else 
					update_name();
				break;
			}
			case R.id.txt_clear: {
				m_setname.setText("");
				break;
			}
		}
	}
	public void update_name()	{
		HttpUtil.make_thread(new Runnable()	{
			@Override
			public void run() 	{
				try	{
					// Read when the Runnable runs, not when the button was pressed.
					String name = m_setname.getText().toString();
			        m_dialog.show_spin_dialog(m_context.getResources().getString(R.string.dialog_loading));
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("f_name", name);
					String ret_post =new HttpUtil(getApplicationContext()).http_post("http://cmd.example/APP/user_update.php", param);
    				// A reply that is not JSON, or lacks "result", throws and is handled by the
    				// catch below.
    				JSONObject json_dialing = new JSONObject(ret_post);
    				String result = json_dialing.getString("result");
    				if (result .equals("OK"))  	{
    					// The local name changes only after the server answered "OK".
    					m_app.set_username(name);
						m_dialog.dismiss();
    					finish();
    				}
    				else 	{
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
