package com.quatevan.invisiblesocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

// The screen lock: switching it on, the PIN, a shake and the PIN entry.
public class LockTest extends AppDriver {

	private SensorManager sensors;

	@Before
	public void accelerometer() {
		sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		// Robolectric has no accelerometer by default; it is added before each test so a shake
		// listener has one
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	// the phone swung one way, then the other
	private void shake() throws InterruptedException {
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// 30 and then -30 on every axis, 150 ms apart, a swing one way and back
		for (float g : new float[] { 30f, -30f }) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { g, g, g }).setTimestamp(1).build());
			Thread.sleep(150);
		}
	}

	private static void press(Activity pin, String digits) {
		for (char d : digits.toCharArray()) {
			// keypad buttons are found by the names "button0" to "button9", so the layout ids must
			// keep that pattern
			pin.findViewById(pin.getResources().getIdentifier("button" + d, "id", pin.getPackageName())).performClick();
		}
	}

	@Test
	public void new_user_is_not_locked() throws Exception {
		assertEquals("NO", app().get_passenabled());
		open(SetNameActivity.class);
		shake();
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void lock_on_with_a_four_digit_pin() {
		SetLockActivity lock = open(SetLockActivity.class);
		((CheckBox) lock.findViewById(R.id.chk_lock)).setChecked(true);
		// ticking the box turns the lock on at once, before any PIN is set
		assertEquals("YES", app().get_passenabled());
		click(lock, R.id.btn_lock_on);
		Activity change = follow(1000);
		assertTrue(change instanceof SetPinChangeActivity);

		type(change, R.id.edt_setpasscode, "1234");
		type(change, R.id.edt_confirmpasscode, "1235");
		click(change, R.id.btn_enter);
		// a mismatched confirmation shows an alert and leaves the dialog open
		assertEquals("PINs do not match.", alert());
		type(change, R.id.edt_confirmpasscode, "1234");
		click(change, R.id.btn_enter);
		assertTrue(change.isFinishing());
		assertEquals("1234", app().get_use_pincode());

		((CheckBox) lock.findViewById(R.id.chk_lock)).setChecked(false);
		assertEquals("NO", app().get_passenabled());
		// unticking also clears the stored PIN to an empty string
		assertEquals("", app().get_use_pincode());
	}

	@Test
	public void shake_opens_the_pin_entry_which_locks_on_a_wrong_pin_and_closes_on_the_right_one() throws Exception {
		app().set_passenabled("YES");
		app().set_use_pincode("2468");
		open(SetNameActivity.class);
		shake();
		final Activity pin = follow(1000);
		assertTrue(pin instanceof PinEntryActivity);

		press(pin, "1111");
		assertEquals("Wrong PIN", ((TextView) pin.findViewById(R.id.statusMessage)).getText().toString());
		// the keypad is locked for a moment: a digit changes nothing
		press(pin, "2");
		assertEquals("Wrong PIN", ((TextView) pin.findViewById(R.id.statusMessage)).getText().toString());
		// the status line clearing is the sign the keypad accepts digits again
		assertTrue(wait_for(() -> ((TextView) pin.findViewById(R.id.statusMessage)).getText().length() == 0, 5000));

		press(pin, "2468");
		assertTrue(pin.isFinishing());
	}
}
