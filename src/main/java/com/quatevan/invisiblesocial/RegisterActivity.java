/*
 * Collects a country and phone number for sign-up and passes the combined number to the next
 * screen. A country list is read from the countrycodes.json asset into m_alCountry, which backs
 * the spinner through CountryListAdapter, and the entry matching the device locale's country is
 * preselected. Choosing a country shows its CountryCode in m_country. On the request button,
 * form_check validates the number, strips a national dialling prefix with clear_ndd, prepends the
 * normalized country code, stores the results on the IVTAPP object and starts
 * RegisterDoneActivity.
 */
package com.quatevan.invisiblesocial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnClickListener  {
	private static final String TAG = "RegisterActivity";
    private IVTAPP m_app = null;
	private Context m_context = null;

	private Spinner m_spinner		= null;
	private TextView m_country		= null;
	private EditText m_phone_number	= null;
	private CountryListAdapter m_adapter	= null;

	/**
	 * Backing list shared by the adapter, the spinner listener and form_check; it is filled once
	 * by make_country_list after the adapter is attached, so spinner positions match indexes here.
	 */
	private ArrayList<CountryListRow> m_alCountry = new ArrayList<CountryListRow>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.register);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.top_bar);

	    m_app = ((IVTAPP)getApplication());
	    m_context = this;

		TextView top_status = (TextView) findViewById(R.id.text_status);
		TextView top_title = (TextView) findViewById(R.id.text_title);
		TextView top_logo = (TextView) findViewById(R.id.text_logo);

		// The adapter is created over the still-empty list; make_country_list later adds the rows
		// and calls notifyDataSetChanged so the spinner shows them.
		m_adapter = new CountryListAdapter(m_context, android.R.layout.simple_spinner_item, m_alCountry);
		m_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		m_country = (TextView) findViewById(R.id.txt_code);
		m_phone_number = (EditText) findViewById(R.id.edt_inputcode);
		top_status.setText(m_context.getResources().getString(R.string.btn_signup));
		top_title.setText("");
		top_logo.setText(m_context.getResources().getString(R.string.app_name));

		m_spinner = (Spinner) findViewById(R.id.country_code);
		m_spinner.setAdapter(m_adapter);
		m_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes m_alCountry directly, which works because the adapter was
				// built on this same list.
				CountryListRow row = m_alCountry.get(position);
				if ( row != null ) {
					m_country.setText(row.CountryCode);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		make_country_list();

		// preselect the country matching the device locale
		Locale clsLocale = m_context.getResources().getConfiguration().locale;
		// Each row's Key is compared with the locale's country code. The loop does not break, so
		// if several rows share a key the last one is selected. Selecting fires onItemSelected,
		// which fills the code label.
		for( int i = 0 ; i < m_alCountry.size() ; i++ ) {
			CountryListRow row = m_alCountry.get(i);
			if ( row.Key.equals(clsLocale.getCountry()) ) {
				m_spinner.setSelection(i);
			}
		}

		Button btn = (Button) findViewById(R.id.btn_code_request);
		btn.setOnClickListener(this);
	}

	@Override
	public  void onClick(View view) {
		switch( view.getId() ) {
		case R.id.btn_code_request : form_check();
			break;
		}
	}

	private void form_check()
	{
		String phone_number = "";

		// A number needs at least six characters; empty or shorter input only shows an alert and
		// the user stays on this screen.
		if (TextUtils.isEmpty(m_phone_number.getText().toString())) {
			show_dialog(m_context.getResources().getString(R.string.enter_phonenum));
		}
		else if (m_phone_number.getText().length() < 6) {
			show_dialog(m_context.getResources().getString(R.string.enter_wrong_phone));
		}
		else {
			// If no country is selected, for example because the list failed to load, nothing
			// happens and no message is shown.
			CountryListRow row = (CountryListRow) m_spinner.getSelectedItem();
			if ( row != null ) {

				phone_number = m_phone_number.getText().toString();

				// With NDD ["0"] and input "0123456", clear_ndd returns "123456", and the stored
				// number is NormalizedCountryCode followed by "123456".
				String clear_phone_number = clear_ndd(row.NDD, phone_number);
				String total_phone_number = row.NormalizedCountryCode + clear_phone_number;
				// RegisterDoneActivity reads the number from these temporary values, so they are
				// set before it is started.
				m_app.set_temp_country_key(row.Key);
				m_app.set_temp_country_code(row.NormalizedCountryCode);
				m_app.set_temp_phone_number(total_phone_number);

				Intent intent = new Intent(m_context, RegisterDoneActivity.class);
				startActivity(intent);
				finish();
		    }
		}
	}


	/**
	 * Expects a top-level object whose "list" array holds entries with a "key" string and a "dict"
	 * object. CountryCode, FullName and NormalizedCountryCode are required: a missing one throws,
	 * and the outer catch logs it. That ends the load with the rows read so far and skips
	 * notifyDataSetChanged. IDD and NDD are optional, each in its own try, so an absent array
	 * leaves that row's list untouched.
	 */
	public void make_country_list() {
		AssetManager assetManager = getResources().getAssets();
	    try {
	    	BufferedReader reader = new BufferedReader(new InputStreamReader(assetManager.open("countrycodes.json")));
    		StringBuffer buffer = new StringBuffer();
    		String line;
    		// readLine drops line breaks, which the JSON parser does not need.
    		while ((line = reader.readLine()) != null) {
    			buffer.append(line);
    		}
    		reader.close();

    		String data = buffer.toString();
    		JSONObject main = new JSONObject(data);
    		JSONArray list = main.getJSONArray("list");
    		for ( int i = 0 ; i < list.length() ; i++ ) {
    			JSONObject info = list.getJSONObject(i);
    			if ( info == null ) continue;
    			String key = info.getString("key");
    			JSONObject dict = info.getJSONObject("dict");
    			if ( !TextUtils.isEmpty(key) && dict != null ) {

    				CountryListRow row = new CountryListRow();
    				row.Key = key;
    				row.CountryCode = dict.getString("CountryCode");
    				row.FullName = dict.getString("FullName");
    				row.NormalizedCountryCode = dict.getString("NormalizedCountryCode");

    				try {
	    				JSONArray idd = dict.getJSONArray("IDD");
	    				if ( idd != null && idd.length() > 0 ) {
	    					for( int j = 0 ; j < idd.length() ; j++ ) row.IDD.add(idd.get(j).toString());
	    				}
    				} catch (Exception e) {

    				}
    				try {
	    				JSONArray ndd = dict.getJSONArray("NDD");
	    				if ( ndd != null && ndd.length() > 0 ) {
	    					for( int j = 0 ; j < ndd.length() ; j++ ) row.NDD.add(ndd.get(j).toString());
	    				}
    				} catch (Exception e) {

    				}

    				m_alCountry.add(row);
    			}
    		}
    		m_adapter.notifyDataSetChanged();

	    } catch (Exception e) {
		    IVTAPP.LOGD(TAG, "Country code make error : " + e);
	    }
	}

	// strips the first matching national dialling prefix from the number
	public String clear_ndd(ArrayList<String> ndd_list, String phone_number) {
		int len = phone_number.length();
		for ( int i = 0 ; i < ndd_list.size() ; i++ ) {
			// Only prefixes strictly shorter than the number are tried, so the result is never
			// empty. List order decides which prefix wins, and a number with no matching prefix is
			// returned unchanged.
			if ( ndd_list.get(i).length() < len ) {
				String str = phone_number.substring(0,ndd_list.get(i).length());
				if ( ndd_list.get(i).equals(str) ) {
					return phone_number.substring(ndd_list.get(i).length());
				}
			}
		}
		return phone_number;
	}

	/**
	 * Plain alert whose OK button only closes the dialog.
	 */
	private void show_dialog(String strMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
            builder.setTitle(m_context.getResources().getString(R.string.dialog_alarm));
            builder.setMessage(strMessage);
            builder.setPositiveButton(m_context.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    return;
                }
            });
            builder.show();
    }
}
