package com.quatevan.invisiblesocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;

import org.json.JSONObject;
import org.junit.Test;

// The start: the app launched as a new user would, each screen printed with its visible text.
// Also the run of a new user from the splash to the main tabs against the chat-server stand-in.
public class AppStart extends AppDriver {

	@Test
	public void new_user_from_splash_to_main_tabs() throws Exception {
		Activity splash = open(MainActivity.class);
		System.out.println(screen(splash));

		Activity terms = follow(10000);
		System.out.println(screen(terms));
		assertTrue(terms instanceof TermActivity);
		assertTrue(screen(terms).contains("Messages sent with Invisible Social destroy themselves"));

		((CheckBox) terms.findViewById(R.id.chk_term_use)).setChecked(true);
		((CheckBox) terms.findViewById(R.id.chk_term_privacy)).setChecked(true);
		click(terms, R.id.btn_agree);
		Activity register = follow(2000);
		System.out.println(screen(register));

		// the first two characters of the new number are left out of what is typed into the field
		String number = new_phone().substring(2);
		type(register, R.id.edt_inputcode, number);
		click(register, R.id.btn_code_request);
		Activity code = follow(2000);
		assertTrue(code instanceof RegisterDoneActivity);
		System.out.println(screen(code));

		// the SMS the user receives
		final String phone = app().get_temp_phone_number();
		// the code is looked up under the number the app kept, so this still works if it differs
		// from what was typed
		assertTrue(wait_for(() -> sms(phone) != null, 5000));
		idle(500);
		type(code, R.id.edt_code, sms(phone));
		click(code, R.id.btn_enter);
		Activity info = follow(5000);
		assertTrue(info instanceof InfoActivity);
		System.out.println(screen(info));

		type(info, R.id.edt_name, "Alice");
		type(info, R.id.edt_email, "alice@example.com");
		click(info, R.id.btn_enter);
		Activity tabs = follow(10000);
		System.out.println(screen(tabs));
		assertTrue(tabs instanceof ChatMainActivity);

		// the server record is found by the id the app holds after registration, not by name
		JSONObject user = dump().getJSONObject("users").getJSONObject(app().get_userid());
		assertEquals("Alice", user.getString("name"));
		assertEquals(phone, user.getString("phonenumber"));
	}

	/**
	 * null while the dump has no sms map, no entry for this number, or cannot be read, so a wait
	 * keeps polling
	 */
	static String sms(String phone) {
		try {
			return dump().getJSONObject("sms").optString(phone, null);
		} catch (Exception e) {
			return null;
		}
	}
}
