/*
 * Screen for editing one conversation: it lists messages from the app-wide message list, lets the
 * user tick messages to cancel, and offers leaving the chat or blocking the other user. The target
 * user id comes from the "target_userid" extra; if it is empty the screen shows a toast and
 * finishes. A timer thread wakes about once a second, counts down timers on read messages and
 * posts message 3 to redraw; onDestroy sets m_stop to end the loop. Button actions hand Runnables
 * to HttpUtil.make_thread and report back through m_handler (1 reloads and redraws, 3 redraws, 99
 * finishes) and through IVTDialog, which is given the same handler.
 */
package com.quatevan.invisiblesocial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ChatRoomEditActivity extends Activity
	implements View.OnClickListener
{
	// tag
	private String		TAG = "ChatRoomEditActivity";

	// application context
	private Context		m_context = null;
	private IVTAPP		m_app= null;
	/**
	 * Built with m_handler and used from the Runnables below to show the spinner and alerts.
	 */
	private IVTDialog	m_dialog = null;
	private ListView	m_listview = null;
	private MessageListAdapter		m_adapter;
	/**
	 * Set from the intent and passed as the key to every list reload and server call on this
	 * screen.
	 */
	private String		m_target_userid = "";
	private String		m_target_name = "";
	/**
	 * Volatile, so the timer thread sees the write made in onDestroy on the main thread.
	 */
	private volatile boolean		m_stop = false;
	/**
	 * Stays non-null once started, so check_timer starts at most one thread per instance.
	 */
	private Thread		m_thread_timer	= null;

	private Handler	m_handler = new Handler()
					{
						public void handleMessage(Message msg)
						{
							if ( msg.what == 1 )
							{
								// Reloads the shared message list for the target user before
								// redrawing. The adapter reads that list directly, so a notify is
								// enough to show the new rows.
								m_app.get_t_messagelist().select_all(m_target_userid);
								m_adapter.notifyDataSetChanged();
							}
							else if ( msg.what == 3 )
								m_adapter.notifyDataSetChanged();
							else
							if ( msg.what == 99 )
							{
								// Message 99 closes the screen.
								finish();
							}
						}
					};
	//***********************************************************************************
	// 액티비티 생성

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// requestWindowFeature comes before setContentView, because a window feature has to be
		// requested before any content is set.
		super.onCreate(savedInstanceState);

		// custom title bar
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.chatroom_edit);

		// Installs the custom title layout; the status, title and logo views looked up below come
		// from it.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.top_bar );

		// application object
		m_app = (IVTAPP) getApplication();
		m_context = ChatRoomEditActivity.this;
		m_dialog = new IVTDialog(ChatRoomEditActivity.this, m_handler);

		// ui
		TextView top_status = (TextView)findViewById(R.id.text_status);
		TextView top_title = (TextView)findViewById(R.id.text_title);
		TextView top_logo = (TextView)findViewById(R.id.text_logo);

		top_status.setText(m_context.getResources().getString(R.string.chats));
		top_logo.setText(m_context.getResources().getString(R.string.app_name));

		Intent intent = getIntent();

		// parameter
		m_target_userid = intent.getExtras().getString("target_userid");

		// chat list row select
		ChatListRow	target_row = m_app.get_t_chatlist().select_userid(m_target_userid);

		// Everything below needs a non-null, non-empty target id. Otherwise the screen shows a
		// toast and finishes at once.
		if ( m_target_userid != null && !m_target_userid.equals("") )
		{
			m_adapter = new MessageListAdapter();
			// The title is the name from the chat list row for the same user id.
			m_target_name = target_row.f_name;

			top_title.setText(m_target_name);

			((Button)findViewById(R.id.btn_delete)).setOnClickListener(this);
			((Button)findViewById(R.id.btn_leave)).setOnClickListener(this);
			((Button)findViewById(R.id.btn_block)).setOnClickListener(this);

			// message list
			m_listview = (ListView)	findViewById(R.id.lv_chatroomlist);

			// Keeps the list scrolled to the newest row whenever the data changes.
			m_listview.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			m_listview.setAdapter(m_adapter);
			m_listview.setCacheColorHint(Color.TRANSPARENT);
			m_listview.setSelector(R.drawable.list_selector);
			m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> contactlist, View v, int position, long resid)
					{
					}
				});
			m_listview.setOnScrollListener(new AbsListView.OnScrollListener()
				{
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState)
					{
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
					{
						// count is the number of rows that do not fit on screen. With 20 rows and
						// 8 visible, count is 12, and firstVisibleItem 12 means the last row is
						// showing, so auto-scroll is switched back on. The zero check ignores an
						// empty list.
						int count = totalItemCount - visibleItemCount;

						if ( firstVisibleItem >= count && totalItemCount != 0 )
						{
							m_listview.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
						}
					}
				});

			// The countdown starts only when a valid target exists.
			check_timer();
		}
		else
		{
			// error... -------------------------------
			Toast.makeText(ChatRoomEditActivity.this, m_context.getResources().getString(R.string.dialog_alarm), Toast.LENGTH_SHORT).show();

			// finish
			finish();			
		}
	}

	//***********************************************************************************
	// resume
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	//***********************************************************************************
	// pause
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	//***********************************************************************************
	// restart
	@Override
	public void onRestart()
	{
		super.onRestart();
	}

	//***********************************************************************************
	// stop
	@Override
	public void onStop()
	{
		super.onStop();
	}

	//***********************************************************************************
	// destroy

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// stop the countdown thread
		m_stop = true;
	}

	///////////////////////////////////////////////////////////////////////////
	// check timer: counts down read messages and expires them

	public void check_timer()
	{
		if ( m_thread_timer == null )
		{
			m_thread_timer = new Thread()
			{
				public void run()
				{
					while (m_stop == false)
					{
						// Re-reads the list size on every iteration, since the list is shared and
						// can be replaced by a reload.
						for ( int i = 0; i < m_app.get_t_messagelist().get_list().size(); i++ )
						{
							MessageListRow row = m_app.get_t_messagelist().get_list().get(i);

							// Only messages with a read time count down; unread ones are left
							// untouched.
							if ( row.f_readtime != null && !row.f_readtime.equals("") )
							{
								// f_time holds the lifetime as a string and is compared with the
								// seconds elapsed since f_readtime. "0" marks a message with no
								// countdown left. Example: f_time "30" read 12 seconds ago gives
								// f_last_sec 18. Read 31 seconds ago, the row is expired.
								if ( row.f_time != null && !row.f_time.equals("0") )
								{
									// time expired?
									if ( IVTUtil.check_after_sec(IVTUtil.get_mills_seconds(row.f_readtime)) > IVTUtil.str_to_long(row.f_time) )
									{
										// On expiry the row's data is cleared and f_time set to
										// "0", so later passes skip it and expired_mid runs once
										// for it.
										row.f_last_sec = 0;
										row.f_data = "";
										row.f_time = "0";

										// message expired
										m_app.get_t_messagelist().expired_mid(row.f_mid);
									}
									else
									{
										// Seconds remaining, shown by getView as the "seconds
										// left" status.
										row.f_last_sec = IVTUtil.str_to_long(row.f_time) - IVTUtil.check_after_sec(IVTUtil.get_mills_seconds(row.f_readtime));
									}
								}
								else
								{
									if ( row.f_time != null && !row.f_time.equals("0") )
									{
										// message expired
										m_app.get_t_messagelist().expired_mid(row.f_mid);
									}
								}
							}
						}

						// wait a second
						IVTUtil.Sleep(1000);

						// The thread does not touch views itself; message 3 makes the UI thread
						// redraw the countdown values.
						m_handler.sendEmptyMessage(3);
					}
				}
			};
			m_thread_timer.start();
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// IAdapter
	//
	///////////////////////////////////////////////////////////////////////////

	//***********************************************************************************
	// Message List Adapter

	public class MessageListAdapter extends BaseAdapter
	{
		// constructor
		public MessageListAdapter()
		{
		}

		// standard override
		public int getCount()
		{
			// The adapter holds no data of its own. Every call reads the shared list, so message 1
			// or 3 is enough to refresh it.
			return m_app.get_t_messagelist().get_list().size();
		}

		// standard override
		public MessageListRow getItem(int position)
		{
			return m_app.get_t_messagelist().get_list().get(position);
		}

		// standard override
		public long getItemId(int position)
		{
			return position;
		}

		// draw list row
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Stays null when the row is null.
			View view = null;

			MessageListRow row = getItem(position);
			if ( row != null )
			{
				LayoutInflater inflater = getLayoutInflater();

				// sent by me ...
				if ( row.f_from.equals(m_app.get_userid()) )
				{
					view = inflater.inflate(R.layout.chatroom_edit_row, null);
					ViewHolder holder = new ViewHolder();
					holder.txt_time = (TextView)view.findViewById(R.id.txt_time);
					holder.txt_content = (TextView)view.findViewById(R.id.txt_content);
					holder.txt_status = (TextView)view.findViewById(R.id.txt_status);
					holder.checkbox = (CheckBox)view.findViewById(R.id.chk_delete);
					// The tag carries the row, so the click listener flips that row's own
					// f_is_checked. The checked state lives on the row and survives the redraw
					// that happens about every second.
					holder.checkbox.setTag(row);
					holder.row = row;

					// An unread row shows the "unread" status. A read row shows the remaining
					// seconds, or "timeout" once f_last_sec is 0.
					if ( row.f_readtime == null || row.f_readtime.equals("") )
					{
						holder.txt_time.setText(IVTUtil.get_chatlist_date(row.f_regdate));

						if ( row.f_type.equals("TEXT") )
						{
							holder.txt_content.setText("");
						}
						else
						if ( row.f_type.equals("IMAGE") )
						{
							holder.txt_content.setText("");
						}
						else
						if ( row.f_type.equals("AUDIO") )
						{
							holder.txt_content.setText("");
						}
						else
						if ( row.f_type.equals("VCARD") )
						{
							holder.txt_content.setText("");
						}

						holder.txt_status.setText(m_context.getResources().getString(R.string.txt_unread));
					}
					else
					{
						holder.txt_time.setText(IVTUtil.get_chatlist_date(row.f_regdate));

						if ( row.f_type.equals("TEXT") )
						{
							holder.txt_content.setText("");
						}
						else
						if ( row.f_type.equals("IMAGE") )
						{
							holder.txt_content.setText("");
						}
						else
						if ( row.f_type.equals("AUDIO") )
						{
							holder.txt_content.setText("");
						}
						else
						if ( row.f_type.equals("VCARD") )
						{
							holder.txt_content.setText("");
						}

						if ( row.f_last_sec == 0 )
						{
							holder.txt_status.setText(m_context.getResources().getString(R.string.txt_timeout));
						}
						else
						{
							// For example, f_last_sec 18 is shown as "18 " followed by the
							// seconds-left text.
							holder.txt_status.setText(row.f_last_sec + " " + m_context.getResources().getString(R.string.txt_secondleft));
						}
					}

					holder.checkbox.setChecked(row.f_is_checked);
					holder.checkbox.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								MessageListRow	row = (MessageListRow)v.getTag();
								if ( row != null ) row.f_is_checked = !row.f_is_checked;
							}
						});
					view.setTag(holder);
				}
				else
				{
					view = inflater.inflate(R.layout.chatroom_edit_row, null);
					ViewHolder holder = new ViewHolder();
					holder.txt_time = (TextView)view.findViewById(R.id.txt_time);
					holder.txt_content = (TextView)view.findViewById(R.id.txt_content);
					holder.txt_status = (TextView)view.findViewById(R.id.txt_status);
					holder.checkbox = (CheckBox)view.findViewById(R.id.chk_delete);
					holder.checkbox.setTag(row);
					holder.row = row;

					// The row layout, tagging and status rules here follow the same steps as the
					// branch for the current user's messages.
					if ( row.f_readtime == null || row.f_readtime.equals("") )
					{
						holder.txt_time.setText(IVTUtil.get_chatlist_date(row.f_regdate));

						if ( row.f_type.equals("TEXT") )
						{
							holder.txt_content.setText("");
						}
						else
						if ( row.f_type.equals("IMAGE") )
						{
							holder.txt_content.setText("");
						}
						else
						if ( row.f_type.equals("AUDIO") )
						{
							holder.txt_content.setText("");
						}
						else
						if ( row.f_type.equals("VCARD") )
						{
							holder.txt_content.setText("");
						}

						holder.txt_status.setText(m_context.getResources().getString(R.string.txt_unread));
					}
					else
					{
						holder.txt_time.setText(IVTUtil.get_chatlist_date(row.f_regdate));

						if ( row.f_type.equals("TEXT") )
						{
							holder.txt_content.setText("");
						}
						else
						if ( row.f_type.equals("IMAGE") )
						{
							holder.txt_content.setText("");
						}
						else
						if ( row.f_type.equals("AUDIO") )
						{
							holder.txt_content.setText("");
						}
						else
						if ( row.f_type.equals("VCARD") )
						{
							holder.txt_content.setText("");
						}

						if ( row.f_last_sec == 0 )
						{
							holder.txt_status.setText(m_context.getResources().getString(R.string.txt_timeout));
						}
						else
						{
							holder.txt_status.setText(row.f_last_sec + " " + m_context.getResources().getString(R.string.txt_secondleft));
						}
					}

					holder.checkbox.setChecked(row.f_is_checked);
					holder.checkbox.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								MessageListRow	row = (MessageListRow)v.getTag();
								if ( row != null ) row.f_is_checked = !row.f_is_checked;
							}
						});
					view.setTag(holder);
				}
			}

			return view;
		}

		// view holder
		public class ViewHolder
		{
			/**
			 * Fields of the row's views plus the row they show, stored on the view as its tag.
			 */
			ImageView	img_photo;	// image
			CheckBox		checkbox;
			TextView		txt_time;
			TextView		txt_content;
			TextView		txt_status;
			MessageListRow	row;
		}

		// layout
		RelativeLayout		left_layout = null;
		RelativeLayout		right_layout = null;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Btn action

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// message cancel
			case	R.id.btn_delete:
			{
				// Joins the mids of the checked rows with commas. Checked rows with mids m1 and m2
				// give "m1,m2".
				String check_list = "";

				for ( int i = 0; i < m_app.get_t_messagelist().get_list().size(); i++ )
				{
					// An exception on one row is swallowed and the loop goes on with the next row.
					try
					{
						MessageListRow row = m_app.get_t_messagelist().get_list().get(i);

						if ( row.f_is_checked == true )
						{
							if ( check_list.equals("") )
							{
								check_list = row.f_mid;
							}
							else check_list = check_list + "," + row.f_mid;
						}
					}

					catch ( Exception e )
					{

					}
				}

				// cancel check
				if ( check_list == null || check_list.equals("") )
				{
					// With nothing checked, only a toast is shown and no server call is made.
					Toast.makeText(m_context, m_context.getResources().getString(R.string.check_message), Toast.LENGTH_SHORT).show();
				}
				else
				{
					cancel_message(check_list);
				}
			}
			break;

			// chat leave
			case	R.id.btn_leave:
			{
				leave_chat();
			}
			break;

			// block!
			case	R.id.btn_block:
			{
				block_userid();
			}
			break;

			default:
				break;
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Leave chat

	public void leave_chat()
	{
		// The Runnable is passed to HttpUtil.make_thread, and UI refreshes go through m_handler.
		HttpUtil.make_thread(new Runnable()
			{
				public void run()
				{
					try
					{
						m_dialog.show_spin_dialog(m_context.getResources().getString(R.string.btn_delete));

						// Only an exact "OK" counts as success. A null result throws, and the
						// catch then dismisses the spinner and reloads the list.
						if ( m_app.get_chat_util().leave_chat(m_target_userid).equals("OK") )
						{
							// refresh..
							m_handler.sendEmptyMessage(1);

							m_dialog.dismiss();

							// The leave_chat "Y" extra is returned with RESULT_OK, so the caller
							// can tell the chat was left.
							Intent intent = getIntent();

							// parameter
							intent.putExtra("leave_chat", "Y");

							// set result
							setResult(RESULT_OK, intent);

							// finish
							finish();
						}
						else
						{
							// On any other result, a failure alert is shown and the screen stays
							// open.
							m_dialog.alert(m_context.getResources().getString(R.string.dialog_fail));
						}
					}
					catch ( Exception e )
					{
						IVTAPP.LOGD(TAG, "MESSAGE CANCEL ERROR : " + e);

						m_dialog.dismiss();
						m_handler.sendEmptyMessage(1);
					}
				}
			});
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Cancel message

	public void cancel_message(final String mid)
	{
		HttpUtil.make_thread(new Runnable()
			{
				public void run()
				{
					try
					{
						m_dialog.show_spin_dialog(m_context.getResources().getString(R.string.btn_delete));

						// A null or empty result gives the alarm alert. "OK" reloads the list
						// through message 1 and dismisses the spinner. Anything else is logged and
						// gives the failure alert.
						String result = m_app.get_chat_util().cancel_message(m_target_userid, mid);

						if ( result == null || result.equals("") )
						{
							m_dialog.alert(m_context.getResources().getString(R.string.dialog_alarm));
						}
						else
						if ( result.equals("OK") )
						{
							// refresh..
							m_handler.sendEmptyMessage(1);

							m_dialog.dismiss();
						}
						else
						{
							IVTAPP.LOGD(TAG, "cancel fail : " + result);

							m_dialog.alert(m_context.getResources().getString(R.string.dialog_fail));
						}
					}
					catch ( Exception e )
					{
						IVTAPP.LOGD(TAG, "MESSAGE CANCEL ERROR : " + e);

						m_dialog.dismiss();
						m_handler.sendEmptyMessage(1);
					}
				}
			});
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// block user ....

	public void block_userid()
	{
		HttpUtil.make_thread(new Runnable()
			{
				public void run()
				{
					try
					{
						m_dialog.show_spin_dialog(m_context.getResources().getString(R.string.btn_blcok));

						// A successful block is followed by leaving the chat. The leave result is
						// not checked, and the outcome is reported through alert_with_finish.
						if ( m_app.get_chat_util().block_register(m_target_userid).equals("OK") )
						{
							// leave chat room
							m_app.get_chat_util().leave_chat(m_target_userid);

							// message
							m_dialog.alert_with_finish(m_context.getResources().getString(R.string.block_register));
						}
						else
						{
							m_dialog.alert(m_context.getResources().getString(R.string.block_fail));
						}
					}
					catch ( Exception e )
					{
						IVTAPP.LOGD(TAG, "block register error : " + e);

						// On an exception, the spinner is dismissed and the list reloaded.
						m_dialog.dismiss();
						m_handler.sendEmptyMessage(1);
					}
				}
			});
	}}
