package com.quatevan.invisiblesocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.CheckBox;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

// The chat room: sending, receiving, self-destruction, media and the edit screen.
public class ChatRoomTest extends AppDriver {

	private Peer me;
	private Peer bob;

	/**
	 * sets the me and bob fields the tests read; Bob goes into the chat list before the room opens
	 * on him
	 */
	private ChatRoomActivity open_room() throws Exception {
		me = register_app_user("Me");
		bob = new Peer("Bob");
		app().get_t_chatlist().insert(bob.userid, "", "Bob", "", 0);
		return open(ChatRoomActivity.class, new Intent(app(), ChatRoomActivity.class).putExtra("target_userid", bob.userid));
	}

	private static JSONArray messages(JSONObject dump) throws Exception {
		return dump.getJSONArray("messages");
	}

	/**
	 * data of the first server message from that sender with that type, or null if there is none
	 */
	private String server_message(String from, String type) throws Exception {
		JSONArray list = messages(dump());
		for (int i = 0; i < list.length(); i++) {
			JSONObject m = list.getJSONObject(i);
			if (m.getString("from").equals(from) && m.getString("type").equals(type)) return m.getString("data");
		}
		return null;
	}

	@Test
	public void text_goes_both_ways() throws Exception {
		final ChatRoomActivity room = open_room();
		type(room, R.id.edt_message, "hello bob");
		click(room, R.id.btn_send);
		assertTrue(wait_for(() -> exists(me.userid, "TEXT"), 5000));
		JSONObject read = bob.call("msg_read", "from", me.userid);
		assertEquals("hello bob", read.getJSONArray("messages").getJSONObject(0).getString("data"));

		bob.call("msg_send", "to", me.userid, "type", "TEXT", "time", "60", "data", "hi there");
		assertTrue(wait_for(() -> screen(room).contains("hi there"), 8000));
		// a received text shows its countdown, and the open room leaves no unread count for Bob
		assertTrue(screen(room).contains("sec left"));
		assertEquals(0, app().get_t_chatlist().select_userid(bob.userid).f_count);
	}

	@Test
	public void empty_text_sends_nothing() throws Exception {
		ChatRoomActivity room = open_room();
		// whitespace only counts as empty and must not reach the server
		type(room, R.id.edt_message, "   ");
		click(room, R.id.btn_send);
		idle(1000);
		assertEquals(null, server_message(me.userid, "TEXT"));
	}

	@Test
	public void emoticon_goes_into_the_text_and_shows_as_an_image() throws Exception {
		final ChatRoomActivity room = open_room();
		// the emoticon key goes into the text as an img tag named after its file
		room.keyClickedIndex("e1.png");
		click(room, R.id.btn_send);
		assertTrue(wait_for(() -> exists(me.userid, "TEXT"), 5000));
		assertEquals("<img src='e1.png'/>", server_message(me.userid, "TEXT"));
	}

	@Test
	public void read_message_expires_after_its_time() throws Exception {
		final ChatRoomActivity room = open_room();
		// a 3 second message; the 8 second waits cover its arrival and then its expiry
		bob.call("msg_send", "to", me.userid, "type", "TEXT", "time", "3", "data", "burn after reading");
		assertTrue(wait_for(() -> screen(room).contains("burn after reading"), 8000));
		assertTrue(wait_for(() -> !screen(room).contains("burn after reading") && screen(room).contains("Expired"), 8000));
		app().get_t_messagelist().select_all(bob.userid);
		// after expiry the local copy keeps the row but its data is blanked
		assertEquals("", app().get_t_messagelist().get_list().get(0).f_data);
	}

	@Test
	public void image_from_the_gallery_reaches_the_other_user() throws Exception {
		ChatRoomActivity room = open_room();
		click(room, R.id.btn_image);
		Intent pick = shadowOf(room).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		File png = new File(app().getCacheDir(), "photo.png");
		FileOutputStream out = new FileOutputStream(png);
		Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(room).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		assertTrue(wait_for(() -> exists(me.userid, "IMAGE"), 8000));

		String url = bob.call("msg_read", "from", me.userid).getJSONArray("messages").getJSONObject(0).getString("data");
		// the data of an image message is a download URL; the part from "/MESSAGE" on is the
		// file's path on the server
		assertTrue(url.startsWith("http://cmd.chat.example/MESSAGE/"));
		assertTrue(server_has_file(url.substring(url.indexOf("/MESSAGE"))));
	}

