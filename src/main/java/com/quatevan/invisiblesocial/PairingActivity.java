/*
 * Shows the paired friends held by the pairing table, filtered by the search box, and opens a chat
 * room on tap. The adapter reads the table's list directly, so load_list only reselects into the
 * table and notifies the adapter. The list reloads on every search edit, and on resume only when
 * IVTAPP.isPairingFirstLoad is set. Back asks for confirmation before the screen closes.
 */
package com.quatevan.invisiblesocial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quatevan.utilities.cCommonUtil;

// pairing tab: paired friends, searched by name; a tap opens the chat room
public class PairingActivity extends Activity
{
	private static final String TAG = "PairingActivity";

	private Context m_context = null;
	private IVTAPP m_app = null;
	private EditText m_search = null;
	private PairingListAdapter m_adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pairing);

		m_app = (IVTAPP)getApplication();
		m_context = this;

		m_adapter = new PairingListAdapter();
		ListView listview = (ListView)findViewById(R.id.lv_pairing);
		listview.setAdapter(m_adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				PairingListRow row = m_adapter.getItem(position);
				// Pairings with status "ERROR" can't be chatted with: they only show a notice, and
				// no chat row is made.
				if(row.f_status.equals("ERROR"))
				{
					Toast.makeText(m_context, getResources().getString(R.string.txt_unavailable), Toast.LENGTH_LONG).show();
					return;
				}
				// Puts this partner into the chat list before the room opens; the room learns its
				// partner from the target_userid extra.
				m_app.get_t_chatlist().insert(row.f_userid, row.f_phonenumber, row.f_name, row.f_idphoto_url, 0);
				Intent intent = new Intent(m_context, ChatRoomActivity.class);
				intent.putExtra("target_userid", row.f_userid);
				startActivity(intent);
			}
		});

		// Must be set before load_list first runs, because load_list reads the search text.
		m_search = (EditText)findViewById(R.id.edt_search);
		m_search.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
				// Every edit reloads, so each typed character runs a new select on the table.
				load_list();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		load_list();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Reloads only when another part of the app flagged a pairing change; the flag is cleared
		// first so a later resume with no change skips the reload.
		if(m_app.isPairingFirstLoad)
		{
			m_app.isPairingFirstLoad = false;
			load_list();
		}
	}

	private void load_list()
	{
		// The text is trimmed, so leading or trailing spaces don't change the match. The adapter
		// has no copy of its own and reads get_list() on each call, so the notify redraws from
		// whatever the table now holds.
		m_app.get_t_paring().select_all(m_search.getText().toString().trim());
		m_adapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed()
	{
		AlertDialog.Builder alert = cCommonUtil.showAlertMessageBox(m_context,
									getResources().getString(R.string.msg_logout),
									getResources().getString(R.string.msg_logout_confirmation));
		// The positive slot carries the "no" label and just closes the dialog; the negative slot
		// carries OK and finishes this screen.
		alert.setPositiveButton(getResources().getString(R.string.dialog_no), null);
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
	 * Reads straight from the pairing table on every call, so the count and the rows follow the
	 * table's current list.
	 */
	private class PairingListAdapter extends BaseAdapter
	{
		public int getCount()
		{
			return m_app.get_t_paring().get_list().size();
		}

		public PairingListRow getItem(int position)
		{
			return m_app.get_t_paring().get_list().get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View v, ViewGroup parent)
		{
			if(v == null) v = LayoutInflater.from(m_context).inflate(R.layout.pairing_row, null);
			PairingListRow row = getItem(position);

			TextView name = (TextView)v.findViewById(R.id.txt_name);
			// Strike-through is set or cleared on every bind because a recycled row keeps the
			// paint flags of the row it showed before.
			name.setText(row.f_name);
			// a pairing whose user is gone is struck through
			if(row.f_status.equals("ERROR"))
				name.setPaintFlags(name.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			else
				name.setPaintFlags(name.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

			ImageView photo = (ImageView)v.findViewById(R.id.img_photo);
			// Reads and decodes the cached file on each bind; null falls back to the tab icon.
			Bitmap bm = m_app.get_user_profile_image(row.f_userid);
			if(bm != null)
				photo.setImageBitmap(bm);
			else
				photo.setImageResource(R.drawable.pairingtab);
			return v;
		}
	}
}
