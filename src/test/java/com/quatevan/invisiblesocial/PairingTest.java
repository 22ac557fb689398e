package com.quatevan.invisiblesocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Paint;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

// The pairing tab, "manage pairing", and the status screen.
public class PairingTest extends AppDriver {

	// a pairing as the address tab makes it
	static void pair(Peer peer, String name) {
		// both tables get the same row; the second id is "fb" followed by the user id
		app().get_t_paring().insert(peer.userid, "fb" + peer.userid, name, "");
		app().get_t_paringable().insert(peer.userid, "fb" + peer.userid, name, "");
	}

	private static View row(Activity a, int position) {
		ListView list = (ListView) a.findViewById(R.id.lv_pairing);
		// a fresh row view on every call, not the one on screen
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void pairing_found_by_name_opens_the_chat_room() throws Exception {
		register_app_user("Me");
		Peer bob = new Peer("Bob");
		pair(bob, "Bob");
		pair(new Peer("Carol"), "Carol");

		PairingActivity tab = open(PairingActivity.class);
		assertEquals(2, ((ListView) tab.findViewById(R.id.lv_pairing)).getAdapter().getCount());
		// the search narrows the two pairings to Bob alone
		type(tab, R.id.edt_search, "Bo");
		ListView list = (ListView) tab.findViewById(R.id.lv_pairing);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(row(tab, 0), 0, 0);

		Activity room = follow(2000);
		assertTrue(room instanceof ChatRoomActivity);
		assertEquals(bob.userid, room.getIntent().getStringExtra("target_userid"));
		// opening the room from a pairing also adds the user to the chat list
		assertTrue(app().get_t_chatlist().is_exist_userid(bob.userid));
	}

	@Test
	public void pairing_whose_user_is_gone_is_unavailable_after_manage_pairing() throws Exception {
		register_app_user("Me");
		Peer gone = new Peer("Gone");
		pair(gone, "Gone");
		// the user is removed on the server only; the local pairing rows remain
		call(null, "/SETUP/remove_user", "userid", gone.userid);

		SettingsActivity settings = open(SettingsActivity.class);
		click(settings, R.id.btn_manage_pairing);
		// the manage pairing value is no longer empty once the check has finished
		assertTrue(wait_for(() -> !app().get_manage_pairing().equals(""), 8000));
		assertTrue(((TextView) settings.findViewById(R.id.txt_pairing_date)).getText().length() > 0);

		PairingActivity tab = open(PairingActivity.class);
		TextView name = (TextView) row(tab, 0).findViewById(R.id.txt_name);
		// a pairing whose user is gone shows its name struck through
		assertTrue((name.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		ListView list = (ListView) tab.findViewById(R.id.lv_pairing);
		list.performItemClick(row(tab, 0), 0, 0);
		assertEquals("Unavailable", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void new_pairing_reloads_the_tab_on_resume() throws Exception {
		register_app_user("Me");
		PairingActivity tab = open(PairingActivity.class);
		assertEquals(0, ((ListView) tab.findViewById(R.id.lv_pairing)).getAdapter().getCount());
		pair(new Peer("Dave"), "Dave");
		// marks the pairing list as changed; the resume below is expected to reload the tab
		app().change_contact_list_paring_status("x");
		pause_and_resume(tab);
		assertEquals(1, ((ListView) tab.findViewById(R.id.lv_pairing)).getAdapter().getCount());
	}

	@Test
	public void status_reaches_the_server_and_shows_in_another_users_chat_list() throws Exception {
		Peer me = register_app_user("Me");
		SettingsActivity settings = open(SettingsActivity.class);
		click(settings, R.id.btn_status);
		Activity status = follow(2000);
		assertTrue(status instanceof SetStatusActivity);
		type(status, R.id.edt_status, "Busy");
		click(status, R.id.btn_enter);
		assertTrue(wait_for(() -> status.isFinishing(), 5000));
		assertEquals("Busy", app().get_userstatus());
		assertEquals("Busy", dump().getJSONObject("users").getJSONObject(me.userid).getString("status"));

		// the same app as another user, with me in its chat list
		register_app_user("Other");
		// the stored cookies are cleared so Me's session is not sent with Other's requests
		app().set_cookies("");
		app().get_t_chatlist().insert(me.userid, "", "Me", "", 0);
		ChatListActivity chats = open(ChatListActivity.class);
		assertTrue(wait_for(() -> screen(chats).contains("Busy"), 8000));
	}

	@Test
	public void empty_status_is_not_sent() throws Exception {
		Peer me = register_app_user("Me");
		Activity status = open(SetStatusActivity.class);
		type(status, R.id.edt_status, "");
		click(status, R.id.btn_enter);
		idle(500);
		// an empty status leaves the server's status as it was
		assertEquals("", dump().getJSONObject("users").getJSONObject(me.userid).getString("status"));
	}
}