	@Test
	public void image_message_opens_the_viewer_which_downloads_removes_and_expires_it() throws Exception {
		final ChatRoomActivity room = open_room();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		final String mid = bob.send_file(me.userid, "IMAGE", "cat.png", png.toByteArray()).getString("mid");
		// the file is checked to be present first, so its absence below shows the viewer removed
		// it
		assertTrue(server_has_file("/MESSAGE/" + mid + "/cat.png"));
		assertTrue(wait_for(() -> screen(room).contains("[IMAGE]"), 8000));

		ListView list = (ListView) room.findViewById(R.id.lv_chatroom);
		// getView builds a fresh row for position 0; the click goes through the list's own item
		// listener
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Activity viewer = follow(2000);
		assertTrue(viewer instanceof ChatRoomImageViewActivity);
		assertTrue(wait_for(() -> screen(viewer).contains("Touch and hold to view."), 8000));
		assertFalse(server_has_file("/MESSAGE/" + mid + "/"));
		app().get_t_messagelist().select_all(bob.userid);
		// a time of "0" marks the message as expired locally
		assertEquals("0", app().get_t_messagelist().get_list().get(0).f_time);
	}

	@Test
	public void movie_message_opens_the_movie_viewer_which_downloads_removes_and_expires_it() throws Exception {
		final ChatRoomActivity room = open_room();
		final String mid = bob.send_file(me.userid, "MOVIE", "clip.mp4", new byte[2048]).getString("mid");
		assertTrue(wait_for(() -> screen(room).contains("[MOVIE]"), 8000));

		ListView list = (ListView) room.findViewById(R.id.lv_chatroom);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Activity viewer = follow(2000);
		assertTrue(viewer instanceof ChatRoomMovieViewActivity);
		// the device creates the video surface
		SurfaceView surface = (SurfaceView) viewer.findViewById(R.id.movie_view);
		// Robolectric creates no real surface, so each registered callback is told by hand that it
		// exists
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) callback.surfaceCreated(surface.getHolder());
		assertTrue(wait_for(() -> !has_file("/MESSAGE/" + mid + "/"), 8000));
		// select_all is run on every poll because get_list only reflects the last select
		assertTrue(wait_for(() -> { app().get_t_messagelist().select_all(bob.userid); return app().get_t_messagelist().get_list().get(0).f_time.equals("0"); }, 3000));

