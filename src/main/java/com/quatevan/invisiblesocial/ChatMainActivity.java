/*
 * Hosts four tabs (pairing, chats, address book and settings), each running its own activity from
 * an Intent, and keeps a custom title bar in step with the selected tab. onCreate registers
 * m_handler with the application object so other code can post to it. Message 1 refreshes the
 * unread badge on the chats tab, and messages 3 and 5 switch to the tabs at index 2 and 3. The
 * static m_tab points at the most recently created instance.
 */
package com.quatevan.invisiblesocial;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

public class ChatMainActivity extends ShakeTabActivity implements View.OnClickListener
{
	// tag
	private static final String TAG = "ChatMainActivity";

	// application context
	private Context	m_context = null;
	private IVTAPP	m_app = null;
	/**
	 * Badge view inside the chats tab indicator; it is null until onCreate builds the tabs, which
	 * is why the handler checks it.
	 */
	private TextView	m_msgcnt = null;
	private TextView	m_status = null;
	private TextView	m_logo = null;
	private TextView	m_title = null;

	private TabHost	m_tabHost;

	public static ChatMainActivity	m_tab = null;

	/**
	 * A no-argument Handler binds to the thread that constructs the activity, the main thread, so
	 * messages posted from elsewhere run here on the UI thread.
	 */
	private Handler	m_handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				if ( msg.what == 1 )
				{
					if ( m_msgcnt != null )
					{
						// With 3 unread messages the badge shows "3". With 0 it is made INVISIBLE,
						// so it keeps its layout space.
						int total = m_app.get_t_chatlist().get_notread_total_count();

						if ( total == 0 )
						{
							m_msgcnt.setVisibility(View.INVISIBLE);
						}
						else
						{
							m_msgcnt.setVisibility(View.VISIBLE);
							m_msgcnt.setText(""+total);
						}
					}
				}

				// show address book tab
				if ( msg.what == 3 )
				{
					// Tab indices follow addTab order, so index 2 is the third tab added, the
					// address book.
					m_tabHost.setCurrentTab(2);
				}

				// show setting tab
				if ( msg.what == 5 )
				{
					m_tabHost.setCurrentTab(3);
				}
			}
		};

	//***********************************************************************************
	// 액티비티 생성

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// custom title bar
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		super.onCreate(savedInstanceState);

		// application object
		m_app = (IVTAPP) getApplication();
		m_context = ChatMainActivity.this;
		m_tab = ChatMainActivity.this;

		// Registering the handler is what lets other components post the what codes handled above.
		m_app.set_tab_handler(m_handler);

		// tabs are built on every create; a saved state brings back only the current tab
		{
			m_tabHost = getTabHost();

			m_tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
				{
					public void onTabChanged(String tabId)
					{
						// Each change resets the logo and clears the title, then picks the status
						// label by tab id. The ids must match the ones given to newTabSpec below.
						if ( m_logo != null ) m_logo.setText(m_context.getResources().getString(R.string.app_name));
						if ( m_title != null ) m_title.setText("");

						if ( tabId.equals("tab1") )
						{
							if ( m_status != null ) m_status.setText(m_context.getResources().getString(R.string.btn_pairing));
						}
						else
						if ( tabId.equals("tab2") )
						{
							if ( m_status != null ) m_status.setText(m_context.getResources().getString(R.string.chats));
						}
						else
						if ( tabId.equals("tab3") )
						{
							if ( m_status != null ) m_status.setText(m_context.getResources().getString(R.string.address_book));
						}
						else
						if ( tabId.equals("tab4") )
						{
							if ( m_status != null ) m_status.setText(m_context.getResources().getString(R.string.setting));
						}
					}
				});

			// pairing
			View tabview = LayoutInflater.from(this).inflate(R.layout.tabs_layout, null);
			TextView tabicon = (TextView)tabview.findViewById(R.id.tabs_text);
			tabicon.setText(getResources().getString(R.string.btn_pairing));
			// Tab content is an Intent, so TabHost runs PairingActivity inside this activity.
			m_tabHost.addTab(m_tabHost.newTabSpec("tab1").setIndicator(tabview).setContent(new Intent(this, PairingActivity.class)));

			// chat message
			tabview = LayoutInflater.from(this).inflate(R.layout.tabs_layout_msg, null);
			tabicon = (TextView)tabview.findViewById(R.id.tabs_text);
			// The reference is kept so the handler can update the count. The badge starts hidden
			// until the first message 1 arrives.
			m_msgcnt = (TextView)tabview.findViewById(R.id.msgcnt);
			tabicon.setText(getResources().getString(R.string.chats));
			m_msgcnt.setVisibility(View.INVISIBLE);
			m_tabHost.addTab(m_tabHost.newTabSpec("tab2").setIndicator(tabview).setContent(new Intent(this, ChatListActivity.class)));

			// address book
			tabview = LayoutInflater.from(this).inflate(R.layout.tabs_layout, null);
			tabicon = (TextView)tabview.findViewById(R.id.tabs_text);
			tabicon.setText(getResources().getString(R.string.tab_address));
			m_tabHost.addTab(m_tabHost.newTabSpec("tab3").setIndicator(tabview).setContent(new Intent(this, AddressActivity.class)));

			// setting
			tabview = LayoutInflater.from(this).inflate(R.layout.tab_setting_layout, null);
			ImageView tabimage = (ImageView)tabview.findViewById(R.id.tabs_image);
			tabimage.setVisibility(View.VISIBLE);
			m_tabHost.addTab(m_tabHost.newTabSpec("tab4").setIndicator(tabview).setContent(new Intent(this, SettingsActivity.class)));

			// The title bar views are looked up only after this call, so m_title, m_logo and
			// m_status are null while the tabs are being added. The listener's null checks cover
			// any tab change that fires before this point.
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.top_bar );

			m_title = (TextView)getWindow().findViewById(R.id.text_title);
			m_logo = (TextView)getWindow().findViewById(R.id.text_logo);
			m_status = (TextView)getWindow().findViewById(R.id.text_status);

			// Opens on the chats tab. Switching from tab 0 fires the listener, which fills the
			// title fields now that they exist.
			m_tabHost.setCurrentTab(1);
		}
	}

	@Override
	public void onClick(View v)
	{
	}
}
