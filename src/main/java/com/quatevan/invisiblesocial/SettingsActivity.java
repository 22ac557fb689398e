/*
 * Shows and edits the user's profile settings and profile picture. On create and on each resume it
 * fetches the user record from the server on a worker thread started by HttpUtil.make_thread,
 * posts the values into the views through m_handler, and loads the locally cached picture. Buttons
 * open the per-field editing activities, start a camera capture or gallery pick whose result is
 * resolved to a file path and uploaded, or ask the server to drop the photo. The cached picture is
 * the file base folder plus "my.png"; it is rewritten after a successful upload and removed after
 * a successful delete.
 */
package com.quatevan.invisiblesocial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatevan.utilities.cCommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SettingsActivity extends Activity implements View.OnClickListener{
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to pick
	 * the capture or gallery path.
	 */
	private static final int CAMERA_ACTION 	= 1;
	private static final int ALBUM_ACTION 	= 2;
	private static final String TAG = "SettingsActivity";
	/**
	 * Application object holding shared state: the user id, the base folder for image files,
	 * cached profile fields and the manage-pairing date.
	 */
	private IVTAPP m_app = null;
	private IVTDialog m_dialog = null;
	private Context m_context = null;
	private RelativeLayout m_profile_layout = null;
    /**
     * Content URI of the last captured or picked image, used only to query the media store for its
     * on-disk path.
     */
    private Uri m_capture_uri	= null;
	private ImageView m_photo = null;
	private TextView m_num = null;
	private TextView m_udid = null;
	private TextView m_name = null;
	private TextView m_mail = null;
	private TextView m_status = null;
	private TextView m_custom = null;
	private TextView m_manage_pairing = null;
	/**
	 * m_handler is a field initializer, so it already exists when IVTDialog receives it here.
	 * Views are bound before user_get_info runs because its result is written into them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		m_context = this;
		m_app = (IVTAPP)getApplication();
		m_dialog = new IVTDialog(m_context, m_handler);
		m_num = (TextView)findViewById(R.id.number);
		m_udid = (TextView)findViewById(R.id.udid);
		m_name = (TextView)findViewById(R.id.set_username);
		m_mail = (TextView)findViewById(R.id.set_useremail);
		m_status = (TextView)findViewById(R.id.set_userstatus);
		m_custom = (TextView)findViewById(R.id.set_usercustom);
		m_manage_pairing = (TextView)findViewById(R.id.txt_pairing_date);
		m_photo = (ImageView)findViewById(R.id.profile_photo);
		((Button)findViewById(R.id.btn_name)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_email)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_background)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_social)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_lock)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_status)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_custom)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_manage_pairing)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_blocked_pairings)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_support_request)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_faq)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_take)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_album)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_delete)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_cancel)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_edit)).setOnClickListener(this);
		((ImageView)findViewById(R.id.profile_photo)).setOnClickListener(this);
		// Photo action sheet: shown by tapping the photo or the edit button, hidden by cancel,
		// after a pick is handled, or after a delete succeeds.
		m_profile_layout = (RelativeLayout)findViewById(R.id.layout_profile);
		IVTAPP.LOGD(TAG, "UserID = " + m_app.get_userid().toString());
		m_manage_pairing.setText(IVTUtil.setting_manage_date(m_app.get_manage_pairing()));
		// onResume runs right after onCreate, so on first launch the user info is requested twice.
		user_get_info(m_app.get_userid().toString());
		set_profile_image();
	}
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Refetching on resume makes changes saved in the editing activities appear when the user
		// comes back.
		user_get_info(m_app.get_userid().toString());
		set_profile_image();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btn_lock :
            Intent intent2 = new Intent(SettingsActivity.this, SetLockActivity.class);
            startActivity(intent2);
			break;
		case R.id.profile_photo :
			if(m_profile_layout != null)
			{
				m_profile_layout.setVisibility(View.GONE);
			}
			m_profile_layout.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_name :
	    	Intent intent = new Intent(SettingsActivity.this, SetNameActivity.class);
	         startActivity(intent);
			break;
		case R.id.btn_email :
	    	intent = new Intent(SettingsActivity.this, SetEmailActivity.class);
	         startActivity(intent);
			break;
		case R.id.btn_custom :
	    	intent = new Intent(SettingsActivity.this, SetCustomActivity.class);
	         startActivity(intent);
			break;
		case R.id.btn_status :
	    	intent = new Intent(SettingsActivity.this, SetStatusActivity.class);
	         startActivity(intent);
			break;
		case R.id.btn_social :
	    	intent = new Intent(SettingsActivity.this, SetSocialActivity.class);
	         startActivity(intent);
			break;
		case R.id.btn_background :
	    	intent = new Intent(SettingsActivity.this, SetBackgroundActivity.class);
	         startActivity(intent);
			break;
		// Runs on a worker thread; the displayed date changes only when message 1 reaches
		// m_handler.
		case R.id.btn_manage_pairing :
	    	repairing();
			break;
		case R.id.btn_blocked_pairings :
	    	intent = new Intent(SettingsActivity.this, BlockListActivity.class);
	         startActivity(intent);
			break;
		case R.id.btn_support_request :
	    	intent = new Intent(SettingsActivity.this, SupportActivity.class);
	         startActivity(intent);
			break;
		case R.id.btn_faq :
	        // Opens the FAQ page in whatever app handles ACTION_VIEW for the URI.
	        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/FAQ/"));
	        startActivity(intent);
			break;
		case R.id.btn_take :
				camera_action();
		    	break;
		case R.id.btn_album:
				album_action();
				break;
		case R.id.btn_delete:
				delete_profile_image();
				break;
		case R.id.btn_cancel:
				m_profile_layout.setVisibility(View.GONE);
				break;
		case R.id.btn_edit:
				if(m_profile_layout != null)
				{
					m_profile_layout.setVisibility(View.GONE);
				}
			m_profile_layout.setVisibility(View.VISIBLE);
			break;
		default :
			break;
		}
	}
	@Override
	public void onBackPressed()
	{
		AlertDialog.Builder alert = cCommonUtil.showAlertMessageBox(m_context, 
									getResources().getString(R.string.msg_logout), 
									getResources().getString(R.string.msg_logout_confirmation));
		alert.setPositiveButton(getResources().getString(R.string.dialog_no), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
			}
		});
		alert.setNegativeButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				finish();
			}
		});
		alert.show();
	}
	
    /**
     * Launches the system camera. The result returns to onActivityResult with CAMERA_ACTION, where
     * the bitmap is read from the "data" extra.
     */
    private void camera_action()
    {
		IVTAPP.LOGD(TAG, "CAMERA_ACTION START : camera_caction()");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("output", 1);
        startActivityForResult(intent, CAMERA_ACTION);        
    }
    /**
     * Starts a picker limited to the images content type. The chosen item's URI comes back in
     * data.getData() under ALBUM_ACTION.
     */
    private void album_action()
    {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(android.provider.MediaStore.Images.Media.CONTENT_TYPE);
        
        startActivityForResult(intent, ALBUM_ACTION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		IVTAPP.LOGD(TAG, "onActivityResult START!");
    	// A cancelled result or a missing Intent ends here and leaves everything unchanged.
    	if(resultCode != RESULT_OK || data == null)
    	{
    		return;
    	}
    	Cursor c = null;
        String 	str_path = null;
        switch(requestCode)
        {
        case CAMERA_ACTION :
    		try {
    			IVTAPP.LOGD(TAG, "CAMERA_ACTION : START ");
    			// The timestamp is used as both the title and the description of the new media
    			// store entry, which gives each capture a distinct name.
    			String timestamp = Long.toString(System.currentTimeMillis()); 
    			Bitmap mPicture = (Bitmap)data.getExtras().get("data"); 
    			// insertImage stores the bitmap and returns its content URI as a string. The URI
    			// is parsed so it can be queried for the file path that the upload needs.
    			m_capture_uri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), mPicture, timestamp, timestamp)); 
	            c = getContentResolver().query(m_capture_uri, null, null, null, null); 
	            if(c != null) 
	            { 
	            	c.moveToFirst(); 
	
	            	// On an empty cursor nothing is uploaded, but the sheet is still hidden below.
	            	if( !(c.isAfterLast()) ) 
	            	{ 
	            		// The DATA column holds the file-system path. upload_profile_image reads a
	            		// file path, not a content URI.
	            		str_path = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
	            		upload_profile_image(str_path);
	            	} 
	                c.close(); 
		        	m_profile_layout.setVisibility(View.GONE);
	            }
    	        // Both the try and the catch end with break, so neither one falls through into
    	        // ALBUM_ACTION.
    	        break;
    		} 
    		catch ( Exception e ) 
    		{
    			IVTAPP.LOGD(TAG, "CAMERA_ACTION ERRO : " + e);
    	        break;
    		}  
        	
        case ALBUM_ACTION :
    		IVTAPP.LOGD(TAG, "ALBUM_ACTION");
            m_capture_uri = data.getData();
            c = getContentResolver().query(m_capture_uri, null, null, null, null); 
              
            if(c != null) 
            { 
            	// gallery image file path
            	c.moveToFirst(); 

            	if( !(c.isAfterLast()) ) 
            	{ 
            		// Same lookup as the camera case: the picked URI's DATA column gives the path
            		// that is passed to the upload.
            		str_path = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            		IVTAPP.LOGD(TAG, "ALBUM IMAGE STR_PATH = " + str_path);
            		upload_profile_image(str_path);
            	} 
                c.close(); 
	        	m_profile_layout.setVisibility(View.GONE);
            }
    		break;
        default : break;
        } 
    }
 
    /**
     * Returns true only if the whole source was copied and both streams closed without an
     * IOException. A source that cannot be opened also yields false. The input stream is closed in
     * finally, even when the copy fails.
     */
    public static boolean copy_file(File srcFile, File destFile) {
        boolean result = false;
        try {
            InputStream in = new FileInputStream(srcFile);
            try {
                result = copy_to_file(in, destFile);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            result = false;
        }
        return result;
    }      
    /**
     * Copies in 4096-byte chunks until read returns -1. The output file is created or truncated,
     * and closed in finally. ret becomes true only after that close succeeds. The input stream is
     * left open because its owner is the caller.
     */
    private static boolean copy_to_file(InputStream inputStream, File destFile) 
    {
        boolean ret = false;
        try 
        {
            OutputStream out = new FileOutputStream(destFile);
            try 
            {
                byte[] buffer = new byte[4096];
                int bytesRead;
                // read returns -1 only at end of stream. A zero-byte read writes nothing and the
                // loop goes on.
                while ((bytesRead = inputStream.read(buffer)) >= 0) 
                {
                    out.write(buffer, 0, bytesRead);
                }
            } 
            finally 
            {
                out.close();
            }
            ret = true;
        } 
        catch (IOException e) 
        {
            ret = false;
        }
        return ret;
    }
       
    /**
     * Scales so that the longer side is at most maxResolution and keeps the aspect ratio. Example:
     * 2000x1000 with a limit of 800 gives a rate of 0.4, so the result is 800x400. A square image
     * takes the height branch. An image already within the limit is rescaled to its own size.
     */
    public Bitmap resize_bitmap_image(Bitmap source, int maxResolution) 
    {
        IVTAPP.LOGD(TAG, "resizeBitmapImage");
        int width = source.getWidth();
        int height = source.getHeight();
        int newWidth = width;
        int newHeight = height;
        float rate = 0.0f;
             
        if (width > height) 
        {
            if (maxResolution < width) 
            {
               rate = maxResolution / (float) width;
               newHeight = (int) (height * rate);
               newWidth = maxResolution;
            }
        } 
        else 
        {
            if (maxResolution < height) 
            {
                rate = maxResolution / (float) height;
                newWidth = (int) (width * rate);
                newHeight = maxResolution;
            }
        }
        IVTAPP.LOGD(TAG, "resizeBitmapImage 1");
        return Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
    }   	

    public void  set_profile_image()
    {
    	try
    	{
    		// The path is the base folder string with "my.png" appended directly, so the folder
    		// string must end with a separator for the file to land inside it.
    		File file = new File(m_app.get_base_folder() + "my.png");
        	// If no cached file exists, the current image stays as it is. A file that does not
        	// decode gives a null bitmap, which clears the view. Exceptions are swallowed.
        	if(file.exists())
        	{
        		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        		IVTAPP.LOGD(TAG, "bitmap1 info = " + bitmap);
        		m_photo.setImageBitmap(bitmap);
        	}
    	}
    	catch(Exception e)
    	{
    		
    	}
    }

    /**
     * Removes only the local cached copy. delete_profile_image calls it after the server confirms
     * the delete.
     */
    public void  delete_image()
    {
    	try
    	{
    		File file = new File(m_app.get_base_folder() + "my.png");
        	if(file.exists())
        	{
        		IVTAPP.LOGD(TAG, "Delete Image = " + file.getAbsolutePath());
        		file.delete();
        	}
    	}
    	catch(Exception e)
    	{
    		
    	}
    }

    /**
     * Posts the user id on a worker thread. Only when "result" is "OK" are the fields read from
     * the "user" object. Any missing key or unparsable body throws inside the try and is only
     * logged, so the views keep their old text. The values are applied on the UI thread through
     * m_handler after 100 ms.
     */
    public void user_get_info(final String userid)
    {
    	HttpUtil.make_thread( 
		   new Runnable() {
		    	@Override
		    	public void run() {
		    		try
		    		{
		    			Map<String, Object> param = new HashMap<String, Object>();
		    			param.put("userid", userid);
		    			HttpUtil http = new HttpUtil(m_context);
		    			String body = http.http_post("http://api.example/APP/user_getinfo.php", param);
		    			JSONObject json;
						json = new JSONObject(body);
						final String result_message = json.getString("result");
			    		if(result_message.equals("OK"))
			    		{
				    		JSONObject result_list = json.getJSONObject("user");
				    		final String f_userid = result_list.getString("f_userid");
				    		final String phonenum = result_list.getString("f_phonenumber");
				    		final String email = result_list.getString("f_email");
				    		final String name = result_list.getString("f_name");
				    		result_list.getString("f_idphoto");
				    		result_list.getString("f_idphoto_url");
				    		final String f_status = result_list.getString("f_status");
				    		final String f_custom = result_list.getString("f_custom");
				    		m_handler.postDelayed(new Runnable() 
				    		{ 
				                @Override
				                public void run() 
				                { 
				                	m_num.setText(phonenum);
				                	m_udid.setText(f_userid);
				                	m_name.setText(name);
				                	m_mail.setText(email);
				                	// An empty value or the literal string "null" from the server
				                	// shows a default text. The raw value is still what m_app
				                	// stores below.
				                	if(f_status.equals("") || f_status.equals("null"))
				                	{
				                		m_status.setText("Online");
				                	}
				                	else
				                	{
				                		m_status.setText(f_status);
				                	}
				                	if(f_custom.equals("") || f_custom.equals("null"))
				                	{
				                		m_custom.setText("I Like Invisible Text");
				                	}
				                	else
				                	{
				                		m_custom.setText(f_custom);
				                	}
				                	
				            		// The app-wide copies are updated only after a successful
				            		// fetch. They hold the server values, not the defaults shown
				            		// on screen.
				            		m_app.set_username(name);
				            		m_app.set_email(email);
				            		m_app.set_userstatus(f_status);
				            		m_app.set_usercustom(f_custom);
				                } 
				    		},  100);
			    		}
					}
		    		catch (Exception e) 
		    		{
						IVTAPP.LOGD(TAG, "USER INFO : " + e.toString());
					}
		    	}
		    });
    }

    /**
     * Runs on a worker thread. A resized copy of the image is written into the base folder and
     * posted as the "idphoto" file field, with m_handler passed along to http_post_file. The
     * spinner is dismissed after the try in every case, whether the upload succeeds, fails or
     * throws.
     */
    public void upload_profile_image(final String path) 
    { 
    	HttpUtil.make_thread( 
		   new Runnable() {
		    	@Override
		    	public void run() {
		    		m_dialog.show_spin_dialog("Upload");
		    		try
		    		{
		    			HttpUtil http = new HttpUtil(m_context);
    					File file = IVTUtil.make_upload_profile_image_resize(path, new File(m_app.get_base_folder()));
		    			Map<String, Object> param = new HashMap<String, Object>();
		    			param.put("idphoto", file);
		    			String body = http.http_post_file("http://api.example/APP/user_update.php", param, m_handler);
	    				IVTAPP.LOGD(TAG, "SEND IMAGE MESSAGE = POST RESULT : " + body);
		    			JSONObject json;
						json = new JSONObject(body);
						final String result = json.getString("result");
			    		if(result.equals("OK"))
			    		{
		    				// The local cache is replaced only after the server answers "OK". The
		    				// picture is then reloaded on the UI thread, because views cannot be
		    				// touched from this worker.
		    				copy_file(file, new File(m_app.get_base_folder() + "my.png"));
		    				// Show the new profile image
		    				m_handler.post(new Runnable(){
		    	                @Override
		    	                public void run() {
		    	    				set_profile_image();
		    	                }
		    	            });
			    		}
					}
		    		catch (Exception e) 
		    		{
						IVTAPP.LOGD(TAG, "reload_address() : " + e.toString());
					}
		    		m_dialog.dismiss();
		    	}
		    });
    } 
    
    /**
     * Sends f_idphoto "N" on a worker thread. On "OK", the UI thread deletes the cached file,
     * shows the default settingtab drawable, dismisses the spinner and hides the sheet. Any other
     * result, or an exception, shows the failure alert.
     */
    public void delete_profile_image() 
    { 
    	HttpUtil.make_thread( 
		   new Runnable() {
		    	@Override
		    	public void run() {
		    		m_dialog.show_spin_dialog("Delete");
		    		try
		    		{
		    			HttpUtil http = new HttpUtil(m_context);
		    			Map<String, Object> param = new HashMap<String, Object>();
		    			param.put("f_idphoto", "N");
		    			String body = http.http_post("http://api.example/APP/user_update.php", param);
	    				IVTAPP.LOGD(TAG, "DELETE IMAGE MESSAGE = POST RESULT : " + body);
		    			JSONObject json;
						json = new JSONObject(body);
						final String result = json.getString("result");
			    		if(result.equals("OK"))
			    		{
			    			IVTAPP.LOGD(TAG, "DELETE OK");
		    				m_handler.post(new Runnable(){
		    	                @Override
		    	                public void run() {
		    						delete_image();
		    						m_photo.setImageResource(R.drawable.settingtab);
		    						m_dialog.dismiss();
		    						m_profile_layout.setVisibility(View.GONE);
		    	                }
		    	            });
		    				// Returning here keeps the failure alert below from showing after a
		    				// successful delete.
		    				return;
			    		}
					}
		    		catch (Exception e) 
		    		{
						IVTAPP.LOGD(TAG, "reload_address() : " + e.toString());
					}
		    		m_dialog.alert(m_context.getResources().getString(R.string.dialog_fail));
		    	}
		    });
    } 
    /**
     * Created during construction on the main thread, so its messages and posted runnables run on
     * the UI thread. Message 1 means repairing finished: the current time is stored as the
     * manage-pairing date, shown on screen, and the spinner is dismissed.
     */
    private Handler m_handler = new Handler()
    {
	    @Override
	    public void handleMessage(Message msg) 
		{
	        switch (msg.what) 
	        {
	        case 1 :
	        	String pairing_date = IVTUtil.now_full();
	    		m_app.set_manage_pairing(pairing_date);
	    		m_manage_pairing.setText(IVTUtil.setting_manage_date(m_app.get_manage_pairing()));
	        	m_dialog.dismiss();
	        	break;
	        }
		}
    };
    /**
     * Runs loading_proc off the UI thread. Once it returns, message 1 is sent so that the date
     * update and the dismissal happen on the UI thread.
     */
    public void repairing()
    {
    	HttpUtil.make_thread( 
		   new Runnable() {
		    	@Override
		    	public void run() {
		    		m_dialog.show_spin_dialog("Upload");
		    		m_app.loading_proc(m_handler);
	        		m_handler.sendEmptyMessage(1);
		    	}
		    });
    	
    }
}
