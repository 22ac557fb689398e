package com.quatevan.invisiblesocial;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat screen with one peer. Rows come from the app's shared message list. Two background loops, a
 * 3 s server poll and a 1 s countdown, post to m_handler so the list is redrawn on the main
 * thread.
 */
public class ChatRoomActivity extends FragmentActivity
	implements View.OnClickListener, EmoticonsGridAdapter.KeyClickListener
{
	// tag
	private String		TAG = "ChatRoomActivity";

	private static final String	EMOTICON_PATH = "emoticons/";
	/**
	 * Sent as "time" with every message and stored as f_time. check_timer compares it with the
	 * seconds elapsed since f_readtime, so "10" blanks a read message 10 s after it was read.
	 */
	private static final String	MESSAGE_TIME = "10";	// seconds a message lives after it is read
	private static final int	REQ_IMAGE = 1;
	private static final int	REQ_EDIT = 2;

	// application context
	private Context		m_context = null;
	private IVTAPP		m_app = null;
	private IVTDialog	m_dialog = null;
	private ListView	m_listview = null;
	private EditText	m_message = null;
	private ViewPager	m_emoticons = null;
	private MessageListAdapter		m_adapter;
	private String		m_target_userid = "";

	/**
	 * Volatile because both loops read it off the main thread. It is set only in onDestroy, and
	 * each loop ends at its next check.
	 */
	private volatile boolean		m_stop = false;
	private Thread		m_thread_timer	= null;

	private Html.ImageGetter	m_image_getter = new Html.ImageGetter()
		{
			public Drawable getDrawable(String source)
			{
				return emoticon(source);
			}
		};

	/**
	 * what 1 reloads this peer's rows before redrawing and follows inserts or updates. what 3 only
	 * redraws, for rows the timer changed in place. UPLOAD_STATUS carries upload progress in arg1.
	 */
	private Handler	m_handler = new Handler()
					{
						public void handleMessage(Message msg)
						{
							if ( msg.what == 1 )
							{
								m_app.get_t_messagelist().select_all(m_target_userid);
								m_adapter.notifyDataSetChanged();
							}
							else
							if ( msg.what == 3 )
							{
								m_adapter.notifyDataSetChanged();
							}
							else
							if ( msg.what == HttpClient.UPLOAD_STATUS )
							{
								m_dialog.set_now_progress(msg.arg1);
							}
						}
					};

	//***********************************************************************************
	// 액티비티 생성

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// custom title bar
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.chatroom);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.top_bar );

		// application object
		m_app = (IVTAPP) getApplication();
		m_context = ChatRoomActivity.this;
		m_dialog = new IVTDialog(ChatRoomActivity.this, m_handler);

		// The starting intent must carry "target_userid"; without extras getExtras() is null and
		// this throws.
		m_target_userid = getIntent().getExtras().getString("target_userid");
		ChatListRow	target_row = m_app.get_t_chatlist().select_userid(m_target_userid);

		((TextView)findViewById(R.id.text_status)).setText(m_context.getResources().getString(R.string.chats));
		((TextView)findViewById(R.id.text_logo)).setText(m_context.getResources().getString(R.string.app_name));
		((TextView)findViewById(R.id.text_title)).setText(target_row != null ? target_row.f_name : "");

		findViewById(R.id.btn_send).setOnClickListener(this);
		findViewById(R.id.btn_emoticon).setOnClickListener(this);
		findViewById(R.id.btn_image).setOnClickListener(this);
		findViewById(R.id.btn_edit).setOnClickListener(this);
		m_message = (EditText)findViewById(R.id.edt_message);

		// emoticons
		ArrayList<String> emoticons = new ArrayList<String>();
		try
		{
			// AssetManager.list takes the folder without its trailing slash, while open() below
			// needs the slash to join a file name. On failure the pager gets an empty list.
			for ( String name : getAssets().list(EMOTICON_PATH.substring(0, EMOTICON_PATH.length() - 1)) ) emoticons.add(name);
		}
		catch ( Exception e )
		{
			IVTAPP.LOGD(TAG, "emoticons : " + e);
		}
		m_emoticons = (ViewPager)findViewById(R.id.vp_emoticons);
		m_emoticons.setAdapter(new EmoticonsPagerAdapter(this, emoticons, this, EMOTICON_PATH));

		// message list
		m_adapter = new MessageListAdapter();
		m_listview = (ListView)findViewById(R.id.lv_chatroom);
		m_listview.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		m_listview.setAdapter(m_adapter);
		m_listview.setBackgroundDrawable(background());
		m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id)
				{
					open_message(m_adapter.getItem(position));
				}
			});

		// Opening the room loads this peer's rows and resets its unread count to 0.
		m_app.get_t_messagelist().select_all(m_target_userid);
		m_app.get_t_chatlist().update_new_message_count(m_target_userid, 0);

		check_timer();
		receive_message();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// This peer counts as the open chat only while the screen is in front; onPause resets it
		// to "".
		m_app.set_now_chat_userid(m_target_userid);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		m_app.set_now_chat_userid("");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops both loops, each after its current pass, which is at most 3 s for the poll.
		m_stop = true;
	}

	//***********************************************************************************
	// chat background (SetBackgroundActivity), else the default
	private Drawable background()
	{
		// A stored content URI string. Empty means none is set, and any failure to open or decode
		// falls back to R.drawable.bg.
		String uri = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE).getString("background", "");
		try
		{
			if ( !uri.equals("") )
			{
				InputStream in = getContentResolver().openInputStream(Uri.parse(uri));
				Drawable d = new BitmapDrawable(getResources(), BitmapFactory.decodeStream(in));
				in.close();
				return d;
			}
		}
		catch ( Exception e )
		{
			IVTAPP.LOGD(TAG, "background : " + e);
		}
		return getResources().getDrawable(R.drawable.bg);
	}

	private Drawable emoticon(String name)
	{
		try
		{
			InputStream in = getAssets().open(EMOTICON_PATH + name);
			Drawable d = new BitmapDrawable(getResources(), BitmapFactory.decodeStream(in));
			in.close();
			// A new BitmapDrawable has empty bounds, so an ImageSpan would draw nothing. 40x40 is
			// the fixed emoticon size. The method returns null when the asset can't be opened.
			d.setBounds(0, 0, 40, 40);
			return d;
		}
		catch ( Exception e )
		{
			return null;
		}
	}

	@Override
	public void keyClickedIndex(String index)
	{
		// The inserted text is the img tag itself, so the sent string carries the tag and getView
		// rebuilds the picture through m_image_getter. The span only shows the picture while
		// typing.
		SpannableString s = new SpannableString("<img src='" + index + "'/>");
		Drawable d = emoticon(index);
		if ( d != null ) s.setSpan(new ImageSpan(d), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// getSelectionStart is -1 without a cursor; clamping inserts at the start.
		m_message.getText().insert(Math.max(m_message.getSelectionStart(), 0), s);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case	R.id.btn_send:
			{
				String text = m_message.getText().toString();
				// Whitespace-only input is ignored and left in the field. Otherwise the field is
				// cleared first, and the copy in text is sent.
				if ( !text.trim().equals("") )
				{
					m_message.setText("");
					send_message("TEXT", text, null);
				}
			}
			break;

			case	R.id.btn_emoticon:
			{
				m_emoticons.setVisibility(m_emoticons.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
			break;

			case	R.id.btn_image:
			{
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				startActivityForResult(intent, REQ_IMAGE);
			}
			break;

			case	R.id.btn_edit:
			{
				Intent intent = new Intent(m_context, ChatRoomEditActivity.class);
				intent.putExtra("target_userid", m_target_userid);
				startActivityForResult(intent, REQ_EDIT);
			}
			break;

			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if ( requestCode == REQ_EDIT )
		{
			// Anything but an explicit "leave_chat" of "Y" reloads the list.
			if ( resultCode == RESULT_OK && data != null && "Y".equals(data.getStringExtra("leave_chat")) ) finish();
			else m_handler.sendEmptyMessage(1);
		}
		else
		if ( requestCode == REQ_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null )
		{
			Uri uri = data.getData();
			// The URI path is the fallback when the MediaStore DATA column can't be read.
			String path = uri.getPath();
			try
			{
				Cursor c = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
				if ( c != null )
				{
					if ( c.moveToFirst() ) path = c.getString(0);
					c.close();
				}
			}
			catch ( Exception e )
			{
				IVTAPP.LOGD(TAG, "image path : " + e);
			}

			// A resized copy in the base folder is uploaded. A null result is reported as an
			// invalid file.
			File file = IVTUtil.make_upload_image_resize(path, new File(m_app.get_base_folder()));
			if ( file == null ) m_dialog.alert(m_context.getResources().getString(R.string.dialog_file_invalid));
			else send_message("IMAGE", file.getAbsolutePath(), file);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// send: TEXT as data, other types as the multipart part "file"
	public void send_message(final String type, final String data, final File file)
	{
		HttpUtil.make_thread(new Runnable()
			{
				public void run()
				{
					try
					{
						Map<String, Object> param = new HashMap<String, Object>();
						param.put("to", m_target_userid);
						param.put("type", type);
						param.put("time", MESSAGE_TIME);

						String body;
						if ( file == null )
						{
							param.put("data", data);
							body = new HttpUtil(m_context).http_post("http://cmd.chat.example/APP/msg_send.php", param);
						}
						else
						{
							param.put("file", file);
							m_dialog.show_progress_dialog(m_context.getResources().getString(R.string.dialog_loading));
							body = new HttpUtil(m_context).http_post_file("http://cmd.chat.example/APP/msg_send.php", param, m_handler);
							// Reached only when the post returns; an exception goes straight to
							// the catch.
							file.delete();
						}

						JSONObject json = new JSONObject(body);
						if ( json.getString("result").equals("OK") )
						{
							// Saved with the server's mid and regdate. The empty readtime keeps
							// the row unread until read_messages brings the peer's read time.
							insert_message(json.getString("mid"), m_target_userid, m_app.get_userid(), type, data, MESSAGE_TIME, json.getString("regdate"), "");
							m_app.get_t_chatlist().update_last_message_info(m_target_userid, true);
							m_dialog.dismiss();
							// Posted, because this runs on the worker thread.
							m_handler.sendEmptyMessage(1);
						}
						else
						{
							IVTAPP.LOGD(TAG, "send fail : " + body);
							m_dialog.alert(m_context.getResources().getString(R.string.dialog_fail));
						}
					}
					catch ( Exception e )
					{
						IVTAPP.LOGD(TAG, "send error : " + e);
						m_dialog.alert(m_context.getResources().getString(R.string.dialog_fail));
					}
				}
			});
	}

	private void insert_message(String mid, String to, String from, String type, String data, String time, String regdate, String readtime)
	{
		ContentValues val = new ContentValues();
		val.put("f_mid", mid);
		val.put("f_to", to);
		val.put("f_from", from);
		val.put("f_type", type);
		val.put("f_data", data);
		val.put("f_time", time);
		val.put("f_regdate", IVTUtil.trans_readtime(regdate));
		val.put("f_status", "OK");
		// An empty readtime is stored as "", which getView and check_timer treat as unread.
		val.put("f_readtime", readtime.equals("") ? "" : IVTUtil.trans_readtime(readtime));
		m_app.get_db().insert("t_message", null, val);
	}

	///////////////////////////////////////////////////////////////////////////
	// receive: the peer's new messages and the read time of mine, every few seconds
	public void receive_message()
	{
		HttpUtil.make_thread(new Runnable()
			{
				public void run()
				{
					// Any failure inside read_messages is logged there and counts as no change, so
					// the loop keeps polling.
					while ( m_stop == false )
					{
						if ( read_messages() ) m_handler.sendEmptyMessage(1);
						IVTUtil.Sleep(3000);
					}
				}
			});
	}

	private boolean read_messages()
	{
		boolean changed = false;
		try
		{
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("from", m_target_userid);
			String body = new HttpUtil(m_context).http_post("http://cmd.chat.example/APP/msg_read.php", param);
			JSONObject json = new JSONObject(body);
			if ( !json.getString("result").equals("OK") ) return false;

			JSONArray list = json.getJSONArray("messages");
			boolean received = false;
			for ( int i = 0; i < list.length(); i++ )
			{
				JSONObject m = list.getJSONObject(i);
				String mid = m.getString("mid");
				String readtime = m.optString("readtime", "");
				// Of unknown mids, only the peer's are inserted. For a known mid the first read
				// time is stored once and never overwritten, so the countdown runs from the first
				// read.
				if ( !m_app.get_t_messagelist().exists_mid(mid) )
				{
					if ( m.getString("from").equals(m_target_userid) )
					{
						insert_message(mid, m.getString("to"), m.getString("from"), m.getString("type"), m.getString("data"), m.getString("time"), m.getString("regdate"), readtime);
						received = true;
						changed = true;
					}
				}
				else
				if ( !readtime.equals("") )
				{
					String local = m_app.get_t_messagelist().select_readtime(mid);
					if ( local == null || local.equals("") )
					{
						ContentValues val = new ContentValues();
						val.put("f_readtime", IVTUtil.trans_readtime(readtime));
						m_app.get_db().update("t_message", val, "f_mid=?", new String[] { mid });
						changed = true;
					}
				}
			}

			// Messages that arrive while the room is open count as read at once.
			if ( received )
			{
				m_app.get_t_chatlist().update_new_message_count(m_target_userid, 0);
				m_app.get_t_chatlist().update_last_message_info(m_target_userid, false);
			}
		}
		catch ( Exception e )
		{
			IVTAPP.LOGD(TAG, "msg_read error : " + e);
		}
		return changed;
	}

	///////////////////////////////////////////////////////////////////////////
	// the peer's media: open the viewer or load it
	private void open_message(final MessageListRow row)
	{
		// Only the peer's messages that still hold data open; mine and blanked rows do nothing.
		if ( row == null || row.f_from.equals(m_app.get_userid()) || row.f_data == null || row.f_data.equals("") ) return;

		if ( row.f_type.equals("IMAGE") || row.f_type.equals("MOVIE") )
		{
			Intent intent = new Intent(m_context, row.f_type.equals("IMAGE") ? ChatRoomImageViewActivity.class : ChatRoomMovieViewActivity.class);
			intent.putExtra("data", row.f_data);
			intent.putExtra("mid", row.f_mid);
			startActivity(intent);
		}
		else
		if ( row.f_type.equals("AUDIO") || row.f_type.equals("VCARD") )
		{
			HttpUtil.make_thread(new Runnable()
				{
					public void run()
					{
						String path = "";
						if ( row.f_type.equals("AUDIO") )
						{
							path = new HttpAudioLoader(m_context, m_handler).load(row.f_data);
							try
							{
								// An empty path means nothing was loaded. The row then is not
								// expired and can be opened again.
								if ( !path.equals("") )
								{
									MediaPlayer player = new MediaPlayer();
									player.setDataSource(path);
									player.prepare();
									player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
										{
											public void onCompletion(MediaPlayer mp)
											{
												mp.release();
											}
										});
									player.start();
								}
							}
							catch ( Exception e )
							{
								IVTAPP.LOGD(TAG, "audio : " + e);
							}
						}
						else
						{
							path = new HttpVCardLoader(m_context, m_handler).load(row.f_data);
						}
						// nothing saved: the message stays to be opened again
						if ( !path.equals("") ) m_app.get_t_messagelist().expired_mid(row.f_mid);
						m_handler.sendEmptyMessage(1);
					}
				});
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// check timer: counts down read messages and expires them
	public void check_timer()
	{
		// Guards against a second ticker thread.
		if ( m_thread_timer == null )
		{
			m_thread_timer = new Thread()
			{
				public void run()
				{
					while (m_stop == false)
					{
						for ( int i = 0; i < m_app.get_t_messagelist().get_list().size(); i++ )
						{
							MessageListRow row = m_app.get_t_messagelist().get_list().get(i);

							// Only read, still-live rows count down; f_time "0" marks an expired
							// row.
							if ( row.f_readtime != null && !row.f_readtime.equals("") && row.f_time != null && !row.f_time.equals("0") )
							{
								// Example: with f_time "10" and a read 4 s ago, f_last_sec is 6;
								// at 10 s or more the row is blanked.
								long passed = IVTUtil.check_after_sec(IVTUtil.get_mills_seconds(row.f_readtime));
								if ( passed >= IVTUtil.str_to_long(row.f_time) )
								{
									row.f_last_sec = 0;
									row.f_data = "";
									row.f_time = "0";
									// Dropping the cached span keeps getView from showing the old
									// text.
									row.sp = null;
									// message expired
									m_app.get_t_messagelist().expired_mid(row.f_mid);
								}
								else
								{
									row.f_last_sec = IVTUtil.str_to_long(row.f_time) - passed;
								}
							}
						}

						// wait a second
						IVTUtil.Sleep(1000);
						// what 3 only redraws, since rows were changed in place.
						m_handler.sendEmptyMessage(3);
					}
				}
			};
			m_thread_timer.start();
		}
	}

	//***********************************************************************************
	// Message List Adapter
	public class MessageListAdapter extends BaseAdapter
	{
		public int getCount()
		{
			return m_app.get_t_messagelist().get_list().size();
		}

		public MessageListRow getItem(int position)
		{
			return m_app.get_t_messagelist().get_list().get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			MessageListRow row = getItem(position);
			View view = LayoutInflater.from(m_context).inflate(R.layout.chatroom_row, null);
			TextView time = (TextView)view.findViewById(R.id.txt_time);
			TextView content = (TextView)view.findViewById(R.id.txt_content);
			TextView status = (TextView)view.findViewById(R.id.txt_status);

			// mine on the right, the peer's on the left
			boolean mine = row.f_from.equals(m_app.get_userid());
			((LinearLayout)view).setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
			time.setText(IVTUtil.get_chatroom_date(row.f_regdate));

			// Expired or opened rows show no content.
			if ( row.f_time.equals("0") || row.f_data.equals("") )
			{
				content.setText("");
			}
			else
			if ( row.f_type.equals("TEXT") )
			{
				// sp caches the parsed text. fromHtml folds newlines into spaces, so they become
				// <br> first.
				if ( row.sp == null ) row.sp = Html.fromHtml(row.f_data.replace("\n", "<br>"), m_image_getter, null);
				content.setText(row.sp);
			}
			else
			{
				content.setText("[" + row.f_type + "]");
			}

			if ( row.f_readtime == null || row.f_readtime.equals("") )
				status.setText(m_context.getResources().getString(R.string.txt_unread));
			else
			if ( row.f_time.equals("0") || row.f_last_sec == 0 && row.f_data.equals("") )
				status.setText(m_context.getResources().getString(R.string.txt_timeout));
			else
				status.setText(row.f_last_sec + " " + m_context.getResources().getString(R.string.txt_secondleft));

			return view;
		}
	}
}
