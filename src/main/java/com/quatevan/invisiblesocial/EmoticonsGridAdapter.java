/*
 * Feeds a grid with one page of emoticons. Each cell loads its image from the app assets at the
 * asset path plus the emoticon name, and a tap sends that name to the listener.
 */
package com.quatevan.invisiblesocial;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.ArrayList;

// 이모티콘 한 페이지
public class EmoticonsGridAdapter extends BaseAdapter
{
	private static final String TAG = "EmoticonsGridAdapter";

	public interface KeyClickListener
	{
		public void keyClickedIndex(String index);
	}

	private Context m_context;
	private ArrayList<String> m_emoticons;
	private int m_page;
	private KeyClickListener m_listener;
	private String m_AssetPath;

	public EmoticonsGridAdapter(Context context, ArrayList<String> emoticons, int pageNumber, KeyClickListener listener, String assetpath)
	{
		m_context = context;
		m_emoticons = emoticons;
		m_page = pageNumber;
		m_listener = listener;
		m_AssetPath = assetpath;
	}

	public int getCount()
	{
		return m_emoticons.size();
	}

	public String getItem(int position)
	{
		return m_emoticons.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View v, ViewGroup parent)
	{
		// Recycled cells are reused; only new ones are inflated.
		if (v == null) v = LayoutInflater.from(m_context).inflate(R.layout.emoticons_item, null);

		final String name = getItem(position);
		ImageView image = (ImageView) v.findViewById(R.id.item);
		try
		{
			// The path is joined by plain concatenation, so it needs its own trailing separator;
			// e.g. "emoticons/" plus "smile.png" opens emoticons/smile.png.
			InputStream in = m_context.getAssets().open(m_AssetPath + name);
			image.setImageBitmap(BitmapFactory.decodeStream(in));
			in.close();
		}
		catch (Exception e)
		{
			// A missing asset is only logged, and the cell keeps whatever image it showed before,
			// which on a recycled cell is the previous emoticon.
			IVTAPP.LOGD(TAG, "emoticon " + name + " : " + e);
		}
		// The listener is set again on every bind, so a recycled cell reports its current name and
		// not the one it showed before.
		image.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_listener.keyClickedIndex(name);
			}
		});
		return v;
	}
}
