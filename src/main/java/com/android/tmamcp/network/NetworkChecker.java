/*
 * Answers connectivity questions for a stored Context, using the global airplane-mode setting and
 * the system's active network info.
 */
package com.android.tmamcp.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

/**
 * 네트워크 상태 확인
 */
public class NetworkChecker {
	private final Context context;

	public NetworkChecker(Context context) {
		this.context = context;
	}

	public boolean isAirplaneMode() {
		// The setting defaults to 0 when absent, which reads as off.
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	/* 사용할 수 있는 데이터 연결이 없음 */
	public boolean isWeakNetwork() {
		NetworkInfo info = activeNetwork();
		// No active network counts as weak, and so does one that is present but not connected.
		return info == null || !info.isConnected();
	}

	/* Wi-Fi 연결됨 */
	public boolean isConnected() {
		NetworkInfo info = activeNetwork();
		// True only for a connected Wi-Fi network; a connected mobile network gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private NetworkInfo activeNetwork() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service is treated like having no active network.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
