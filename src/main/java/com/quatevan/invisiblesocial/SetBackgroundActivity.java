/*
 * Lets the user pick an image from any app that answers a GET_CONTENT request and shows it on the
 * ImageButton. The chosen content URI is kept as a string under the "background" key of the
 * preferences file named after the app_name string. onCreate reloads that URI, tapping the image
 * starts the picker, and onActivityResult decodes the picked image before saving its URI, so a URI
 * that fails to open is never stored. The remove button writes an empty string, which onCreate
 * reads as "no background", and restores the bundled bg drawable.
 */
package com.quatevan.invisiblesocial;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class SetBackgroundActivity extends ShakeActivity implements View.OnClickListener	{
	private final static String TAG = "SetBackgroundActivity";
	private Context m_context = null;
	private ImageButton m_setbackground = null;
	private SharedPreferences share = null;
	/**
	 * Holds the content URI as text; an empty string means no custom background has been chosen.
	 */
	private String backgroundPath = "";
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.setbackground);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.top_bar);

		m_context = this;
		TextView top_status=(TextView)findViewById(R.id.text_status);
		TextView top_title=(TextView)findViewById(R.id.text_title);
		TextView top_logo=(TextView)findViewById(R.id.text_logo);
		top_status.setText(m_context.getResources().getString(R.string.name_setting));
		top_title.setText("");
		top_logo.setText(m_context.getResources().getString(R.string.app_name));

		m_setbackground=(ImageButton)findViewById(R.id.bk_name);
		m_setbackground.setOnClickListener(this);
		Button btn_remove=(Button)findViewById(R.id.btn_remove);
		btn_remove.setOnClickListener(this);
		
		share =getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
		backgroundPath = share.getString("background", "");
		// A stored URI may no longer open; the exception is printed and the button keeps the image
		// from its layout.
		try	{
			if(!backgroundPath.equals(""))
				load_background(backgroundPath);
		} 
		catch (FileNotFoundException | SecurityException e) {
			e.printStackTrace();
		}		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_remove: {
				remove_background();
				break;
			}
			case R.id.bk_name: {
				update_background();
				break;
			}
		}
	}
	/**
	 * Opens the URI through the ContentResolver, decodes the whole stream into one Bitmap and
	 * shows it. FileNotFoundException is thrown by openInputStream, before anything on screen
	 * changes.
	 */
	private void load_background(String uriString) throws FileNotFoundException {
		Uri uri = Uri.parse(uriString);
		ContentResolver cr = getContentResolver();
		InputStream in = cr.openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		// A failure while closing is ignored because the bitmap has already been decoded.
		try { in.close(); } catch (IOException e) { }
		m_setbackground.setImageBitmap(bitmap);
	}
	private void remove_background() {
		SharedPreferences.Editor shareEditor = share.edit();
		shareEditor.putString("background", "");
		// commit writes synchronously, so the next onCreate reads the empty value and skips
		// loading.
		shareEditor.commit();
		m_setbackground.setImageDrawable(getResources().getDrawable(R.drawable.bg));
	}
	private void update_background()	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// Request code 0 is the value onActivityResult tests to recognise this picker's reply.
		startActivityForResult(intent, 0);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)	{
		// Only the request code and a non-null Intent are tested; the returned URI string replaces
		// backgroundPath before loading.
		if (requestCode == 0 && data != null) {
			Uri uri = data.getData();
			try {
				backgroundPath = uri.toString();
				load_background(backgroundPath);
				// Reached only after load_background returned without throwing, so the saved URI
				// is one that opened at least once.
				SharedPreferences.Editor shareEditor = share.edit();
				shareEditor.putString("background", backgroundPath);
				shareEditor.commit();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
