/*
 * Stand-in for the Facebook Android SDK 3.x (a sign-in service that can't be had here): only the
 * members the app calls. App events are not logged.
 */
package com.facebook;

import android.content.Context;

public class AppEventsLogger {
	public static void activateApp(Context context) {
	}
}
