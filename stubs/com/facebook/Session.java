/*
 * Stand-in for the Facebook Android SDK 3.x (a sign-in service that can't be had here): only the
 * members the app calls. Signing in opens the session at once, with no login UI, for the
 * Facebook account that the JVM property "facebook.account" names; with no such setting it fails.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession = null;

	private SessionState state = SessionState.CREATED;
	private String accessToken = "";

	public Session(Context context) {
	}

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	public static synchronized void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		String account = System.getProperty("facebook.account", "");
		Exception error = null;
		if (account.length() > 0) {
			session.accessToken = account;
			session.state = SessionState.OPENED;
		} else {
			session.state = SessionState.CLOSED_LOGIN_FAILED;
			error = new FacebookException("Log in attempt failed.");
		}
		if (callback != null) callback.call(session, session.state, error);
		return session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public String getAccessToken() {
		return accessToken;
	}

	// no login screen runs here, so no login waits for this result
	public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		accessToken = "";
		state = SessionState.CLOSED;
	}
}
