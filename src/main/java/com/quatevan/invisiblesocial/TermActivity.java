/*
 * Terms-of-service screen shown before registration. onCreate loads two asset text files into
 * scrollable text views next to two checkboxes. The agree button runs term_check, which moves on
 * only when both boxes are ticked: it then starts RegisterActivity and finishes this activity.
 * Otherwise an alert names the first unticked box.
 */
package com.quatevan.invisiblesocial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.InputStream;

public class TermActivity extends Activity implements View.OnClickListener
{
    private IVTAPP     m_app = null;
    private Context    m_context = null;
    private IVTDialog  m_dialog = null;
    private CheckBox   m_terms = null;
    private CheckBox   m_privacy = null;
    private Handler    m_handler = new Handler()
    {
	public void handleMessage(Message msg)
	{
	    switch (msg.what)
	    {
	    }
	    return;
	}
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
       
        // The custom title feature must be requested before setContentView, and its layout can
        // only be set afterwards, so these three calls must keep this order.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.term);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.top_bar);  
        m_app = (IVTAPP) getApplication();
        
        m_dialog = new IVTDialog(this, m_handler);
        m_context = this;
        
        TextView top_status = (TextView) findViewById(R.id.text_status);
        TextView top_title  = (TextView) findViewById(R.id.text_title);
        TextView top_logo   = (TextView) findViewById(R.id.text_logo);
      
        top_status.setText(m_context.getResources().getString(R.string.termofservice));
        top_title.setText("");
        top_logo.setText(m_context.getResources().getString(R.string.title));
        
        TextView txt_text1  = (TextView) findViewById(R.id.text_text1);   
        TextView txt_text2  = (TextView) findViewById(R.id.text_text2);   
        // read_asset returns null for a missing or empty file, which leaves this view without
        // text.
        txt_text1.setText(read_asset(this,"Term1.txt"));
        txt_text1.setVerticalScrollBarEnabled(true);
        // ScrollingMovementMethod lets each long text scroll inside its own view by touch.
        txt_text1.setMovementMethod(new ScrollingMovementMethod());
        
        txt_text2.setText(read_asset(this,"Term2.txt"));
        txt_text2.setVerticalScrollBarEnabled(true);
        txt_text2.setMovementMethod(new ScrollingMovementMethod());
        
        m_terms   = (CheckBox) findViewById(R.id.chk_term_use);
        m_privacy = (CheckBox) findViewById(R.id.chk_term_privacy);
        
        ((Button) findViewById(R.id.btn_agree)).setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v)
    {
	switch(v.getId())
	{
	    case R.id.btn_agree :
		term_check();
		break;
	}
    }
    
    public void term_check() 
    {	    	
	// The terms box is checked first, so when both boxes are unticked only the terms message
	// appears.
	if(!m_terms.isChecked()) 
    	{
	    //약관동의
	    show_dialog(m_context.getString(R.string.check_term));     
	}
        else if(!m_privacy.isChecked())
	{
	    //개인정보 취급방침
	    show_dialog(m_context.getString(R.string.check_privacy)); 
	} 
	else 
	{			
	    Intent intent = new Intent(this, RegisterActivity.class);
	    
	    startActivity(intent);
	    // Finishing removes this screen from the back stack, so pressing Back in registration does
	    // not return here.
	    finish();
	}
    }
    
    /**
     * Shows an alert with a single OK button. Its listener does nothing, so the button only
     * dismisses the alert.
     */
    private void show_dialog(String strMessage)
    {	
	new AlertDialog.Builder(this)
	          .setTitle(m_context.getString(R.string.dialog_alarm))
	          .setMessage(strMessage)
	          .setPositiveButton(m_context.getString(R.string.dialog_ok), new DialogInterface.OnClickListener()
	          {		
		      public void onClick(DialogInterface dialog, int which)
		      {    
		      }
		  })
		  .show();	
    }
    
    /**
     * Allocates a buffer of available() bytes, fills it with one read and decodes it using the
     * platform default charset. Returns null when the file cannot be opened or reports zero bytes.
     * Exceptions are printed, and the stream is closed in finally.
     */
    public String read_asset(Context context, String file_name)
    {
	AssetManager am    = context.getResources().getAssets();
	InputStream  is    = null;
	String       ret   = null;
	
	try
	{
	    is = am.open(file_name);
	    
	    int size           = is.available();
	    
	    if (size > 0)
	    {
		byte[] buffer  = new byte[size];
		
		is.read(buffer);
		ret = new String(buffer);
	    }
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}
	finally
	{
	    try
	    {
		if (is != null)
		{
		    is.close();
		}
	    }
	    catch (Exception e)
	    {
		
	    }
	}
	
	return ret;
    }

}
