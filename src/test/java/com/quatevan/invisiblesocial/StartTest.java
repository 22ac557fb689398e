package com.quatevan.invisiblesocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

// The start of a registered user: loading_proc refreshes the local state, then the main tabs.
public class StartTest extends AppDriver {

	@Test
	public void registered_user_start_refreshes_pairings_and_opens_main_tabs() throws Exception {
		register_app_user("Me");
		Peer bob = new Peer("Bob");
		Peer gone = new Peer("Gone");
		app().get_t_paring().insert(bob.userid, "", "Old name", "");
		app().get_t_paring().insert(gone.userid, "", "Gone", "");
		app().get_t_paringable().insert(gone.userid, "", "Gone", "");
		app().get_t_chatlist().insert(gone.userid, "", "Gone", "", 0);
		call(null, "/SETUP/remove_user", "userid", gone.userid);

		open(MainActivity.class);
		Activity tabs = follow(10000);
		assertTrue(tabs instanceof ChatMainActivity);

		assertEquals("OK", app().get_t_paring().select_userid(bob.userid).f_status);
		assertEquals("ERROR", app().get_t_paring().select_userid(gone.userid).f_status);
		assertEquals("ERROR", app().get_t_chatlist().select_userid(gone.userid).f_status);
		assertTrue(screen(tabs).contains("Chats"));
	}

	@Test
	public void main_tabs_come_back_when_recreated_from_saved_state() throws Exception {
		register_app_user("Me");
		ChatMainActivity tabs = org.robolectric.Robolectric.buildActivity(ChatMainActivity.class).setup(new android.os.Bundle()).get();
		assertTrue(screen(tabs).contains("Friends"));
		app().get_tab_handler().sendEmptyMessage(3);
		idle(200);
		assertEquals(2, tabs.getTabHost().getCurrentTab());
	}

	@Test
	public void a_finished_request_stops_safely_at_once() throws Exception {
		Peer me = register_app_user("Me");
		HttpUtil http = new HttpUtil(app());
		java.util.Map<String, Object> param = new java.util.HashMap<String, Object>();
		param.put("userid", me.userid);
		assertTrue(http.http_post("http://cmd.chat.example/APP/user_getinfo.php", param).contains("\"OK\""));
		Thread stop = new Thread(http::stop_with_safe);
		stop.setDaemon(true);
		stop.start();
		stop.join(3000);
		assertFalse(stop.isAlive());
	}
}
