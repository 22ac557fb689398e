/*
 * Shows the help layout under the custom top bar, filling the bar with fixed English labels rather
 * than string resources.
 */
package com.quatevan.invisiblesocial;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

public class SetHelpActivity extends Activity{
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.sethelp);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.top_bar);
		TextView top_status=(TextView)findViewById(R.id.text_status);
		TextView top_title=(TextView)findViewById(R.id.text_title);
		TextView top_logo=(TextView)findViewById(R.id.text_logo);
		top_status.setText("Help");
		// The title slot is blanked, matching the other settings screens that share top_bar.
		top_title.setText("");
		top_logo.setText("INVISIBLE TEXT");
	}
}
