package com.quatevan.invisiblesocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.Robolectric;

// Push: registration of the token with the server, and what an incoming push does.
public class PushTest extends AppDriver {

	// the system runs the app's GCMIntentService with the intent
	private static void deliver(Intent intent) {
		// the service is built and onHandleIntent called directly, so the intent is handled on
		// this thread
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
	}

	private static String server_token(Peer me) throws Exception {
		return dump().getJSONObject("users").getJSONObject(me.userid).getString("token");
	}

	private static int notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
	}

	@Test
	public void first_start_registers_and_the_token_reaches_the_server() throws Exception {
		final Peer me = register_app_user("Me");
		open(MainActivity.class);
		Intent registration = shadowOf(app()).getNextStartedService();
		// opening the main screen asks for a push registration as the next started service
		assertEquals("com.google.android.c2dm.intent.REGISTRATION", registration.getAction());
		deliver(registration);

		final String id = GCMRegistrar.getRegistrationId(app());
		assertTrue(id.length() > 0);
		assertTrue(wait_for(() -> id.equals(token(me)), 5000));
		// the flag turns "Y" only once the server has the token
		assertTrue(wait_for(() -> app().get_push_token_update().equals("Y"), 2000));

		// a held token whose update did not go through is sent again at the next start
		me.call("user_update", "f_token", "");
		// clearing the flag is what makes the next start send the held token again
		app().set_push_token_update("");
		open(MainActivity.class);
		assertTrue(wait_for(() -> id.equals(token(me)), 5000));
	}

	@Test
	public void incoming_push_lists_the_sender_with_its_count_and_notifies() throws Exception {
		register_app_user("Me");
		Peer bob = new Peer("Bob");
		bob.call("msg_send", "to", app().get_userid(), "type", "TEXT", "time", "10", "data", "hi");

		// the push carries the sender and text in its "msg" extra
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", "Bob: hi"));
		assertEquals("Y", app().get_new_message());
		assertEquals(1, notifications());

		ChatMainActivity tabs = open(ChatMainActivity.class);
		final ChatListActivity chats = open(ChatListActivity.class);
		// one unsent-to-read message from Bob gives an unread total of 1
		assertTrue(wait_for(() -> screen(chats).contains("Bob") && app().get_t_chatlist().get_notread_total_count() == 1, 8000));
		TextView badge = (TextView) tabs.getTabHost().findViewById(R.id.msgcnt);
		assertTrue(wait_for(() -> "1".equals(badge.getText().toString()), 3000));
	}

	@Test
	public void no_notification_while_a_chat_room_is_open() throws Exception {
		register_app_user("Me");
		Peer bob = new Peer("Bob");
		app().get_t_chatlist().insert(bob.userid, "", "Bob", "", 0);
		open(ChatRoomActivity.class, new Intent(app(), ChatRoomActivity.class).putExtra("target_userid", bob.userid));

		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", "Bob: hi"));
		assertEquals("Y", app().get_new_message());
		// with a room open the new message flag is still set, but no notification is posted
		assertEquals(0, notifications());
	}

	/**
	 * null on a failed read, so a wait for the token keeps polling
	 */
	private static String token(Peer me) {
		try {
			return server_token(me);
		} catch (Exception e) {
			return null;
		}
	}
}
