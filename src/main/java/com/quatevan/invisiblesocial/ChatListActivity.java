/*
 * Shows the chat list and opens a chat room when a row is tapped. A context menu removes a chat,
 * and a guide popup appears until it is closed once. Rows live in the app's chat-list table.
 * Message 1 on m_handler calls select_all(), notifies the adapter and sends 1 to the tab handler.
 * The adapter holds the ArrayList that get_list() returned once in onCreate, so a reload shows
 * only if select_all() refills that same list. A single background loop from check_new_message
 * polls the app's new-message flag each second and sends message 1 after a check. It stops once
 * onDestroy sets m_stop.
 */
package com.quatevan.invisiblesocial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ChatListActivity extends Activity
{
	private ListView m_listview;

	private String TAG = "ChatListActivity";
	
	private Context m_context = null;
	private IVTAPP m_app = null;
	private IVTDialog m_dialog = null;
	private ChatListAdapter m_adapter = null;
	
	private Thread m_thread_check_new_message = null;
	private PopupWindow m_popupWindow = null;
	
	/**
	 * The polling loop reads this once per second, so it may finish one more pass after onDestroy.
	 */
	private boolean m_stop = false;

	/**
	 * Any open guide popup is dismissed first, so only one is ever showing. The close button
	 * stores "Y" in guide_manage, which stops onCreate's delayed check from showing the guide
	 * again, and sends 3 to the tab handler.
	 */
	public void PopupWindowEvent()
	{
		// instantiate the popup.xml layout file
		if(m_popupWindow != null)
		{
			m_popupWindow.dismiss();
			m_popupWindow = null;
		}
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.popup, null);

		// PopupWindow(view, width, height, focusable): full screen in both directions and
		// focusable, so it takes input away from the list beneath.
		m_popupWindow = new PopupWindow(popupView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
		Button BackButton = (Button)popupView.findViewById(R.id.close_guide);
		BackButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_app.set_guide_manage("Y");
				m_popupWindow.dismiss();	
				m_popupWindow = null;
				m_app.get_tab_handler().sendEmptyMessage(3);
			}
		});

		if(m_popupWindow != null)
		{
			m_popupWindow.showAtLocation(popupView, Gravity.NO_GRAVITY, 0, 0);
			m_popupWindow.setAnimationStyle(-1);
		}
	}

	private Handler m_handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Only code 1 is handled. The tab handler may not be set yet, so that message is sent
			// only when it is non-null.
			if(msg.what == 1)
			{
				m_app.get_t_chatlist().select_all();
				m_adapter.notifyDataSetChanged();
				
				if (m_app.get_tab_handler() != null)
					m_app.get_tab_handler().sendEmptyMessage(1);
			}
		}
	};
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);

		m_app = (IVTAPP)getApplication();
		m_context = this;
		m_dialog = new IVTDialog(this, m_handler);
		
		m_adapter = new ChatListAdapter(this, R.layout.chat_list_row, m_app.get_t_chatlist().get_list());

		m_listview = (ListView)findViewById(R.id.lv_chatlist);
		m_listview.setFastScrollEnabled(true);
		m_listview.setAdapter(m_adapter);
		m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// If the status text that ChatListAdapter's handler filled in reads "Offline", a
				// toast is shown. Otherwise ChatRoomActivity opens with the row's user id as
				// "target_userid".
				ChatListRow row = (ChatListRow)parent.getItemAtPosition(position);
				if(row != null)
				{
					TextView tvStatus = (TextView)v.findViewById(R.id.txt_status);
					
					if(tvStatus.getText().toString().equals("Offline"))
					{
						Toast.makeText(m_context, getResources().getString(R.string.txt_offline), Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(m_context, ChatRoomActivity.class);
						intent.putExtra("target_userid", row.f_userid);
						startActivity(intent);
					}
				}
			}
		});
		
		// Runs 100 ms later on the main thread. It shows the guide only while guide_manage is
		// still empty, and any exception from showing it is swallowed.
		m_handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if(m_app.get_guide_manage().equals(""))
				{
					try
					{
						PopupWindowEvent();
					}
					catch(Exception e)
					{
					
					}
				}
			}
		},100);
		
		registerForContextMenu(m_listview);
		// Setting the flag makes the poller's first pass run a new-message check.
		m_app.set_new_message("Y");
	}
	
	protected void onResume()
	{
		super.onResume();

		// Reload right away, then start the poller if it is not running yet.
		m_handler.sendEmptyMessage(1);
		check_new_message();
	}
	
	public void onDestroy()
	{
		super.onDestroy();
		m_stop = true;
	}
	
	public void check_new_message()
	{
		// Only the first call creates the thread; later onResume calls do nothing. The field is
		// never cleared, so there is at most one poller per activity instance.
		if(m_thread_check_new_message == null)
		{
			m_thread_check_new_message = HttpUtil.make_thread(new Runnable()
			{
				public void run()
				{
					while(!m_stop)
					{
						// The flag is cleared before the check, so a "Y" set during the check
						// triggers another pass on the next tick.
						if(m_app.get_new_message().equals("Y"))
						{
							m_app.set_new_message("");
							m_app.get_chat_util().check_new_message();
							m_handler.sendEmptyMessage(1);							
						}
						
						IVTUtil.Sleep(1000);
					}
				}
			});
		}
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
	{
		if(v.getId() == R.id.lv_chatlist)
		{
			super.onCreateContextMenu(menu, v, menuInfo);
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.chat_listrow_menu, menu);
		}
	}
	
	public boolean onContextItemSelected(MenuItem item)
	{
		// The menu is inflated only for lv_chatlist, so info.position indexes the chat table's
		// list.
		AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
		
		switch(item.getItemId())
		{
			case R.id.menu_remove_chat_row:
				ArrayList<ChatListRow> chatlist = m_app.get_t_chatlist().get_list();
				ChatListRow row = chatlist.get(info.position);
				if(row != null)
				{
					// leave_chat works in the background, so this reload runs before the server
					// answers. leave_chat sends message 1 again when it finishes.
					leave_chat(row.f_userid);
					m_app.get_t_chatlist().select_all();
					m_adapter.notifyDataSetChanged();
				}
				break;

			default:
				break;
		}
	
		return true;
	}
	
	/**
	 * On "OK" it sends message 1, dismisses the spinner and returns. A failed reply or an
	 * exception alerts and then reaches the final send, so each path sends message 1 exactly once.
	 */
	public void leave_chat(final String userid)
	{
		HttpUtil.make_thread(new Runnable()
		{
			public void run()
			{
				String result = "";
				try
				{
					m_dialog.show_spin_dialog(m_context.getResources().getString(R.string.btn_delete));
					
					result = m_app.get_chat_util().leave_chat(userid);
					
					if(result.equals("OK"))
					{
						m_handler.sendEmptyMessage(1);
						m_dialog.dismiss();
						return;
					}
					else
					{
						m_dialog.alert(m_context.getResources().getString(R.string.dialog_fail));
					}
				}
				catch(Exception e)
				{
					IVTAPP.LOGD(TAG, "MESSAGE CANCEL ERROR : " + e);
					m_dialog.alert(m_context.getResources().getString(R.string.dialog_fail));
				}
				
				m_handler.sendEmptyMessage(1);
			}
		});
	}
	
}
