/*
 * Plays the video attached to one chat message once the display surface exists. onCreate reads the
 * "data" URL and "mid" extras, starts TMAMCP protection, creates the MediaPlayer and registers
 * this class as the surface callback. surfaceCreated binds the player to the surface and either
 * downloads the file through HttpMovieLoader or replays the file already saved at m_path. After
 * download the message is expired, and the completion alert runs play_video. Playback end or error
 * finishes the activity, and onDestroy releases the player and deletes the downloaded file.
 */
package com.quatevan.invisiblesocial;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.RelativeLayout;

import com.android.tmamcp.TMAMCP;

import java.io.File;

public class ChatRoomMovieViewActivity extends Activity implements SurfaceHolder.Callback 
{
	private static final String TAG = "ChatRoomMovieViewActivity";
	private IVTAPP m_app = null;
	private Context m_context = null;
	private String m_data = "";
	private String m_mid = "";
	/**
	 * Empty until HttpMovieLoader returns a local file path; surfaceCreated uses the empty value
	 * to decide whether to download.
	 */
	private String m_path = "";
	private String m_download_url = "";
	private IVTDialog m_dialog = null;
	private MediaPlayer m_player = null;
	private SurfaceView m_view = null;
	private SurfaceHolder m_holder = null;
	private RelativeLayout m_layout = null;
	private String m_filename = null;
	
	protected final TMAMCP mTMAMCP = new TMAMCP();
	
	/**
	 * Only message 8 closes the player; a missing "MESSAGE" extra arrives as -1 and is just
	 * logged.
	 */
	protected void messageProcess(int msg)
	{
		Log.e("TMAMCP", "messageProcess msg[" + msg +"]");
		
		if (msg == 8) {
			finish();
		}
	}
	
	/**
	 * On result 100 or 107 protection is neither configured nor started, though the receiver is
	 * already registered and is removed in TMAMCPEnd.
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
	 * Created on the main thread; HttpMovieLoader reports progress here, with arg1 shown against a
	 * fixed maximum of 100.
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
	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		
		try {
			TMAMCPStart();
		} catch(Exception e) {
			// finish() only schedules closing, so setup below still runs.
			finish();
		}
		setContentView(R.layout.chatroom_movie_view);
		
		m_context = this;
		m_app = (IVTAPP)getApplication();
		m_dialog = new IVTDialog(this,m_handler);
		
		// Created before the surface callback is added, so surfaceCreated always finds a player to
		// reset and bind.
		m_player = new MediaPlayer();
		m_view = (SurfaceView)findViewById(R.id.movie_view);
		
		//parsing parameter
		Intent intent = getIntent();
		Bundle bd = intent.getExtras();
		m_data = bd.get("data").toString();
		m_mid = bd.get("mid").toString();
		
		m_layout = (RelativeLayout)findViewById(R.id.chat_movie_show);
		m_download_url = m_data;
		
		m_holder = m_view.getHolder();
		m_holder.addCallback(this);
		// Older platforms need push buffers for video surfaces; later versions set this
		// automatically.
		m_holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		m_player.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		// Returning false makes MediaPlayer call the completion listener, so a playback error also
		// finishes the activity.
		m_player.setOnErrorListener(new OnErrorListener(){
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return false;
			}
		});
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
		// Release frees the native player; the downloaded file is deleted so the video does not
		// remain on the device, and any deletion error is ignored.
		TMAMCPEnd();
		super.onDestroy();
		if ( m_player != null ) {
			m_player.release();
			m_player = null;
		}
		if ( m_path != null ) {
			try {
				File file = new File(m_path);
				if ( file.exists() ) {
					file.delete();
				}
			}
			catch(Exception e) {}
		}
	}
	/**
	 * The loader returns the saved file path, with an empty string on failure. The message is
	 * expired before the isFinishing check, so closing mid-download still uses it up.
	 */
	public void download_movie(){
		HttpUtil.make_thread(new Runnable() {
			public void run() {
				//progress dialog
				m_dialog.show_progress_dialog(m_context.getResources().getString(R.string.dialog_loading));
				//movie download
				try{
					HttpMovieLoader loader = new HttpMovieLoader(m_context,m_handler);
					m_path = loader.load(m_download_url);
					// nothing saved: the message stays to be opened again
					if ( m_path.equals("") ) {
						m_dialog.alert_with_finish(m_context.getResources().getString(R.string.dialog_fail));
						return;
					}

					m_app.get_t_messagelist().expired_mid(m_mid);
					// closed while downloading: onDestroy had no path to delete
					if ( isFinishing() ) {
						new File(m_path).delete();
						return;
					}
					// play_video runs only after the completion alert, through the runnable given
					// to it.
					m_dialog.alert_with_runnable(m_context.getResources().getString(R.string.txt_completed), new Runnable(){
						@Override
						public void run() {
							play_video();
						}
					});
				}
				catch(Exception e){
					
					m_dialog.alert_with_finish(m_context.getResources().getString(R.string.dialog_fail));
				}
			}
		});
	}
	

	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		// reset returns the player to idle so setDataSource can be called again when the surface
		// is recreated; setDisplay binds the new surface.
		if ( m_player != null ) {
			m_player.reset();
			m_player.setDisplay(m_holder);
		}
		// downloaded once; a new surface plays the saved file again
		if ( m_path.equals("") ) download_movie();
		else play_video();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
	}
	
	/**
	 * prepare is synchronous, so a bad or unreadable file fails here and closes the activity
	 * through the invalid-file alert.
	 */
	private void play_video() 
	{
		try
		{
			if ( m_path != null ) {
				m_player.setDataSource(m_path);
				m_player.prepare();
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			IVTAPP.LOGD(TAG,"PLAY VIDEO ERROR");
			m_dialog.alert_with_finish(m_context.getResources().getString(R.string.dialog_file_invalid));
			return;
		}
		m_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		m_player.start();
		
		
	}
	/**
	 * m_path starts as an empty string, not null, so a cancelled gesture closes the player even
	 * before the download finishes; the event still reaches views through super, and false is
	 * returned.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);
		if(ev.getAction() == MotionEvent.ACTION_CANCEL){
			if ( m_path != null ) {
				finish();
			}
		}else if(ev.getAction() == MotionEvent.ACTION_DOWN){
			
		}
		
		return false; 
	}
}
