package com.quatevan.invisiblesocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Sign-up screens: their refusals and the already-registered number.
public class RegistrationTest extends AppDriver {

	@Test
	public void terms_both_boxes_are_needed() {
		TermActivity terms = open(TermActivity.class);
		((CheckBox) terms.findViewById(R.id.chk_term_use)).setChecked(true);
		click(terms, R.id.btn_agree);
		assertEquals("Please agree to the Privacy Policy.", alert());
		assertNull(shadowOf(app()).getNextStartedActivity());

		((CheckBox) terms.findViewById(R.id.chk_term_use)).setChecked(false);
		((CheckBox) terms.findViewById(R.id.chk_term_privacy)).setChecked(true);
		click(terms, R.id.btn_agree);
		assertEquals("Please agree to the Terms of Use.", alert());
	}

	@Test
	public void phone_number_under_six_digits_is_refused_and_the_country_code_is_added() {
		RegisterActivity register = open(RegisterActivity.class);
		Spinner country = (Spinner) register.findViewById(R.id.country_code);
		assertTrue(country.getAdapter().getCount() >= 2);
		type(register, R.id.edt_inputcode, "");
		click(register, R.id.btn_code_request);
		assertEquals("Please enter your phone number.", alert());
		type(register, R.id.edt_inputcode, "12345");
		click(register, R.id.btn_code_request);
		assertEquals("Invalid phone number.", alert());

		// Korea: the trunk 0 goes, the country code 82 comes first
		for (int i = 0; i < country.getAdapter().getCount(); i++) {
			if (((CountryListRow) country.getAdapter().getItem(i)).Key.equals("KR")) country.setSelection(i);
		}
		type(register, R.id.edt_inputcode, "01099998888");
		click(register, R.id.btn_code_request);
		assertEquals("821099998888", app().get_temp_phone_number());
		assertTrue(follow(1000) instanceof RegisterDoneActivity);
	}

	@Test
	public void wrong_sms_code_is_refused() {
		app().set_temp_phone_number(new_phone());
		RegisterDoneActivity done = open(RegisterDoneActivity.class);
		idle(1000);
		type(done, R.id.edt_code, "0");
		click(done, R.id.btn_enter);
		assertEquals("Wrong verification code.", alert());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void registered_number_asks_before_going_on() throws Exception {
		final String phone = new_phone();
		call(null, "/APP/user_register.php", "f_phonenumber", phone, "f_name", "Old", "f_email", "old@example.com");
		app().set_temp_phone_number(phone);
		RegisterDoneActivity done = open(RegisterDoneActivity.class);
		assertTrue(wait_for(() -> AppStart.sms(phone) != null, 5000));
		idle(500);
		type(done, R.id.edt_code, AppStart.sms(phone));
		click(done, R.id.btn_enter);
		assertTrue(wait_for(() -> alert().equals("This number is already registered. Continue?"), 5000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(follow(1000) instanceof InfoActivity);
	}

	@Test
	public void profile_needs_a_name_and_a_valid_email() {
		InfoActivity info = open(InfoActivity.class);
		type(info, R.id.edt_name, "");
		type(info, R.id.edt_email, "a@example.com");
		click(info, R.id.btn_enter);
		assertEquals("Please enter your name.", alert());
		type(info, R.id.edt_name, "Ann");
		type(info, R.id.edt_email, "not-an-email");
		click(info, R.id.btn_enter);
		assertEquals("Invalid email address.", ShadowToast.getTextOfLatestToast());
		assertEquals("", app().get_userid());

		// the server refuses (no phone number): the spinner goes and the failure is said
		app().set_temp_phone_number("");
		type(info, R.id.edt_email, "ann@example.com");
		click(info, R.id.btn_enter);
		assertTrue(wait_for(() -> alert().equals("Request failed. Please try again."), 5000));
		idle(200);
		assertFalse(spinner_showing());
		assertEquals("", app().get_userid());
	}
}
