/*
 * Sets or changes the PIN kept in IVTAPP. onCreate decides from the stored PIN whether the old one
 * is required: an empty value or the text "null" hides the old-PIN field and its label and clears
 * m_passenable. form_check then checks the fields in a fixed order and shows the first failing
 * rule in an alert. The new PIN is saved and the screen finished only when every check passes and,
 * if required, the old PIN matches.
 */
package com.quatevan.invisiblesocial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class SetPinChangeActivity  extends  Activity implements View.OnClickListener	{
	private Context m_context = null;
	private IVTAPP m_app = null;
	private EditText m_oldpass =null;
	private EditText m_setpass  =null;
	private EditText m_confirmpass=null;
	private TextView m_text=null;
	/**
	 * True only when a PIN is stored; decides whether form_check asks for and compares the old
	 * PIN.
	 */
	private Boolean m_passenable=false;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.setpinchange);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.top_bar);
		m_context = this;
		m_app=(IVTAPP)getApplication();
		TextView top_status=(TextView)findViewById(R.id.text_status);
		TextView top_title=(TextView)findViewById(R.id.text_title);
		TextView top_logo=(TextView)findViewById(R.id.text_logo);
		top_status.setText(m_context.getResources().getString(R.string.pin_setting));
		top_title.setText("");
		top_logo.setText(m_context.getResources().getString(R.string.app_name));
		Button btn_enter=(Button)findViewById(R.id.btn_enter);
		btn_enter.setOnClickListener(this);

		m_text=(TextView)findViewById(R.id.old_pin);
		m_oldpass =(EditText)findViewById(R.id.edt_oldpasscode);
		if(m_app.get_use_pincode().equals("null") || m_app.get_use_pincode().equals("")){
			m_oldpass.setVisibility(View.GONE);
			m_text.setVisibility(View.GONE);
			m_passenable=false;
		}
		else	{
			m_oldpass.setVisibility(View.VISIBLE);
			m_text.setVisibility(View.VISIBLE);
			m_passenable=true;
		}

		m_setpass =(EditText)findViewById(R.id.edt_setpasscode);
		m_confirmpass =(EditText)findViewById(R.id.edt_confirmpasscode);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_enter: {
				form_check();
			}
		}
	}
	
	public void form_check() 	{
		// Every field needs at least 4 characters; with m_passenable false the hidden old field is
		// skipped entirely.
		if(m_passenable && (TextUtils.isEmpty(m_oldpass.getText()) || m_oldpass.getText().length() < 4)){
			show_dialog(getResources().getString(R.string.empty_oldpasscode));
		}
		else if (TextUtils.isEmpty(m_setpass.getText()) || m_setpass.getText().length() < 4) {
			show_dialog(getResources().getString(R.string.empty_setpasscode));
		}
		else if (TextUtils.isEmpty(m_confirmpass.getText()) || m_confirmpass.getText().length() < 4)	{
				show_dialog(getResources().getString(R.string.empty_confirmpasscode));
		}
		else if (!m_setpass.getText().toString().equals(m_confirmpass.getText().toString()))	{
 				show_dialog(getResources().getString(R.string.diff_passcode));
		}
		else 	{
			// Read even when the field is hidden, but compared only when m_passenable is true.
			String cur_pass=m_oldpass.getText().toString();
				// without a stored pin there is no current one to check
				if(!m_passenable || cur_pass.equals(m_app.get_use_pincode()))	{

					// SetLockActivity clears this value again when the lock is switched off.
					m_app.set_use_pincode(m_setpass.getText().toString());
					finish();
				}
				else	{
					// The old PIN passed the length rule but does not equal the stored one.
					show_dialog(getResources().getString(R.string.current_passcode));
				}
			}
	}


	/**
	 * The OK button's listener is empty, so pressing it only closes the alert and leaves the
	 * fields as typed.
	 */
	private void show_dialog(String strMessage) {
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.dialog_alarm))
		.setMessage(strMessage)
		.setPositiveButton(getResources().getString(R.string.dialog_ok),
				new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int which) {

		           }
		       })
		.show();
	}
	
	/**
	 * Its handleMessage ignores every message.
	 */
	private Handler m_handler = new Handler() 	{
		public void handleMessage(Message msg) 	{
		}
	};	
}
