/*
 * Switches the PIN lock on or off with a checkbox and shows one of two buttons to match. The
 * stored flag in IVTAPP is the text "YES" or "NO". Turning the box off also clears the stored PIN,
 * while turning it on only sets the flag and leaves the PIN to be chosen through the on-button,
 * which opens SetPinChangeActivity.
 */
package com.quatevan.invisiblesocial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

public class SetLockActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener	{
	private IVTAPP m_app 			= null;
	private Context m_context 		= null;
	private CheckBox m_chk=null;
	private ImageButton m_pin_off=null;
	private ImageButton m_pin_on=null;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.setlock);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.top_bar);
        m_app = (IVTAPP)getApplication();
        m_context = this;
   		TextView top_status=(TextView)findViewById(R.id.text_status);
		TextView top_title=(TextView)findViewById(R.id.text_title);
		TextView top_logo=(TextView)findViewById(R.id.text_logo);
		top_status.setText(m_context.getResources().getString(R.string.pin_setting));
		top_title.setText("");
		top_logo.setText(m_context.getResources().getString(R.string.app_name));
	
        m_chk=(CheckBox)findViewById(R.id.chk_lock);
        m_pin_off=(ImageButton)findViewById(R.id.btn_lock_off);
        m_pin_on=(ImageButton)findViewById(R.id.btn_lock_on);
 		// The listener is set before the sync below, so setChecked calls onCheckedChanged whenever
 		// it actually flips the box; an unchecked box with flag "YES" is checked and "YES" is
 		// written again.
 		m_chk.setOnCheckedChangeListener(this);
        
 		// A box already checked by the layout wins over the stored flag.
 		if((m_chk.isChecked())  || m_app.get_passenabled().equals("YES")){
			m_chk.setChecked(true);
			m_pin_on.setVisibility(View.VISIBLE);
			m_pin_off.setVisibility(View.GONE);
        }
        else	{
			m_chk.setChecked(false);
			m_pin_off.setVisibility(View.VISIBLE);
			m_pin_on.setVisibility(View.GONE);
        }

	 	// Same view as m_pin_on; only the on-button gets a click listener, the off-button reacts
	 	// to nothing.
	 	ImageButton btn_pin_on=(ImageButton)findViewById(R.id.btn_lock_on);
        btn_pin_on.setOnClickListener(this);
	}
		
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) 	{
			case R.id.btn_lock_on:{
				Intent intent = new Intent(SetLockActivity.this, SetPinChangeActivity.class);
			    startActivity(intent);
			}
		}
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		  // Unchecking writes "NO" and an empty PIN, so SetPinChangeActivity later hides the
		  // old-PIN field.
		  if (isChecked==false) {
				m_pin_off.setVisibility(View.VISIBLE);
				m_pin_on.setVisibility(View.GONE);
				m_app.set_passenabled("NO");
				m_app.set_use_pincode("");
		  }
		  else	{
				m_pin_on.setVisibility(View.VISIBLE);
				m_pin_off.setVisibility(View.GONE);
				m_app.set_passenabled("YES");
		  }
	}
}
