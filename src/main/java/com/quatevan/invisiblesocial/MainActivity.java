/*
 * Splash screen that starts the app. It stores the signing-certificate hash in IVTAPP and makes
 * sure the device has a GCM registration, requesting one if none exists or sending the existing id
 * if it is not yet marked as updated. It then reads a remote XML allow-list on a background
 * thread. If the list denies this app, handler message 1 finishes the splash, but the thread still
 * goes on to route the user. With no stored user id it opens TermActivity after 3 s; otherwise it
 * runs loading_proc and opens ChatMainActivity after 1 s.
 */
package com.quatevan.invisiblesocial;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.Window;

import com.google.android.gcm.GCMRegistrar;
import com.quatevan.utilities.cCommonUtil;

import java.io.IOException;
import java.security.MessageDigest;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MainActivity extends Activity {
	private static final String TAG = "MainActivity";
	private Context m_context = null;
	private IVTAPP m_app = null;
	private static final String PROJECT_ID = "YOUR_GCM_SENDER_ID";

	@SuppressLint("HandlerLeak")
	private Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int msg_id = msg.what;

			switch (msg_id) {
			case 1:
			{
				finish();
			}
			break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.splash);

		m_app = (IVTAPP) getApplication();
		m_context = this;

		// Each signature's SHA digest is Base64-encoded; when there are several signatures, the
		// last one is the value left in IVTAPP.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					"com.quatevan.invisiblesocial",
					PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());

				String key = Base64.encodeToString(md.digest(), Base64.DEFAULT);

				m_app.set_app_hashkey(key);
				Log.e("MY KEY HASH:", key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);

		String push_reg_id = GCMRegistrar.getRegistrationId(this);

		// An empty id means there is no registration yet, so one is requested. An existing id is
		// sent to the server only while the stored update flag is not "Y".
		if ("".equals(push_reg_id)) {
			GCMRegistrar.register(this, PROJECT_ID);
		} else {
			if (m_app.get_push_token_update().equals("Y") == false) {
				HttpUtil http = new HttpUtil(this);
				http.update_push_token(push_reg_id);
			}
		}

		initialize();
	}

	private void initialize() {
		InitializationRunnable init = new InitializationRunnable();
		new Thread(init).start();
	}

	class InitializationRunnable implements Runnable {

		public void run() {

			try {
				String pUrl = "http://www.company.example/appauthority/authority.xml";

				Document xmldoc = cCommonUtil.XMLfromUrl(pUrl);

				NodeList apps = xmldoc.getDocumentElement().getElementsByTagName("app");
				for(int i = 0; i < apps.getLength(); i++)
				{
					// Indexes 1 and 3 are used because the children of an app element are expected
					// to alternate whitespace text nodes with the name and status elements.
					String packageName = apps.item(i).getChildNodes().item(1).getTextContent();
					String status = apps.item(i).getChildNodes().item(3).getTextContent();


					// Only the first entry named InvisibleSocial is checked. If the app is not in
					// the list, or one of the three caught exceptions occurs, the app keeps
					// running.
					if(packageName.equals("InvisibleSocial")) {
						if(!status.equals("Allow")) {
							// Not Allow --> close App
							Log.v(TAG, packageName + " is not allowed to launched");
							m_handler.sendEmptyMessage(1);
						} else {
							Log.v(TAG, packageName + " is allowed to launched");
						}
						break;
					}
				}
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Runs whether or not the allow-list check passed; a missing user id sends the user to
			// the terms screen.
			if (m_app.get_userid().equals("")) {
				m_app.set_passenabled("NO");
				m_handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(m_context, TermActivity.class);
						startActivity(intent);
						finish();
					}
				}, 3000);
			} else {

				// loading_proc runs on another worker thread, and the 1 s delay before
				// ChatMainActivity counts from its return.
				HttpUtil.make_thread(new Runnable() {
					@Override
					public void run() {

						m_app.loading_proc(m_handler);

						m_handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								Intent intent = new Intent(m_context,
										ChatMainActivity.class);
								startActivity(intent);
								finish();
							}
						}, 1000);
					}
				});
			}
		}
	}

}
