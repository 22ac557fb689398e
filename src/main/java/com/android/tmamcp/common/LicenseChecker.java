/*
 * Decides whether the app may run. It reads the app key and server address from the manifest
 * meta-data, then asks that server's CheckLicense.jsp, through TMAMData.send, to approve the key.
 * check does the work, and verify is an instance shortcut that sends no ad id.
 */
package com.android.tmamcp.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 라이선스 확인
 * 앱 키와 서버 주소는 앱 manifest 의 meta-data (TMAM_APP_KEY, TMAM_SERVER_URL) 에서 읽는다.
 * 라이선스 서버가 키를 승인할 때만 0, 그 외(키 없음, 서버 없음, 다른 응답)는 거부 코드.
 */
public class LicenseChecker {
	public static final int LICENSE_OK = 0;
	public static final int LICENSE_REFUSED = 108;

	private static final String META_APP_KEY = "TMAM_APP_KEY";
	private static final String META_SERVER_URL = "TMAM_SERVER_URL";

	public LicenseChecker() {
	}

	public static int check(Context context, String userId, String adId) {
		String appKey = getAppKey(context);
		String serverUrl = getServerUrl(context);
		// Missing meta-data reads as an empty string, so if either value is absent the license is
		// refused without any network call.
		if (appKey.length() == 0 || serverUrl.length() == 0) {
			return LICENSE_REFUSED;
		}
		HttpRequest request = new HttpRequest(serverUrl + "/CheckLicense.jsp");
		request.addParam(HttpRequest.PARAM_APP_KEY, appKey);
		if (userId != null) request.addParam(HttpRequest.PARAM_USER_ID, userId);
		if (adId != null) request.addParam(HttpRequest.PARAM_AD_ID, adId);
		// Only a reply whose first line is exactly "OK" grants the license; an HTTP error code,
		// "network" or any other text maps to LICENSE_REFUSED.
		return "OK".equals(TMAMData.send(request)) ? LICENSE_OK : LICENSE_REFUSED;
	}

	public int verify(Context context, String userId) {
		return check(context, userId, null);
	}

	public static String getServerUrl(Context context) {
		return meta(context, META_SERVER_URL);
	}

	public static String getAppKey(Context context) {
		return meta(context, META_APP_KEY);
	}

	private static String meta(Context context, String name) {
		try {
			// A package that can't be found, a null metaData bundle and an absent or null entry
			// all fall through to "", so callers never get null.
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.getString(name) != null) {
				return info.metaData.getString(name);
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return "";
	}
}
