package com.quatevan.invisiblesocial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.ChatServer;

// Drives the app under Robolectric against the chat-server stand-in, as a user would.
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {
	/**
	 * One server for every test in the JVM, started lazily under the class lock; port 0 takes any
	 * free port.
	 */
	static ChatServer server;
	/**
	 * Shared across tests and read under the lock, so each registration gets a distinct number.
	 */
	private static int phone = 10000000;
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void start_server() throws Exception {
		// signed out of Facebook until a test signs in
		com.facebook.Session.setActiveSession(null);
		System.clearProperty("facebook.account");
		// a device always has this app's task running
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app(), MainActivity.class);
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(java.util.Collections.singletonList(task));
		synchronized (AppDriver.class) {
			if (server == null) {
				server = ChatServer.start(0);
				server.useAsProxy();
			}
		}
	}

	@After
	public void close_screens() {
		for (ActivityController<?> c : controllers) {
			try {
				// Errors are ignored so one broken screen doesn't stop the others from closing.
				// The idle then lets pending main-looper work run.
				c.pause().stop().destroy();
			} catch (Exception e) {
			}
		}
		idle(200);
	}

	protected static IVTAPP app() {
		return (IVTAPP) RuntimeEnvironment.getApplication();
	}

	static synchronized String new_phone() {
		// "8210" then eight digits, e.g. "821010000000".
		return "8210" + (phone++);
	}

	// runs the main looper (and its clock) until cond holds or ms pass
	protected static boolean wait_for(BooleanSupplier cond, long ms) {
		// The deadline is wall-clock, while each step advances the looper's clock 100 ms. The
		// condition is checked after every step and once more at the end.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (cond.getAsBoolean()) return true;
			try {
				// A short real sleep lets the server and the app's background threads progress.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return cond.getAsBoolean();
	}

	protected static void idle(long ms) {
		// The condition is never true, so this always runs the full ms.
		wait_for(() -> false, ms);
	}

	protected <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		controllers.add(c);
		return c.get();
	}

	// the user leaves the screen and comes back to it
	void pause_and_resume(Activity a) {
		for (ActivityController<?> c : controllers) if (c.get() == a) c.pause().resume();
	}

	// the user closes the screen
	void close(Activity a) {
		for (ActivityController<?> c : controllers) if (c.get() == a) c.pause().stop().destroy();
	}

	protected <T extends Activity> T open(Class<T> type) {
		return open(type, new Intent(app(), type));
	}

	// the activity the app starts next, opened as the system would
	Activity follow(long ms) {
		final Intent[] next = new Intent[1];
		// Null when nothing was started within ms.
		if (!wait_for(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null, ms)) return null;
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
			return open(type, next[0]);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	// the message of the dialog on top
	static String alert() {
		android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? "" : shadowOf(dialog).getMessage().toString();
	}

	// whether a progress spinner is on screen
	static boolean spinner_showing() {
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) if (d instanceof android.app.ProgressDialog && d.isShowing()) return true;
		return false;
	}

	// which screen is open, and its visible text
	static String screen(Activity a) {
		StringBuilder sb = new StringBuilder(a.getClass().getSimpleName()).append('\n');
		texts(a.getWindow().getDecorView(), sb);
		// Robolectric keeps a TabActivity's tabs in a TabHost of its own, outside the window
		if (a instanceof TabActivity) texts(((TabActivity) a).getTabHost(), sb);
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		// Invisible views are skipped with their whole subtree.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append("  ").append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
		}
	}

	// a call to the server over plain HTTP, as any client makes it
	protected static JSONObject call(String cookie, String path, String... kv) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://cmd.chat.example" + path).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		if (cookie != null) conn.setRequestProperty("cookie", cookie);
		StringBuilder body = new StringBuilder();
		// kv holds name/value pairs, with only values URL-encoded; an odd count throws here.
		for (int i = 0; i < kv.length; i += 2) body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		OutputStream out = conn.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		String cookies = conn.getHeaderField("Set-Cookie");
		BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
		// The reply must be a single line of JSON.
		JSONObject json = new JSONObject(in.readLine());
		in.close();
		// The session cookie is returned under "cookie", which Peer keeps for later calls.
		if (cookies != null) json.put("cookie", cookies);
		return json;
	}

	protected static JSONObject dump() throws Exception {
		return call(null, "/SETUP/dump");
	}

	static boolean server_has_file(String path) throws Exception {
		org.json.JSONArray files = dump().getJSONArray("files");
		for (int i = 0; i < files.length(); i++) if (files.getString(i).startsWith(path)) return true;
		return false;
	}

	// another user of the service, played over HTTP
	static class Peer {
		final String userid;
		final String cookie;

		Peer(String name) throws Exception {
			userid = AppDriver.call(null, "/APP/user_register.php", "f_phonenumber", new_phone(), "f_name", name, "f_email", name + "@example.com").getString("userid");
			cookie = AppDriver.call(null, "/APP/user_login.php", "userid", userid).getString("cookie");
		}

		JSONObject call(String name, String... kv) throws Exception {
			return AppDriver.call(cookie, "/APP/" + name + ".php", kv);
		}

		// msg_send with a file part, as a multipart body
		JSONObject send_file(String to, String type, String file_name, byte[] data) throws Exception {
			// The same boundary goes in the header. Parts open with "--" plus the boundary, and
			// the body closes with it and a trailing "--".
			String b = "----peer";
			HttpURLConnection conn = (HttpURLConnection) new URL("http://cmd.chat.example/APP/msg_send.php").openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("cookie", cookie);
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + b);
			OutputStream out = conn.getOutputStream();
			for (String[] kv : new String[][] { { "to", to }, { "type", type }, { "time", "30" } }) {
				out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + kv[0] + "\"\r\n\r\n" + kv[1] + "\r\n").getBytes("UTF-8"));
			}
			out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file_name + "\"\r\n\r\n").getBytes("UTF-8"));
			out.write(data);
			out.write(("\r\n--" + b + "--\r\n").getBytes("UTF-8"));
			out.close();
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			JSONObject json = new JSONObject(in.readLine());
			in.close();
			return json;
		}
	}

	// the app's own user, registered on the server as InfoActivity does
	static Peer register_app_user(String name) throws Exception {
		Peer me = new Peer(name);
		// After this, app().get_userid() is the registered id.
		app().set_userid(me.userid);
		app().set_username(name);
		return me;
	}
}
