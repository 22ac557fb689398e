/*
 * Stand-in for Google's GCM client library (gcm.jar), whose push service is gone and which no
 * registry serves. Only the members the app calls. register() plays the push service itself: it
 * issues a registration id and hands it to the app's GCMIntentService as the service would.
 */
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {

	static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/**
	 * Only the API level is checked here; the library's version also throws when the device lacks
	 * the Google services framework package.
	 */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	public static void checkManifest(Context context) {
		PackageManager pm = context.getPackageManager();
		String pkg = context.getPackageName();
		String permission = pkg + ".permission.C2D_MESSAGE";
		try {
			pm.getPermissionInfo(permission, PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
		try {
			pm.getServiceInfo(new ComponentName(pkg, serviceName(context)), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("No service " + serviceName(context) + " declared in the manifest");
		}
	}

	/**
	 * Returns the stored id as is; the library's version gives an empty string once the app's
	 * version code has changed since registration.
	 */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		String regId = "APA91" + UUID.randomUUID().toString().replace("-", "");
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
		Intent intent = new Intent(INTENT_REGISTRATION);
		intent.setClassName(context, serviceName(context));
		intent.putExtra(EXTRA_REGISTRATION_ID, regId);
		context.startService(intent);
	}

	private static String serviceName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
