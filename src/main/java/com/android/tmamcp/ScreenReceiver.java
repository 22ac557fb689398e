package com.android.tmamcp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.tmamcp.log.Log2;

/* package */ final class ScreenReceiver extends BroadcastReceiver {
	/**
	 * screenOff is set before pause or resume, because pausing keeps capture protection running
	 * while the screen is off.
	 */
	private TMAMCP protect;		

	ScreenReceiver(TMAMCP tmamcp) {
		protect = tmamcp;
	}
		
	@Override
	public final void onReceive(Context context, Intent i) {
		String action = i.getAction();
		if (action.equals(Intent.ACTION_SCREEN_ON)) {
			Log2.debug("SCREEN_ON [resume]");
			protect.screenOff = false;
			protect.resume();
		} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			Log2.debug("SCREEN_OFF [pause]");
			protect.screenOff = true;
			protect.pause();
		}
	}
}
