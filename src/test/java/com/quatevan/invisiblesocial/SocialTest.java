package com.quatevan.invisiblesocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

// Social sign-in (Settings) and the address tab: friends listed, invited, paired.
public class SocialTest extends AppDriver {

	private Peer me;
	private Peer bob;

	// Facebook: me with friends Bob (an app user) and Carol (not one); signed in through Settings
	private void facebook_signed_in() throws Exception {
		me = register_app_user("Me");
		bob = new Peer("Bob");
		call(null, "/SETUP/facebook", "id", "fb_bob", "name", "Bob B", "userid", bob.userid);
		call(null, "/SETUP/facebook", "id", "fb_carol", "name", "Carol C");
		call(null, "/SETUP/facebook", "id", "fb_me", "name", "Me M", "friends", "fb_bob,fb_carol");
		System.setProperty("facebook.account", "fb_me");

		Activity social = open(SetSocialActivity.class);
		click(social, R.id.btn_facebook);
		assertTrue(wait_for(() -> app().get_facebook_userid().equals("fb_me") && "fb_me".equals(social_id("facebook_id")), 5000));
	}

	// Twitter: me followed by Bob (an app user) and Dan (not one); signed in through Settings and the browser
	private void twitter_signed_in() throws Exception {
		me = register_app_user("Me");
		bob = new Peer("Bob");
		call(null, "/SETUP/twitter", "id", "201", "screen_name", "bobby", "name", "Bob B", "userid", bob.userid);
		call(null, "/SETUP/twitter", "id", "202", "screen_name", "dan", "name", "Dan D");
		call(null, "/SETUP/twitter", "id", "200", "screen_name", "meme", "name", "Me M", "friends", "201,202");

		Activity social = open(SetSocialActivity.class);
		click(social, R.id.btn_twitter);
		final Intent[] browser = new Intent[1];
		assertTrue(wait_for(() -> (browser[0] = shadowOf(app()).getNextStartedActivity()) != null, 5000));
		assertEquals(Intent.ACTION_VIEW, browser[0].getAction());

		// the user signs in on the authorization page, which sends the browser back to the app
		HttpURLConnection page = (HttpURLConnection) new URL(browser[0].getDataString() + "&screen_name=meme").openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		open(SetSocialActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
		assertTrue(wait_for(() -> app().Twitter_LoginStatus && "200".equals(social_id("twitter_id")), 5000));
	}

	private static View row(Activity address, String name) {
		ListView list = (ListView) address.findViewById(R.id.lv_contactlist);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (((TextView) v.findViewById(R.id.txt_name)).getText().toString().equals(name)) return v;
		}
		return null;
	}

	@Test
	public void facebook_friend_who_uses_the_app_is_paired() throws Exception {
		facebook_signed_in();
		final AddressActivity address = open(AddressActivity.class);
		assertTrue(wait_for(() -> row(address, "Bob B") != null && row(address, "Carol C") != null, 8000));

		row(address, "Bob B").findViewById(R.id.btn_invite).performClick();
		assertTrue(wait_for(() -> app().get_t_paring().select_userid(bob.userid) != null, 5000));
		assertEquals("fb_bob", app().get_t_paring().select_userid(bob.userid).f_phonenumber);
		assertEquals("http://profile.facebook.example/PICTURE/fb_bob.png", app().get_t_paring().select_userid(bob.userid).f_idphoto_url);

		PairingActivity pairing = open(PairingActivity.class);
		assertTrue(screen(pairing).contains("Bob B"));
	}

	@Test
	public void facebook_friend_without_a_picture_is_listed_with_the_others() throws Exception {
		facebook_signed_in();
		call(null, "/SETUP/facebook", "id", "fb_zed", "name", "Zed Z", "picture", "none");
		call(null, "/SETUP/facebook", "id", "fb_me", "name", "Me M", "friends", "fb_zed,fb_bob,fb_carol");
		final AddressActivity address = open(AddressActivity.class);
		assertTrue(wait_for(() -> row(address, "Zed Z") != null && row(address, "Bob B") != null && row(address, "Carol C") != null, 8000));
	}

