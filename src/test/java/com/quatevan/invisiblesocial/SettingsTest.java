package com.quatevan.invisiblesocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Settings and the screens it opens.
public class SettingsTest extends AppDriver {

	// the device's gallery: one picture, its path after its name; its files are no longer granted
	public static class Gallery extends ContentProvider {
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "_display_name", "_data" });
			c.addRow(new Object[] { 1, "album.png", path });
			return c;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) {
			throw new SecurityException("Permission Denial: " + uri);
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static JSONObject server_user(Peer me) throws Exception {
		return dump().getJSONObject("users").getJSONObject(me.userid);
	}

	private static File picture(String name) throws Exception {
		File png = new File(app().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(png);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return png;
	}

	@Test
	public void profile_comes_from_the_server() throws Exception {
		Peer me = register_app_user("Me");
		me.call("user_update", "f_custom", "Gone fishing");
		final SettingsActivity settings = open(SettingsActivity.class);
		assertTrue(wait_for(() -> screen(settings).contains("Gone fishing"), 5000));
		assertEquals(me.userid, ((TextView) settings.findViewById(R.id.udid)).getText().toString());
		assertEquals("Me@example.com", ((TextView) settings.findViewById(R.id.set_useremail)).getText().toString());
		assertEquals("Online", ((TextView) settings.findViewById(R.id.set_userstatus)).getText().toString());
		assertEquals("Gone fishing", app().get_usercustom());
	}

	@Test
	public void album_photo_is_uploaded_shown_and_deleted() throws Exception {
		final Peer me = register_app_user("Me");
		Gallery.path = picture("album.png").getAbsolutePath();
		Robolectric.setupContentProvider(Gallery.class, "gallery");

		SettingsActivity settings = open(SettingsActivity.class);
		click(settings, R.id.btn_edit);
		click(settings, R.id.btn_album);
		Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/1")));
		assertTrue(wait_for(() -> !photo(me).equals("") && new File(app().get_base_folder() + "my.png").exists(), 8000));
		assertTrue(wait_for(() -> ((ImageView) settings.findViewById(R.id.profile_photo)).getDrawable() != null, 2000));

		click(settings, R.id.btn_delete);
		assertTrue(wait_for(() -> photo(me).equals(""), 5000));
		assertTrue(wait_for(() -> !new File(app().get_base_folder() + "my.png").exists(), 2000));

		// a delete the server refuses (the session is gone) is said, and the spinner goes
		app().set_userid("0");
		app().set_cookies("");
		click(settings, R.id.btn_delete);
		assertTrue(wait_for(() -> alert().equals("Request failed. Please try again."), 5000));
		assertFalse(spinner_showing());
	}

	@Test
	public void faq_opens_its_page_and_back_asks_to_quit() throws Exception {
		register_app_user("Me");
		SettingsActivity settings = open(SettingsActivity.class);
		click(settings, R.id.btn_faq);
		Intent faq = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, faq.getAction());
		assertEquals("http://app.example/FAQ/", faq.getDataString());

		settings.onBackPressed();
		assertEquals("Do you want to quit?", alert());
		assertFalse(settings.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(100);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void name_email_and_custom_message_reach_the_server() throws Exception {
		Peer me = register_app_user("Me");
		Activity name = open(SetNameActivity.class);
		type(name, R.id.edt_name, "");
		click(name, R.id.btn_enter);
		assertEquals("Please enter your name.", ShadowToast.getTextOfLatestToast());
		type(name, R.id.edt_name, "Neo");
		click(name, R.id.btn_enter);
		assertTrue(wait_for(() -> name.isFinishing(), 5000));
		assertEquals("Neo", server_user(me).getString("name"));
		assertEquals("Neo", app().get_username());

		Activity email = open(SetEmailActivity.class);
		type(email, R.id.edt_email, "neo@");
		click(email, R.id.btn_enter);
		assertEquals("Invalid email address.", ShadowToast.getTextOfLatestToast());
		type(email, R.id.edt_email, "neo@example.com");
		click(email, R.id.btn_enter);
		assertTrue(wait_for(() -> email.isFinishing(), 5000));
		assertEquals("neo@example.com", server_user(me).getString("email"));

		Activity custom = open(SetCustomActivity.class);
		type(custom, R.id.edt_custom, "Follow the rabbit");
		click(custom, R.id.btn_enter);
		assertTrue(wait_for(() -> custom.isFinishing(), 5000));
		assertEquals("Follow the rabbit", server_user(me).getString("custom"));
		assertEquals("Follow the rabbit", app().get_usercustom());
	}

	@Test
	public void background_is_kept_and_removed() throws Exception {
		register_app_user("Me");
		Activity background = open(SetBackgroundActivity.class);
		click(background, R.id.bk_name);
		Intent pick = shadowOf(background).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Uri picked = Uri.fromFile(picture("bg.png"));
		shadowOf(background).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		String prefs = app().getString(R.string.app_name);
		assertEquals(picked.toString(), app().getSharedPreferences(prefs, Context.MODE_PRIVATE).getString("background", ""));

		// the chat room shows it
		Peer bob = new Peer("Bob");
		app().get_t_chatlist().insert(bob.userid, "", "Bob", "", 0);
		Activity room = open(ChatRoomActivity.class, new Intent(app(), ChatRoomActivity.class).putExtra("target_userid", bob.userid));
		assertEquals(40, room.findViewById(R.id.lv_chatroom).getBackground().getIntrinsicWidth());

		click(background, R.id.btn_remove);
		assertEquals("", app().getSharedPreferences(prefs, Context.MODE_PRIVATE).getString("background", "x"));

		// a picked picture no longer granted leaves the screen open on the default
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		app().getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("background", "content://gallery/images/1").commit();
		Activity again = open(SetBackgroundActivity.class);
		assertFalse(again.isFinishing());
	}

	@Test
	public void unblock_reaches_the_server_and_empties_the_list() throws Exception {
		final Peer me = register_app_user("Me");
		Peer bob = new Peer("Bob");
		me.call("user_block", "from", bob.userid, "cmd", "register");
		app().get_t_block().insert(bob.userid, "Bob", "");

		final BlockListActivity blocked = open(BlockListActivity.class);
		assertTrue(screen(blocked).contains("Bob"));
		android.widget.ListView list = (android.widget.ListView) blocked.findViewById(R.id.list_block);
		list.getChildAt(0).findViewById(R.id.btn_delete).performClick();
		assertTrue(wait_for(() -> blocked_count(me) == 0, 5000));
		assertTrue(wait_for(() -> list.getAdapter().getCount() == 0, 2000));
		assertTrue(app().isPairingFirstLoad);
	}

	@Test
	public void support_request_needs_every_field_and_reaches_the_server() throws Exception {
		register_app_user("Me");
		final SupportActivity support = open(SupportActivity.class);
		click(support, R.id.btn_enter);
		assertEquals("Please enter your email.", alert());
		type(support, R.id.edt_email, "me@example.com");
		click(support, R.id.btn_enter);
		assertEquals("Please enter a title.", alert());
		type(support, R.id.edt_title, "Help");
		click(support, R.id.btn_enter);
		assertEquals("Please enter the content.", alert());
		type(support, R.id.edt_content, "My messages vanish");
		click(support, R.id.btn_enter);
		assertTrue(wait_for(() -> alert().equals("Register OK"), 5000));
		JSONObject request = dump().getJSONArray("supports").getJSONObject(0);
		assertEquals("My messages vanish", request.getString("content"));
		assertEquals("", ((TextView) support.findViewById(R.id.edt_title)).getText().toString());
	}

	@Test
	public void help_screen_opens() {
		Activity help = open(SetHelpActivity.class);
		assertTrue(screen(help).contains("Help"));
	}

	private static String photo(Peer me) {
		try {
			return server_user(me).getString("photo");
		} catch (Exception e) {
			return "";
		}
	}

	private static int blocked_count(Peer me) {
		try {
			return server_user(me).getJSONArray("blocked").length();
		} catch (Exception e) {
			return -1;
		}
	}
}
