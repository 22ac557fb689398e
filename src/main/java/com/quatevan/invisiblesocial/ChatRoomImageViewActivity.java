/*
 * Shows the image attached to one chat message and closes when the viewer lets go. onCreate reads
 * the "data" URL and "mid" extras, starts TMAMCP protection, and downloads the bitmap through
 * HttpMessageImageLoader, whose DOWNLOAD_STATUS messages drive the IVTDialog progress bar via
 * m_handler. Once a bitmap exists the message is expired in the app's message list, the image
 * stays hidden until a touch goes down, and lifting or cancelling the touch finishes the activity.
 * onDestroy ends protection and recycles the bitmap.
 */
package com.quatevan.invisiblesocial;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.tmamcp.TMAMCP;

public class ChatRoomImageViewActivity extends Activity {
	private IVTAPP m_app = null;
	private Context m_context = null;
	private Bitmap m_bitmap = null;
	private IVTDialog m_dialog = null;
	private String m_data = "";
	private String m_mid = "";
	private TextView m_text = null;
	private ImageView m_show_image = null;
	
	protected final TMAMCP mTMAMCP = new TMAMCP();
	
	/**
	 * Fed by mReceiver with the broadcast's "MESSAGE" extra, which is -1 when absent; only 8
	 * closes the viewer, and every other value is only logged.
	 */
	protected void messageProcess(int msg)
	{
		Log.e("TMAMCP", "messageProcess msg[" + msg +"]");
		
		if (msg == 8) {
			finish();
		}
	}
	
	/**
	 * The receiver is registered before initProtect so broadcasts reach messageProcess; on result
	 * 100 or 107 the method returns without setting protections, starting or checking, but the
	 * receiver stays registered until TMAMCPEnd.
	 */
	private void TMAMCPStart() {
		

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.android.tmamcp");
		registerReceiver(mReceiver, intentFilter);
		
		
		int nResult = mTMAMCP.initProtect(this, false);
    	
    	if(nResult == 100 || nResult == 107)
    	{
    		return;
    	} else {
    		TMAMCPProtectSet();
    	}
        
	

	mTMAMCP.start();
	mTMAMCP.checkProtect();
	}
	
	private void TMAMCPProtectSet() {
		mTMAMCP.setProtect("EMULATOR", true);
    	mTMAMCP.setProtect("ROOTING", true);
    	mTMAMCP.setProtect("HDMI", true);
    	mTMAMCP.setProtect("USB", true);
    	mTMAMCP.setProtect("CAPTURE_KEY", true);
    	
	}
	
	protected void TMAMCPResume() {
		mTMAMCP.resume();
	
	
	}
	
	protected void TMAMCPPause() {
		mTMAMCP.pause();
	
	
	}
	
	
	/**
	 * Pairs with TMAMCPStart: unregisters the receiver it registered, drops the reference and ends
	 * protection, so it belongs in onDestroy only.
	 */
	private void TMAMCPEnd() {
		
    	unregisterReceiver(mReceiver);
    	mReceiver = null;
    	mTMAMCP.finalProtect();
	
	
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equalsIgnoreCase("com.android.tmamcp")){

				
				int nMessage = intent.getIntExtra("MESSAGE", -1);
				messageProcess(nMessage);
			}
			
		}
	};
	
	/**
	 * Built as a field, so it belongs to the main thread: progress updates and posted runnables
	 * touch views safely there. The maximum is fixed at 100, so arg1 = 40 shows 40 of 100.
	 */
	private Handler m_handler = new Handler(){
		 public void handleMessage(Message msg){
			 if(msg.what==HttpClient.DOWNLOAD_STATUS){
				 m_dialog.set_max_progress(100);
				 m_dialog.set_now_progress(msg.arg1);
			 }

		 }
	};
	
	@Override 
	protected void onCreate(Bundle savedInstanceState){
	
		// Window features must be requested before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		
		// finish() only schedules closing, so a failed start still lets the rest of onCreate run.
		try {
			TMAMCPStart();
		} catch(Exception e) {
			finish();
		}
		
		setContentView(R.layout.chatroom_image_view);
		
		m_context = this;
		m_app = (IVTAPP)getApplication();
		m_dialog = new IVTDialog(this,m_handler);
	
		//parsing parameter
		Intent intent = getIntent();
		Bundle bd = intent.getExtras();
		// Both extras must be present: a missing key yields null and toString throws.
		m_data = bd.get("data").toString();
		m_mid = bd.get("mid").toString();
	
		m_text = (TextView)findViewById(R.id.textView1);
		m_show_image = (ImageView)findViewById(R.id.show_image);
		// Kept hidden until ACTION_DOWN in dispatchTouchEvent reveals it.
		m_show_image.setVisibility(View.GONE);
		
		download_image(m_data);	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		TMAMCPResume();
	}
	
	@Override
	protected void onPause() {
		TMAMCPPause();
		super.onPause();
	}
	
	@Override
	protected void onDestroy(){
		TMAMCPEnd();
		if ( m_bitmap != null ) {
			m_bitmap.recycle();
		}
		m_bitmap = null;
		super.onDestroy();
	}
	/**
	 * The work runs in the Runnable handed to HttpUtil.make_thread; views are only changed through
	 * m_handler.post, and the dialog calls report start, failure and completion.
	 */
	public void download_image(String img_url){
		final String url = img_url;
		HttpUtil.make_thread(new Runnable() {
			public void run() {
				//progress dialog
				m_dialog.show_progress_dialog(m_context.getResources().getString(R.string.dialog_loading));
				//image download
				try{
					HttpMessageImageLoader loader = new HttpMessageImageLoader(m_context,m_handler);
					m_bitmap = loader.load(url);
					// nothing saved: the message stays to be opened again
					if ( m_bitmap == null ) {
						m_dialog.alert_with_finish(m_context.getResources().getString(R.string.dialog_fail));
						return;
					}
					
					// Expiring happens before the isFinishing check, so a viewer closed
					// mid-download still uses up the message.
					m_app.get_t_messagelist().expired_mid(m_mid);
					// closed while downloading: onDestroy had no bitmap to recycle
					if ( isFinishing() ) {
						if ( m_bitmap != null ) m_bitmap.recycle();
						return;
					}
					
					m_handler.post(new Runnable() {
						public void run() {
							m_show_image.setImageBitmap(m_bitmap);
							m_text.setText(m_context.getResources().getString(R.string.txt_touch_here));
						}
					});
					m_dialog.alert(m_context.getResources().getString(R.string.txt_completed));
					
				}
				catch(Exception e){
					
					m_dialog.alert_with_finish(m_context.getResources().getString(R.string.dialog_fail));
				}
			}
		});
	}
	
	/**
	 * super runs first so child views still receive the event, and false is always returned.
	 * Nothing happens until a bitmap has loaded; getAction() is compared unmasked, so
	 * ACTION_POINTER_UP matches only when the lifted pointer has index 0.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);
		if(ev.getAction() == MotionEvent.ACTION_UP){
			if ( m_bitmap != null ) {
				finish();
			}
		}else if(ev.getAction() == MotionEvent.ACTION_POINTER_UP){
			if ( m_bitmap != null ) {
				finish();
			}
		}else if(ev.getAction() == MotionEvent.ACTION_CANCEL){
			if ( m_bitmap != null ) {
				finish();
			}
		}else if(ev.getAction() == MotionEvent.ACTION_DOWN){
			if ( m_bitmap != null ) {
				m_text.setText("");
				m_show_image.setVisibility(View.VISIBLE);
			}
		}
		
		return false; 
	}
}