	@Test
	public void facebook_friend_who_does_not_use_the_app_gets_a_feed_invite() throws Exception {
		facebook_signed_in();
		final AddressActivity address = open(AddressActivity.class);
		assertTrue(wait_for(() -> row(address, "Carol C") != null, 8000));

		// found by a name search
		type(address, R.id.edt_search, "car");
		click(address, R.id.search_icon);
		final ListView list = (ListView) address.findViewById(R.id.lv_contactlist);
		assertTrue(wait_for(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 5000));
		row(address, "Carol C").findViewById(R.id.btn_invite).performClick();
		assertTrue(wait_for(() -> feeds().length() == 1, 5000));
		JSONObject post = feeds().getJSONObject(0);
		assertEquals("fb_carol", post.getString("to"));
		assertEquals("fb_me", post.getString("from"));
	}

	@Test
	public void twitter_follower_is_paired_or_invited_with_a_tweet() throws Exception {
		twitter_signed_in();
		final AddressActivity address = open(AddressActivity.class);
		click(address, R.id.enable_tw);
		assertTrue(wait_for(() -> row(address, "Bob B") != null && row(address, "Dan D") != null, 8000));

		row(address, "Bob B").findViewById(R.id.btn_invite).performClick();
		assertTrue(wait_for(() -> app().get_t_paring().select_userid(bob.userid) != null, 5000));

		row(address, "Dan D").findViewById(R.id.btn_invite).performClick();
		assertTrue(wait_for(() -> dump_tweets().length() == 1, 5000));
		assertTrue(dump_tweets().getJSONObject(0).getString("text").startsWith("@dan Join the Invisible Social"));
	}

	@Test
	public void followers_loading_stay_in_the_twitter_list_when_the_user_switches_to_facebook() throws Exception {
		twitter_signed_in();
		final AddressActivity address = open(AddressActivity.class);
		click(address, R.id.enable_tw);
		click(address, R.id.enable_fb);
		assertFalse(wait_for(() -> row(address, "Bob B") != null || row(address, "Dan D") != null, 3000));
		click(address, R.id.enable_tw);
		assertTrue(wait_for(() -> row(address, "Bob B") != null && row(address, "Dan D") != null, 8000));
	}

	@Test
	public void signed_out_tab_asks_to_sign_in_in_settings() throws Exception {
		register_app_user("Me");
		AddressActivity address = open(AddressActivity.class);
		idle(300);
		assertEquals("You need login Facebook in Setting Page", alert());
		click(address, R.id.enable_tw);
		idle(300);
		assertEquals("You need login Twitter in Setting Page", alert());
	}

	@Test
	public void facebook_sign_in_fails_without_an_account() throws Exception {
		register_app_user("Me");
		Activity social = open(SetSocialActivity.class);
		click(social, R.id.btn_facebook);
		idle(300);
		assertEquals("Request failed. Please try again.", alert());
		assertEquals("", app().get_facebook_userid());
	}

	@Test
	public void blocked_users_invite_is_refused() throws Exception {
		facebook_signed_in();
		app().get_t_block().insert(bob.userid, "Bob", "");
		final AddressActivity address = open(AddressActivity.class);
		assertTrue(wait_for(() -> row(address, "Bob B") != null, 8000));
		row(address, "Bob B").findViewById(R.id.btn_invite).performClick();
		assertTrue(wait_for(() -> alert().equals("Blocked Pairings"), 5000));
		assertFalse(app().get_t_paring().select_userid(bob.userid) != null);
	}

	private String social_id(String key) {
		try {
			return dump().getJSONObject("users").getJSONObject(me.userid).getString(key);
		} catch (Exception e) {
			return null;
		}
	}

	private static JSONArray feeds() {
		try {
			return dump().getJSONArray("feeds");
		} catch (Exception e) {
			return new JSONArray();
		}
	}

	private static JSONArray dump_tweets() {
		try {
			return dump().getJSONArray("tweets");
		} catch (Exception e) {
			return new JSONArray();
		}
	}
}