		// the user leaves and comes back: the new surface takes the saved movie, which goes when the viewer closes
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) callback.surfaceCreated(surface.getHolder());
		idle(1500);
		File movie = new File(app().get_base_folder(), "movie.mp4");
		assertTrue(movie.exists());
		close(viewer);
		assertFalse(movie.exists());
	}

	@Test
	public void audio_and_vcard_messages_are_loaded_once() throws Exception {
		final ChatRoomActivity room = open_room();
		final String audio = bob.send_file(me.userid, "AUDIO", "voice.wav", new byte[512]).getString("mid");
		final String vcard = bob.send_file(me.userid, "VCARD", "bob.vcf", "BEGIN:VCARD\nFN:Bob\nEND:VCARD\n".getBytes("UTF-8")).getString("mid");
		assertTrue(wait_for(() -> screen(room).contains("[AUDIO]") && screen(room).contains("[VCARD]"), 8000));

		ListView list = (ListView) room.findViewById(R.id.lv_chatroom);
		// rows 0 and 1 are the audio and the vcard, in the order they were sent
		for (int i = 0; i < 2; i++) list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		assertTrue(wait_for(() -> !has_file("/MESSAGE/" + audio + "/") && !has_file("/MESSAGE/" + vcard + "/"), 8000));
		Intent viewer = shadowOf(app()).getNextStartedActivity();
		assertEquals("text/x-vcard", viewer.getType());
		// split with -1 keeps trailing empty pieces, so 3 pieces means exactly two "Expired"
		// labels
		assertTrue(wait_for(() -> screen(room).split("Expired", -1).length == 3, 5000));
	}

	@Test
	public void media_that_cannot_be_saved_stays_on_the_server_and_in_the_room() throws Exception {
		final ChatRoomActivity room = open_room();
		final String[] types = { "IMAGE", "MOVIE", "AUDIO", "VCARD" };
		final String[] mids = new String[4];
		// each message is 512 zero bytes named "f0" to "f3"
		for (int i = 0; i < 4; i++) mids[i] = bob.send_file(me.userid, types[i], "f" + i, new byte[512]).getString("mid");
		assertTrue(wait_for(() -> screen(room).contains("[VCARD]") && screen(room).contains("[IMAGE]"), 8000));
		// a folder stands where each download would be written
		File[] blocked = { new File(app().getCacheDir(), "img"), new File(app().get_base_folder(), "movie.mp4"),
				new File(app().get_base_folder(), "audio.wav"), new File(app().get_base_folder(), "addr.vcf") };
		// a directory at each target path makes writing the download fail
		for (File f : blocked) f.mkdirs();

		ListView list = (ListView) room.findViewById(R.id.lv_chatroom);
		for (int i = 0; i < list.getAdapter().getCount(); i++) list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		// two of the four types open a viewer activity; the image viewer has no movie_view, so its
		// surface is null
		for (int i = 0; i < 2; i++) {
			Activity viewer = follow(2000);
			SurfaceView surface = (SurfaceView) viewer.findViewById(R.id.movie_view);
			if (surface != null) for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) callback.surfaceCreated(surface.getHolder());
			assertTrue(wait_for(() -> alert().equals("Request failed. Please try again."), 8000));
			// cleared so the next pass sees its own dialog and not this one
			org.robolectric.shadows.ShadowAlertDialog.reset();
		}
		idle(2000);
		// the type is the failure message, so a failed check names the media that was lost
		for (int i = 0; i < 4; i++) assertTrue(types[i], server_has_file("/MESSAGE/" + mids[i] + "/"));
		assertFalse(screen(room).contains("Expired"));

		// with the folder gone, the audio opens again and goes
		blocked[2].delete();
		// only the audio row is clicked again
		for (int i = 0; i < list.getAdapter().getCount(); i++) if (((MessageListRow) list.getAdapter().getItem(i)).f_type.equals("AUDIO")) list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		assertTrue(wait_for(() -> !has_file("/MESSAGE/" + mids[2] + "/") && screen(room).contains("Expired"), 8000));
	}

	/**
	 * an unreadable dump counts as the file still being there, so a wait for its absence keeps
	 * waiting
	 */
	private static boolean has_file(String path) {
		try {
			return server_has_file(path);
		} catch (Exception e) {
			return true;
		}
	}

	@Test
	public void edit_screen_delete_cancels_an_undelivered_message_on_the_server() throws Exception {
		ChatRoomActivity room = open_room();
		type(room, R.id.edt_message, "oops");
		click(room, R.id.btn_send);
		assertTrue(wait_for(() -> exists(me.userid, "TEXT"), 5000));
		idle(500);

		click(room, R.id.btn_edit);
		Activity edit = follow(2000);
		assertTrue(edit instanceof ChatRoomEditActivity);
		ListView list = (ListView) edit.findViewById(R.id.lv_chatroomlist);
		((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.chk_delete)).performClick();
		click(edit, R.id.btn_delete);
		assertTrue(wait_for(() -> !exists(me.userid, "TEXT"), 5000));
		// with an empty local list the id "x" is checked; otherwise the first message's id must be
		// gone
		assertFalse(app().get_t_messagelist().exists_mid(app().get_t_messagelist().get_list().isEmpty() ? "x" : app().get_t_messagelist().get_list().get(0).f_mid));
	}

	@Test
	public void edit_screen_counts_down_read_messages() throws Exception {
		final ChatRoomActivity room = open_room();
		bob.call("msg_send", "to", me.userid, "type", "TEXT", "time", "30", "data", "tick");
		assertTrue(wait_for(() -> screen(room).contains("tick"), 8000));
		click(room, R.id.btn_edit);
		final Activity edit = follow(2000);
		// 30 seconds from reading; after about two or three seconds either reading is accepted to
		// allow for timing
		assertTrue(wait_for(() -> screen(edit).contains("28 sec left") || screen(edit).contains("27 sec left"), 6000));
	}

	@Test
	public void leaving_in_the_edit_screen_closes_the_room() throws Exception {
		ChatRoomActivity room = open_room();
		click(room, R.id.btn_edit);
		Activity edit = follow(2000);
		click(edit, R.id.btn_leave);
		assertTrue(wait_for(() -> edit.isFinishing(), 5000));
		// Robolectric does not deliver activity results, so the edit screen's result is handed to
		// the room by hand
		shadowOf(room).receiveResult(shadowOf(room).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		assertTrue(room.isFinishing());
		assertFalse(app().get_t_chatlist().is_exist_userid(bob.userid));
	}

	private boolean exists(String from, String type) {
		try {
			return server_message(from, type) != null;
		} catch (Exception e) {
			return false;
		}
	}
}
