/*
 * Binds chat-list rows to row views, then fills in each row's current name, photo and status from
 * the server. getView first draws from the ChatListRow: the name is struck through unless the
 * status is "OK", plus the unread count and the last-message time with a sent or received arrow.
 * It then calls friend_get_info, which posts user_getinfo on a worker thread and downloads the
 * photo if there is one. The results go to m_handler together with the ViewHolder. The holder's
 * f_userid, set on each bind, lets the handler drop results for a row recycled for another user.
 * The worker also writes the returned name into the chat, pairing, pairable and block tables.
 */
package com.quatevan.invisiblesocial;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChatListAdapter extends ArrayAdapter<ChatListRow>
{
	private static final String TAG = "ChatListAdapter";
	
	/**
	 * The same list given to super; getView reads rows straight from it.
	 */
	private ArrayList<ChatListRow> m_list;
	private IVTAPP m_app = null;
	private Context m_context = null;
	private int m_resid;
	private LayoutInflater m_inflater;
	
	private class ViewHolder
	{
		TextView	chat_name;
		ImageView	chat_photo;
		TextView	chat_seen_time;
		ImageView	chat_arrow_up;
		ImageView	chat_arrow_down;
		TextView	chat_count;
		TextView	chat_userstatus;		
		String		f_userid;
	}
	
	public ChatListAdapter(Context context, int textViewResourceId, ArrayList<ChatListRow> objects)
	{
		super(context, textViewResourceId, objects);
		m_context = context;
		m_resid = textViewResourceId;
		m_app = (IVTAPP)context.getApplicationContext();
		m_list = objects;

		// The context must be an Activity, or this cast throws.
		m_inflater = (LayoutInflater)((Activity)context).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent)
	{		
		ViewHolder holder = null;

		if(v == null)
		{
			v = m_inflater.inflate(m_resid, null);
			holder = new ViewHolder();

			holder.chat_name = (TextView)v.findViewById(R.id.txt_name);
			holder.chat_seen_time = (TextView)v.findViewById(R.id.txt_time);
			holder.chat_count = (TextView)v.findViewById(R.id.msg_cnt);
			holder.chat_photo = (ImageView)v.findViewById(R.id.img_photo);
			holder.chat_arrow_up = (ImageView)v.findViewById(R.id.img_arrow_up);
			holder.chat_arrow_down = (ImageView)v.findViewById(R.id.img_arrow_down);
			holder.chat_userstatus = (TextView)v.findViewById(R.id.txt_status);
			v.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)v.getTag();
		}

		ChatListRow row = m_list.get(position);

		Bitmap bm = m_app.get_user_profile_image(row.f_userid);
				
		if(row != null)
		{
			// The strike-through flag is cleared or set on every bind, because recycled views keep
			// their paint flags. Any status other than "OK", even "", is struck through.
			if(row.f_status.equals("OK"))
			{
				holder.chat_name.setText(row.f_name);
				holder.chat_name.setPaintFlags(holder.chat_name.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
			}
			else
			{
				holder.chat_name.setText(row.f_name);
				holder.chat_name.setPaintFlags(holder.chat_name.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}

			// With no unread messages and no complete last-message data, time, count and arrows
			// are all hidden. Defaults are "" rather than null, so a fresh row with count 0 goes
			// to the else branch.
			if(row.f_count == 0 && (row.f_last_message_time == null || row.f_last_message_mode == null))
			{
				holder.chat_seen_time.setText("");
				holder.chat_count.setVisibility(View.INVISIBLE);
				holder.chat_arrow_up.setVisibility(View.GONE);
				holder.chat_arrow_down.setVisibility(View.GONE);
			}
			else
			{
				if(row.f_count > 0)
				{
					holder.chat_count.setText(""+row.f_count);
					holder.chat_count.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.chat_count.setVisibility(View.INVISIBLE);
				}

				// If the mode is neither "RECV" nor "SEND", including the "" default, neither the
				// text nor the arrows are changed.
				if(row.f_last_message_time != null && row.f_last_message_mode != null)
				{
					if(row.f_last_message_mode.equals("RECV"))
					{
						holder.chat_seen_time.setText(IVTUtil.get_chatlist_date(row.f_last_message_time) + " - received");
						holder.chat_arrow_down.setVisibility(View.VISIBLE);
						holder.chat_arrow_up.setVisibility(View.GONE);
					}
					else if(row.f_last_message_mode.equals("SEND"))
					{
						holder.chat_seen_time.setText(IVTUtil.get_chatlist_date(row.f_last_message_time) + " - sent");
						holder.chat_arrow_up.setVisibility(View.VISIBLE);
						holder.chat_arrow_down.setVisibility(View.GONE);
					}
				}
				else
				{
					holder.chat_seen_time.setText("");
					holder.chat_arrow_up.setVisibility(View.GONE);
					holder.chat_arrow_down.setVisibility(View.GONE);
				}
			}
			
			holder.chat_photo.setImageBitmap(bm);

			// Stamped before the request starts, so the handler can match the reply to this
			// binding.
			holder.f_userid = row.f_userid;
			// Every bind starts a new background request for this user.
			friend_get_info(row.f_userid, holder);
		}
		
		return v;
	}
	
	/**
	 * Created when the activity builds the adapter on the main thread, so handleMessage runs
	 * there. The array is laid out as holder, status, custom, name, bitmap, user id, the order
	 * friend_get_info fills it.
	 */
	private Handler m_handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Object [] values = (Object[])msg.obj;
			ViewHolder holder = (ViewHolder)values[0];
			String f_status = (String)values[1];
			String f_custom = (String)values[2];
			String f_name = (String)values[3];
			Bitmap bm = (Bitmap)values[4];
			String f_userid = (String)values[5];
		
			Log.v(TAG, "Holder:"+holder.chat_name.getText().toString()+" | status:" + f_status+", custom:"+f_custom);
			// the row was reused for another user meanwhile
			if(!f_userid.equals(holder.f_userid)) return;
			holder.chat_name.setText(f_name);
			
			if(bm != null)
			{
				holder.chat_photo.setImageBitmap(bm);
			}
			else
			{
				holder.chat_photo.setImageResource(R.drawable.pairingtab);
			}
			
			// An empty status or the text "null" shows as "Online"; anything else is shown as it
			// is.
			if(f_status.equals("") || f_status.equals("null"))
			{
				holder.chat_userstatus.setText("Online");
			}
			else
			{
				holder.chat_userstatus.setText(f_status);
			}
		}
	};
	
	public void friend_get_info(final String userid, final ViewHolder tmpHolder)
	{
		HttpUtil.make_thread(new Runnable()
		{
			public void run()
			{
				try
				{
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("userid", userid);

					HttpUtil http = new HttpUtil(m_context);
					String body = http.http_post("http://cmd.chatservice.example/APP/user_getinfo.php", param);
					JSONObject json = new JSONObject(body);
					// getString throws on a missing key. The outer catch then only logs, so the
					// row keeps what getView drew.
					String result = json.getString("result");

					if(result.equals("OK"))
					{
						JSONObject result_list = json.getJSONObject("user");

						String f_userid = result_list.getString("f_userid");
						String f_name = result_list.getString("f_name");
						String f_status = result_list.getString("f_status");
						String f_custom = result_list.getString("f_custom");
						String f_idphoto_url = result_list.getString("f_idphoto_url");

						Log.v(TAG, "userid="+f_name+"("+f_userid+") l custom="+f_custom+" | status="+f_status);
						// ID Photo
						Bitmap bm = null;

						try
						{
							// Fetched only when the URL is neither empty nor "null". A failed
							// download leaves bm null, and the handler then shows the pairingtab
							// image.
							if(!f_idphoto_url.equals("null") && !f_idphoto_url.equals(""))
							{
								URL url = new URL(f_idphoto_url);
								URLConnection conn = url.openConnection();
								conn.connect();
								InputStream is = conn.getInputStream();
								BufferedInputStream bis = new BufferedInputStream(is);
								bm = BitmapFactory.decodeStream(bis);
								bis.close();
								is.close();
							}							
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						
						Object[] returnvalue = new Object[6];
						returnvalue[0] = tmpHolder;
						returnvalue[1] = f_status;
						returnvalue[2] = f_custom;
						returnvalue[3] = f_name;
						returnvalue[4] = bm;
						returnvalue[5] = f_userid;
						
						// The handler does not check the code 1; it casts msg.obj directly.
						Message msg = m_handler.obtainMessage(1, returnvalue);
						m_handler.sendMessage(msg);
						
						// Runs after the message is queued, so later reloads of any of the four
						// tables show the server's name.
						m_app.get_t_chatlist().update_username(f_userid, f_name);
						m_app.get_t_paring().update_username(f_userid, f_name);
						m_app.get_t_paringable().update_username(f_userid, f_name);
						m_app.get_t_block().update_username(f_userid, f_name);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					IVTAPP.LOGD("Pairing ERROR", "INFO : " + e.toString());
				}
			}
		});
	}
}
