package com.quatevan.invisiblesocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// The chat list tab: the guide, leaving a chat, an offline user.
public class ChatListTest extends AppDriver {

	@Test
	public void guide_shows_once_and_its_close_opens_the_address_tab() throws Exception {
		register_app_user("Me");
		ChatMainActivity tabs = open(ChatMainActivity.class);
		ChatListActivity chats = open(ChatListActivity.class);
		idle(300);
		// the guide is read from the activity's private field by name, so renaming that field
		// breaks this test
		PopupWindow guide = ReflectionHelpers.getField(chats, "m_popupWindow");
		assertTrue(guide.isShowing());
		guide.getContentView().findViewById(R.id.close_guide).performClick();
		idle(200);
		// closing the guide switches the tab host to tab index 2, the address tab
		assertEquals(2, tabs.getTabHost().getCurrentTab());
		assertEquals("Y", app().get_guide_manage());

		ChatListActivity again = open(ChatListActivity.class);
		idle(300);
		// once the guide flag is "Y" no popup is created at all, so the field stays null
		assertNull(ReflectionHelpers.getField(again, "m_popupWindow"));
	}

	@Test
	public void leave_from_the_row_menu_drops_the_chat_on_the_server_and_in_the_list() throws Exception {
		Peer me = register_app_user("Me");
		// marks the guide as seen so its popup does not open over the list
		app().set_guide_manage("Y");
		Peer bob = new Peer("Bob");
		bob.call("msg_send", "to", me.userid, "type", "TEXT", "time", "10", "data", "hi");
		// the row in the list comes from the local chat list table; the server message alone is
		// not what puts Bob there
		app().get_t_chatlist().insert(bob.userid, "", "Bob", "", 0);

		final ChatListActivity chats = open(ChatListActivity.class);
		assertTrue(wait_for(() -> screen(chats).contains("Bob"), 5000));
		final ListView list = (ListView) chats.findViewById(R.id.lv_chatlist);
		// a context menu item whose menu info points at the first row, position 0, as a long press
		// on that row would give
		chats.onContextItemSelected(new RoboMenuItem(R.id.menu_remove_chat_row) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, 0);
			}
		});
		assertTrue(wait_for(() -> !app().get_t_chatlist().is_exist_userid(bob.userid), 5000));
		// leaving also removes the messages between the two users on the server, in either
		// direction
		assertEquals(0, count_between(me.userid, bob.userid));
		assertTrue(wait_for(() -> list.getAdapter().getCount() == 0, 2000));
	}

	@Test
	public void chat_with_an_offline_user_does_not_open() throws Exception {
		register_app_user("Me");
		app().set_guide_manage("Y");
		Peer bob = new Peer("Bob");
		bob.call("user_update", "f_status", "Offline");
		app().get_t_chatlist().insert(bob.userid, "", "Bob", "", 0);

		final ChatListActivity chats = open(ChatListActivity.class);
		assertTrue(wait_for(() -> screen(chats).contains("Offline"), 5000));
		ListView list = (ListView) chats.findViewById(R.id.lv_chatlist);
		View row = list.getChildAt(0);
		list.performItemClick(row, 0, 0);
		assertEquals("This user is offline.", ShadowToast.getTextOfLatestToast());
		// no activity may be started for an offline user
		assertFalse(shadowOf(app()).getNextStartedActivity() != null);
	}

	@Test
	public void a_row_reused_for_another_chat_keeps_showing_that_chat() throws Exception {
		register_app_user("Me");
		Peer ann = new Peer("Ann");
		Peer bob = new Peer("Bob");
		app().get_t_chatlist().insert(ann.userid, "", "Old Ann", "", 0);
		app().get_t_chatlist().insert(bob.userid, "", "Bob", "", 0);
		// Ann's row starts under a stale name so her late answer visibly changes it
		java.util.ArrayList<ChatListRow> rows = new java.util.ArrayList<ChatListRow>();
		rows.add(app().get_t_chatlist().select_userid(ann.userid));
		rows.add(app().get_t_chatlist().select_userid(bob.userid));
		ChatListAdapter adapter = new ChatListAdapter(open(SetHelpActivity.class), R.layout.chat_list_row, rows);
		View v = adapter.getView(0, null, null);
		// Ann's answer is on its way to the row (it renames her locally right after) ...
		long end = System.currentTimeMillis() + 5000;
		while (!"Ann".equals(app().get_t_chatlist().select_userid(ann.userid).f_name) && System.currentTimeMillis() < end) Thread.sleep(20);
		// ... when the row is scrolled to Bob (whose answer the server holds back meanwhile)
		synchronized (server) {
			// view v, built for Ann, is reused for Bob; running the main looper delivers Ann's
			// pending answer, which must not overwrite Bob's name
			adapter.getView(1, v, null);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertEquals("Bob", ((android.widget.TextView) v.findViewById(R.id.txt_name)).getText().toString());
		}
	}

	/**
	 * counts messages between a and b in either direction
	 */
	private static int count_between(String a, String b) throws Exception {
		org.json.JSONArray list = dump().getJSONArray("messages");
		int n = 0;
		for (int i = 0; i < list.length(); i++) {
			String from = list.getJSONObject(i).getString("from");
			String to = list.getJSONObject(i).getString("to");
			if (from.equals(a) && to.equals(b) || from.equals(b) && to.equals(a)) n++;
		}
		return n;
	}
}
