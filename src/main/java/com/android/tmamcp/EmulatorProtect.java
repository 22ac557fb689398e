package com.android.tmamcp;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Reports code 302 when the device looks like an emulator.
 */
public final class EmulatorProtect extends ProtectModule {

    protected EmulatorProtect(Context context, TMAMCP protect, ProcessListener listener) {
    		super(302, context, protect, listener);
    }

    @Override
    protected final void start() {
        /* Emulator : sdk, bluestacks */

    		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String macAddress = null;
    		
    		if (wifiInfo != null) {
    			 macAddress = wifiInfo.getMacAddress();
    		}
            
            // With a MAC address, only a model containing "bluestacks" counts. Without one, only
            // the exact models "sdk" or "android dev phone 1" count. deviceModel is already
            // lowercased.
            enabled = false;
            
            if (macAddress != null) {
            		if (deviceModel.indexOf("bluestacks") >= 0) {
                    enabled = true;
                }
            } else if (deviceModel.compareToIgnoreCase("sdk") == 0 ||
                    deviceModel.compareToIgnoreCase("android dev phone 1") == 0) {
                enabled = true;
            }

            // Reports only a detection, never a clear.
            if (enabled) {
            		report();
            }
    }
}
