/*
 * Shows a full-screen four-digit keypad that gates the app behind the PIN held by the IVTAPP
 * application object. Digit presses append to m_userEntered and mark one box per digit. On the
 * fourth digit the entry is compared with m_userPin, and a match finishes the activity. A mismatch
 * sets m_keyPadLockedFlag and starts LockKeyPadOperation, which waits about two seconds off the UI
 * thread, then clears the entry and unlocks. Every input listener checks that flag first, and back
 * is swallowed, leaving a correct PIN or the exit button as the on-screen ways out.
 */
package com.quatevan.invisiblesocial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class PinEntryActivity extends Activity {

    /**
     * Expected PIN, read from the application only when the lock setting is "YES"; for any setting
     * other than "YES" or "NO" it stays null, and since equals(null) is false no entry can match.
     */
    private String m_userPin =  null;
    private IVTAPP m_app = null;
	private Context m_context = null;
		
	private String m_userEntered;
	/**
	 * Number of digits per entry and also the size of m_pinBoxArray, so the handlers' index
	 * arithmetic relies on the two agreeing.
	 */
	private final int PIN_LENGTH = 4;
    
    /**
     * Set after a wrong four-digit entry and cleared only in LockKeyPadOperation.onPostExecute;
     * while it is true the digit and delete handlers return at once.
     */
    private boolean    m_keyPadLockedFlag =    false;
    
    TextView m_pinBox0 = null;
    TextView m_pinBox1 = null;
    TextView m_pinBox2 = null;
    TextView m_pinBox3 = null;
    TextView []m_pinBoxArray = null;
    TextView m_statusView = null;
 
    Button m_button0 = null;
    Button m_button1 = null;
    Button m_button2 = null;
    Button m_button3 = null;
    Button m_button4 = null;
    Button m_button5 = null;
    Button m_button6 = null;
    Button m_button7 = null;
    Button m_button8 = null;
    Button m_button9 = null;
    Button m_button10 = null;
    Button m_buttonExit = null;
    Button m_buttonDelete = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        m_app = ((IVTAPP)getApplication());
        m_context = this;
        m_userEntered = "";
        
		// Window features must be requested before setContentView, otherwise the call throws,
		// which is why these come first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.pin_code);
        
        // With the lock turned off the activity closes straight away, before any listeners are
        // wired up.
        if ( m_app.get_passenabled().equals("NO")) {
            finish();
            return;
        }
        if ( m_app.get_passenabled().equals("YES") ) m_userPin = m_app.get_use_pincode().toString();
        
        m_buttonExit = (Button) findViewById(R.id.buttonExit);
        m_buttonExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rather than returning to the caller, exit sends the user to the home screen and
				// then finishes this activity.
				Intent i = new Intent();
				i.setAction(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_HOME);
				m_context.startActivity(i);
                finish();
			}
		});
        
        m_buttonDelete = (Button) findViewById(R.id.buttonDeleteBack);
        m_buttonDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( m_keyPadLockedFlag ) return;
				// Removing the last digit makes the new length equal to the index of the box that
				// showed it: "123" becomes "12" and box 2 is cleared. An empty entry is left as
				// is.
				if ( m_userEntered.length() > 0 ) {
					m_userEntered = m_userEntered.substring(0, m_userEntered.length() - 1);
					m_pinBoxArray[m_userEntered.length()].setText("");
				}
			}
		});
        
        m_pinBox0 =     ((TextView) findViewById(R.id.pinBox0));
        m_pinBox1 =     ((TextView) findViewById(R.id.pinBox1));
        m_pinBox2 =     ((TextView) findViewById(R.id.pinBox2));
        m_pinBox3 =     ((TextView) findViewById(R.id.pinBox3));
        
        // Boxes are held in digit order, so the n-th entered digit is shown in m_pinBoxArray[n-1].
        m_pinBoxArray = new TextView[PIN_LENGTH];
        m_pinBoxArray[0] = m_pinBox0;
        m_pinBoxArray[1] = m_pinBox1;
        m_pinBoxArray[2] = m_pinBox2;
        m_pinBoxArray[3] = m_pinBox3;
        
        m_statusView =  (TextView) findViewById(R.id.statusMessage);

        // One handler serves all ten digit buttons; the digit comes from the pressed button's
        // label text, not from its id.
        View.OnClickListener pinButtonHandler = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( m_keyPadLockedFlag ) return;
				Button pressedButton = (Button) v;
                if (m_userEntered.length() < PIN_LENGTH) {
                    m_userEntered = m_userEntered + pressedButton.getText();
                    // The box gets a fixed mask character instead of the typed digit, so the PIN
                    // itself is never drawn on screen.
                    m_pinBoxArray[m_userEntered.length()-1].setText("8");
                    // The comparison runs only on the fourth digit; shorter entries are never
                    // checked.
                    if (m_userEntered.length() == PIN_LENGTH) {
                        if (m_userEntered.equals(m_userPin)) {
                            m_statusView.setTextColor(Color.GREEN);
                            m_statusView.setText(m_context.getString(R.string.pin_correct));
                            finish();
                        } else {
                        	m_statusView.setTextColor(Color.RED);
                        	m_statusView.setText(m_context.getString(R.string.pin_wrong));
                            m_keyPadLockedFlag = true;
                            // The empty-string argument is ignored by doInBackground; the task
                            // only delays the reset without blocking the UI thread.
                            new LockKeyPadOperation().execute("");
                        }
                    }
                } else {
                    // Reached only when four digits are already held and the keypad is not locked:
                    // the old entry and status are wiped, and this press becomes the first digit
                    // of a new entry.
                    m_pinBoxArray[0].setText("");
                    m_pinBoxArray[1].setText("");
                    m_pinBoxArray[2].setText("");
                    m_pinBoxArray[3].setText("");
                    m_userEntered = "";
                    m_statusView.setText("");
                    m_userEntered = m_userEntered + pressedButton.getText();
                    m_pinBoxArray[m_userEntered.length()-1].setText("8");
                }
			}
		};
        
        m_button0 =    (Button) findViewById(R.id.button0);
        m_button0.setOnClickListener(pinButtonHandler);
        m_button1 =    (Button) findViewById(R.id.button1);
        m_button1.setOnClickListener(pinButtonHandler);
        m_button2 =    (Button) findViewById(R.id.button2);
        m_button2.setOnClickListener(pinButtonHandler);
        m_button3 =    (Button) findViewById(R.id.button3);
        m_button3.setOnClickListener(pinButtonHandler);
        m_button4 =    (Button) findViewById(R.id.button4);
        m_button4.setOnClickListener(pinButtonHandler);
        m_button5 =    (Button) findViewById(R.id.button5);
        m_button5.setOnClickListener(pinButtonHandler);
        m_button6 =    (Button) findViewById(R.id.button6);
        m_button6.setOnClickListener(pinButtonHandler);
        m_button7 =    (Button) findViewById(R.id.button7);
        m_button7.setOnClickListener(pinButtonHandler);
        m_button8 =    (Button) findViewById(R.id.button8);
        m_button8.setOnClickListener(pinButtonHandler);
        m_button9 =    (Button) findViewById(R.id.button9);
        m_button9.setOnClickListener(pinButtonHandler);

        m_buttonDelete = (Button) findViewById(R.id.buttonDeleteBack);
    }

    /**
     * Back is consumed, so the back key cannot dismiss the PIN screen.
     */
    @Override
    public void onBackPressed() {
        // Do nothing
    }

    /**
     * Returns true without adding items, so the menu has no content.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Wrong-PIN cool-down. doInBackground sleeps off the UI thread, and onPostExecute, which
     * AsyncTask runs on the UI thread, resets the views and unlocks the keypad.
     */
    private class LockKeyPadOperation extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // Two one-second sleeps give roughly a two-second lockout; an interrupt only cuts one
            // sleep short, and the loop carries on.
            for (int i = 0; i < 2; i++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // The boxes and m_userEntered are cleared before the flag drops, so the first press
            // after unlocking starts a fresh entry.
            m_statusView.setText("");
            m_pinBoxArray[0].setText("");
            m_pinBoxArray[1].setText("");
            m_pinBoxArray[2].setText("");
            m_pinBoxArray[3].setText("");
            m_userEntered = "";
            m_keyPadLockedFlag = false;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

    }
}
