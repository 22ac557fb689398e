/*
 * Splits a flat list of emoticon identifiers into pages of 18 and shows each page as a grid inside
 * a ViewPager. The pager asks getCount how many pages exist. instantiateItem then inflates a grid
 * layout for one page and hands that page's slice of the list to a new EmoticonsGridAdapter, along
 * with the shared click listener and asset path. It attaches the layout to the pager, and
 * destroyItem detaches it again. The inflated view is itself the page key, so isViewFromObject
 * compares by identity.
 */
package com.quatevan.invisiblesocial;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import java.util.ArrayList;

// 이모티콘 슬라이드
public class EmoticonsPagerAdapter	extends PagerAdapter
{
	// Class variables
	private static final int NO_OF_EMOTICONS_PER_PAGE = 18;
	
	private ArrayList<String> m_emoticons;
	private FragmentActivity m_activity;	
	private EmoticonsGridAdapter.KeyClickListener m_listener;
	private String m_AssetPath;
	
	public EmoticonsPagerAdapter(FragmentActivity activity, ArrayList<String> emoticons, EmoticonsGridAdapter.KeyClickListener listener, String assetpath)
	{
		m_emoticons = emoticons;
		m_activity = activity;
		m_listener = listener;
		m_AssetPath = assetpath;
	}
	
	@Override
    public int getCount()
	{
        // Rounds up so a partial last page still counts: 40 emoticons give ceil(40 / 18.0) = 3
        // pages, and an empty list gives 0 pages.
        return ((int) Math.ceil(m_emoticons.size() / (double) NO_OF_EMOTICONS_PER_PAGE));
    }

    @Override
    public Object instantiateItem(View collection, int position)
	{
        LayoutInflater inflater = m_activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.emoticons_grid, null);

        // Page 2 starts at index 36. The loop stops at index 54 or at the end of the list, so the
        // last page may hold fewer than 18 items.
        int initialPosition = (position * NO_OF_EMOTICONS_PER_PAGE);

        ArrayList<String> emoticons_inapage = new ArrayList<String>();
        for (int i=initialPosition; i<initialPosition+NO_OF_EMOTICONS_PER_PAGE && i < m_emoticons.size(); i++) {
            emoticons_inapage.add(m_emoticons.get(i));
        }

        GridView grid = (GridView) layout.findViewById(R.id.emoticons_grid);
        EmoticonsGridAdapter adapter = new EmoticonsGridAdapter(m_activity.getApplicationContext(), emoticons_inapage, position, m_listener, m_AssetPath);
        grid.setAdapter(adapter);

        ((ViewPager)collection).addView(layout);

        return layout;
    }
	

    @Override
    public void destroyItem(View collection, int position, Object view)
	{
        ((ViewPager) collection).removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
	{
        return view == object;
    }
}
