/*
 * Shows the blocked-user list and lets the user unblock an entry. The rows come from the app's
 * block table: onResume and message 1 on m_handler call select_all() to reload it, then notify the
 * adapter, whose getCount and getItem read get_list() on every call and keep no rows of their own.
 * A delete tap carries the row position in the button tag to block_remove. block_remove calls the
 * chat service on a worker thread and sends message 1 on every path, so the reload happens on the
 * handler's thread.
 */
package com.quatevan.invisiblesocial;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class BlockListActivity extends Activity
{
	private static final String TAG = "BlockListActivity";
	
	private Context m_context = null;
	private IVTAPP m_app = null;
	/**
	 * Made as a field, so it exists before onCreate hands it to the ListView.
	 */
	private BlockListAdapter m_adapter = new BlockListAdapter();
	private IVTDialog m_dialog = null;
	private ListView m_listview = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.blocklist);
		// The custom title must be requested before setContentView; its layout can only be set
		// after the content view exists.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.top_bar);
	
		m_app = (IVTAPP)getApplication();
		m_context = this;
		// m_handler is a field initializer, so it is already built when the dialog receives it
		// here.
		m_dialog = new IVTDialog(this, m_handler);		
		
		TextView top_status = (TextView)findViewById(R.id.text_status);
		TextView top_title = (TextView)findViewById(R.id.text_title);
		TextView top_logo = (TextView)findViewById(R.id.text_logo);
		top_status.setText(m_context.getResources().getString(R.string.btn_blocked_pairings));
		top_title.setText("");
		top_logo.setText(m_context.getResources().getString(R.string.app_name));
		
		m_listview = (ListView)findViewById(R.id.list_block);
		m_listview.setAdapter(m_adapter);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Reload the table each time the screen comes to the front, then notify so getCount sees
		// the new size.
		m_app.get_t_block().select_all();
		m_adapter.notifyDataSetChanged();
	}

	/**
	 * Built with the default constructor on the main thread, so handleMessage runs there. The
	 * worker in block_remove sends code 1 here so the adapter is refreshed on the UI thread. Any
	 * other code is ignored.
	 */
	private Handler m_handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(msg.what == 1)
			{
				m_app.get_t_block().select_all();
				m_adapter.notifyDataSetChanged();
			}
		}
	};

	private View.OnClickListener buttonClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// The tag is the Integer position that getView stored, e.g. tag 3 becomes index 3. It
			// reads the block list as it stands at tap time.
			int index = Integer.parseInt(v.getTag().toString());
			ArrayList<BlockListRow> list = m_app.get_t_block().get_list();
			BlockListRow nr = list.get(index);
			
			// Only the delete button has a case; any other view id does nothing.
			switch(v.getId())
			{
				case R.id.btn_delete:
					if(nr != null)
						block_remove(nr.f_userid);
					break;
			}
		}
	};

	public class BlockListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			ArrayList<BlockListRow> list = m_app.get_t_block().get_list();
			return list.size();
		}

		@Override
		public BlockListRow getItem(int position)
		{
			ArrayList<BlockListRow> list = m_app.get_t_block().get_list();
			return list.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}
	
		@Override
		public View getView(int position, View v, ViewGroup parent)
		{
			ViewHolder holder = null;
			
			// A recycled row keeps its ViewHolder in its tag, so findViewById runs only for newly
			// inflated rows.
			if(v == null)
			{
				v = getLayoutInflater().inflate(R.layout.block_list_row, null);
				holder = new ViewHolder();
				holder.block_name = (TextView)v.findViewById(R.id.txt_name);
				holder.photo_image = (ImageView)v.findViewById(R.id.img_photo);
				holder.btn_delete = (Button)v.findViewById(R.id.btn_delete);

				v.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)v.getTag();
			}
	
			// Button Event
			holder.btn_delete.setOnClickListener(buttonClickListener);
			// Re-tagged on every bind, because a recycled button still holds the position of the
			// row it showed before.
			holder.btn_delete.setTag(position);
			// A focusable button in a list row would take focus away from the row itself.
			holder.btn_delete.setFocusable(false);
	
			BlockListRow row = getItem(position);
			// The photo comes from the app's image lookup by user id; nothing is fetched from the
			// network here.
			Bitmap bm = m_app.get_user_profile_image(row.f_userid);		
			
			if(row != null)
			{
				holder.block_name.setText(row.f_name);
				holder.photo_image.setImageBitmap(bm);
			}
	
			return v;
		}

		public class ViewHolder
		{
			TextView block_name;
			ImageView photo_image;
			Button btn_delete;
		}
	}

	/**
	 * Unblocks target_userid off the UI thread. It shows a spinner, then on any server reply
	 * updates that user's pairing status in the contact list and alerts. An exception only logs
	 * and alerts failure.
	 */
	public void block_remove(final String target_userid)
	{
		HttpUtil.make_thread(new Runnable()
		{
			public void run()
			{
				try
				{
					m_dialog.show_spin_dialog(m_context.getResources().getString(R.string.dialog_block_remove));

					// Only the exact reply "OK" gets the success text; any other reply shows the
					// fail text but still updates the pairing status.
					if(m_app.get_chat_util().block_remove(target_userid).equals("OK"))
					{
						m_app.change_contact_list_paring_status(target_userid);						

						m_dialog.alert(m_context.getResources().getString(R.string.dialog_block_remove));
						m_handler.sendEmptyMessage(1);
					}
					else
					{
						m_app.change_contact_list_paring_status(target_userid);
						m_dialog.alert(m_context.getResources().getString(R.string.dialog_fail));
						m_handler.sendEmptyMessage(1);
					}
				}
				catch(Exception e)
				{
					IVTAPP.LOGD(TAG, "block remove error : " + e);
					m_dialog.alert(m_context.getResources().getString(R.string.dialog_fail));
					m_handler.sendEmptyMessage(1);
				}
			}
		});
	}
}
