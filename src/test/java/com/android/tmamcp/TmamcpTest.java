package com.android.tmamcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.WindowManager;

import com.quatevan.invisiblesocial.AppDriver;
import com.quatevan.invisiblesocial.ChatRoomImageViewActivity;
import com.quatevan.invisiblesocial.ChatRoomMovieViewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

// TMAMCP as the viewers use it: init, options, start, the detection modules and their messages.
public class TmamcpTest extends AppDriver {

	/**
	 * Every MESSAGE extra received on "com.android.tmamcp", in arrival order; -1 when the extra is
	 * absent.
	 */
	private final List<Integer> messages = new ArrayList<Integer>();
	private final TMAMCP protect = new TMAMCP();

	private void listen() {
		app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				messages.add(intent.getIntExtra("MESSAGE", -1));
			}
		}, new IntentFilter("com.android.tmamcp"));
	}

	/**
	 * Idles the main looper so pending broadcasts arrive; -99 means none did.
	 */
	private int last() {
		idle(200);
		return messages.isEmpty() ? -99 : messages.get(messages.size() - 1);
	}

	// the viewers' sequence
	private void start_as_the_viewers_do() {
		listen();
		assertEquals(0, protect.initProtect(app(), false));
		// Each option must be accepted with 0 before start.
		for (String option : new String[] { "EMULATOR", "ROOTING", "HDMI", "USB", "CAPTURE_KEY" }) assertEquals(0, protect.setProtect(option, true));
		assertEquals(0, protect.start());
	}

	private void set_meta(String key, String value) throws Exception {
		ApplicationInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo;
		if (info.metaData == null) info.metaData = new Bundle();
		info.metaData.putString(key, value);
	}

	@Test
	public void start_with_nothing_detected_sends_3() {
		start_as_the_viewers_do();
		assertEquals(3, last());
		protect.finalProtect();
	}

	@Test
	public void calls_out_of_order_send_not_initialised_then_not_started() {
		listen();
		protect.initProtect(app(), false);
		protect.finalProtect();
		TMAMCP fresh = new TMAMCP();
		// A fresh instance returns 100 from start before init. After init without start, a check
		// sends 1, and init with a null context returns 100.
		assertEquals(100, fresh.start());
		fresh.initProtect(app(), false);
		fresh.checkProtect();
		assertEquals(1, last());
		fresh.finalProtect();
		assertEquals(100, fresh.initProtect(null, false));

		// options set after start take effect from the next start; a check in between still answers
		fresh.initProtect(app(), false);
		fresh.start();
		fresh.setProtect("ROOTING", true);
		fresh.setProtect("EMULATOR", true);
		fresh.checkProtect();
		assertEquals(3, last());
		fresh.finalProtect();
	}

	@Test
	public void emulator_model_sends_7() {
		// The model string alone, with EMULATOR set, must give 7.
		ShadowBuild.setModel("BlueStacks Player");
		start_as_the_viewers_do();
		assertEquals(7, last());
		protect.finalProtect();
	}

	@Test
	public void hdmi_plug_sends_9_and_unplug_clears_it() {
		start_as_the_viewers_do();
		app().sendBroadcast(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", true));
		assertEquals(9, last());
		app().sendBroadcast(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", false));
		// Unplugging brings the last message back to 3, so the state is not latched.
		assertEquals(3, last());
		// the system's HDMI audio plug
		app().sendBroadcast(new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 1));
		assertEquals(9, last());
		app().sendBroadcast(new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0));
		assertEquals(3, last());
		protect.finalProtect();
	}

	@Test
	public void usb_plugged_battery_sends_4_and_unplugged_clears_it() {
		start_as_the_viewers_do();
		app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 2));
		assertEquals(4, last());
		app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 0));
		assertEquals(3, last());
		protect.finalProtect();
	}

	@Test
	public void screenshot_in_the_watched_folder_is_removed_and_sends_11() throws Exception {
		start_as_the_viewers_do();
		// Gives the watcher time to start before the file appears.
		idle(300);
		File shot = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots/shot.png");
		FileOutputStream out = new FileOutputStream(shot);
		out.write(new byte[300]);
		out.close();
		assertTrue(wait_for(() -> messages.contains(11), 8000));
		assertFalse(shot.exists());
		protect.finalProtect();
	}

	@Test
	public void pause_holds_the_check_until_resume() {
		start_as_the_viewers_do();
		app().sendBroadcast(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", true));
		assertEquals(9, last());
		// While paused, a check answers 3 despite the plugged HDMI; resume checks again and sends
		// 9.
		protect.pause();
		protect.checkProtect();
		assertEquals(3, last());
		protect.resume();
		assertEquals(9, last());
		protect.finalProtect();
	}

	@Test
	public void final_protect_stops_listening() {
		start_as_the_viewers_do();
		idle(200);
		protect.finalProtect();
		int before = messages.size();
		app().sendBroadcast(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", true));
		idle(300);
		assertEquals(before, messages.size());
		// No receiver type that start registers may stay registered.
		for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers()) {
			assertFalse(w.broadcastReceiver instanceof HdmiReceiver || w.broadcastReceiver instanceof UsbStateReceiver || w.broadcastReceiver instanceof ScreenReceiver
					|| w.broadcastReceiver instanceof MediaScanReceiver);
		}
	}

	@Test
	public void message_text_follows_the_locale() {
		protect.initProtect(app(), "KO", null, null, null, false);
		assertEquals("에뮬레이터 감지", protect.getMessage(7));
		protect.initProtect(app(), "JA", null, null, null, false);
		assertEquals("エミュレータ検知", protect.getMessage(7));
		protect.initProtect(app(), "FR", null, null, null, false);
		assertEquals("Emulator detected", protect.getMessage(7));
		// A code without text gives null; an unknown locale gets the English text.
		assertEquals(null, protect.getMessage(12));
		protect.finalProtect();
	}

	@Test
	public void airplane_mode_is_network_mode_202() {
		// 100 before init, 200 after it, 202 with airplane mode on.
		assertEquals(100, protect.isNetworkMode());
		protect.initProtect(app(), false);
		assertEquals(200, protect.isNetworkMode());
		Settings.Global.putInt(app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		assertEquals(202, protect.isNetworkMode());
		protect.finalProtect();
	}

	@Test
	public void licence_is_refused_and_start_with_the_event_log_fails() throws Exception {
		// 108 both without and with the meta-data. With WEBLOG set after the refusal, start gives
		// 109 and a check then sends 1.
		assertEquals(108, protect.initProtect(app(), "user", "ad"));
		// a key and a server that is no licence server: still refused
		set_meta("TMAM_APP_KEY", "some-key");
		set_meta("TMAM_SERVER_URL", "http://tmam.example");
		assertEquals(108, protect.initProtect(app(), "user", "ad"));
		protect.setProtect("WEBLOG", true);
		assertEquals(109, protect.start());
		listen();
		protect.checkProtect();
		assertEquals(1, last());
		protect.finalProtect();

		// the event log asked for without ids: there is nowhere to log, and nothing breaks
		protect.initProtect(app(), false);
		protect.setProtect("WEBLOG", true);
		protect.setEventLog(6, "Capture App", "com.capture", "1.0", "1", 0L);
		protect.finalProtect();
	}

	@Test
	public void remote_tool_is_reported_once_its_package_can_be_read() throws Exception {
		ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
		// The process runs, but its package is not installed yet.
		shadowOf(am).setProcesses(java.util.Collections.singletonList(new ActivityManager.RunningAppProcessInfo("com.rsupport.srn", 4242, null)));
		listen();
		protect.initProtect(app(), false);
		protect.setProtect("REMOTE_CHECK", true);
		protect.start();
		// its package can't be read at first: nothing is reported yet
		idle(1000);
		assertFalse(messages.contains(10));
		PackageInfo info = new PackageInfo();
		info.packageName = "com.rsupport.srn";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		shadowOf(app().getPackageManager()).installPackage(info);
		assertTrue(wait_for(() -> messages.contains(10), 8000));
		protect.finalProtect();
	}

	@Test
	public void event_log_reaches_the_server() throws Exception {
		set_meta("TMAM_APP_KEY", "some-key");
		set_meta("TMAM_SERVER_URL", "http://tmam.example");
		// The uploader reads the appkey from the manifest meta-data; the server dump must show
		// type "6" with that key.
		EventUploader uploader = new EventUploader();
		uploader.setContext(app());
		uploader.addEvent(6, "Capture App", "com.capture", "1.0", "1", 0L);
		assertTrue(wait_for(() -> events().length() > 0, 5000));
		uploader.clear();
		assertEquals("6", events().getJSONObject(0).getString("type"));
		assertEquals("some-key", events().getJSONObject(0).getString("appkey"));
	}

	@Test
	public void viewers_protect_the_window_and_finish_on_8() {
		Intent intent = new Intent().putExtra("data", "http://cmd.chat.example/MESSAGE/0/none.png").putExtra("mid", "0");
		for (Class<? extends Activity> viewer : new Class[] { ChatRoomImageViewActivity.class, ChatRoomMovieViewActivity.class }) {
			Activity a = open(viewer, new Intent(intent).setClass(app(), viewer));
			// Each viewer must set FLAG_SECURE and finish on message 8.
			assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
			assertFalse(a.isFinishing());
			app().sendBroadcast(new Intent("com.android.tmamcp").putExtra("MESSAGE", 8));
			idle(200);
			assertTrue(a.isFinishing());
		}
	}

	/**
	 * An empty array when the dump fails or has no "events".
	 */
	private static JSONArray events() {
		try {
			return dump().getJSONArray("events");
		} catch (Exception e) {
			return new JSONArray();
		}
	}
}
