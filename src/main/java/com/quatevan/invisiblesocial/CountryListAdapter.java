/*
 * Shows CountryListRow items in a spinner. The closed spinner uses the constructor's layout, with
 * the full name in white in android.R.id.text1. Dropdown rows inflate spinner_layout with the full
 * name and the country code. Both views are reused through convertView.
 */
package com.quatevan.invisiblesocial;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CountryListAdapter extends ArrayAdapter<CountryListRow> {
	int m_nResourceId = 0;
	private LayoutInflater m_inflater;
    
	public CountryListAdapter(Context context, int textViewResourceId, ArrayList<CountryListRow> items) {
        super(context, textViewResourceId, items);
        m_nResourceId = textViewResourceId;
        // The context must be an Activity; any other Context fails this cast.
        m_inflater = (LayoutInflater)((Activity)context).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        CountryListRow item = getItem(position);

        if (v == null) {
            LayoutInflater vi = m_inflater;
            // Inflated without a parent; padding is applied only to fresh views, and recycled ones
            // keep theirs.
            v = vi.inflate(m_nResourceId, null);
			v.setPadding(5,10,0,10);
		} 
        
        if (item != null) {
            TextView tt = (TextView) v.findViewById(android.R.id.text1);
            
            if (tt != null) {
    			String strColor = "#ffffff";
    			
            	tt.setText(item.FullName);
            	tt.setTextColor(Color.parseColor(strColor));
            }
        }

        return v;
    }

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View dropDownView = convertView;
		CountryListRow item = getItem(position);
		
        if (dropDownView == null) {
        	dropDownView = m_inflater.inflate(R.layout.spinner_layout, parent, false);
        }
        
        if (item != null) {
        	TextView country_name = (TextView) dropDownView.findViewById(R.id.country_name);
        	TextView country_code = (TextView) dropDownView.findViewById(R.id.country_code);
        	
        	// The name is set only when both views are found, while the code is set outside this
        	// check.
        	if (country_name != null && country_code != null) {            	
            	country_name.setText(item.FullName);
        	}
        	
        	country_code.setText(item.CountryCode);
        }
        
        return dropDownView;
	}
}
