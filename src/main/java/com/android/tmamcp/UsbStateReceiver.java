/*
 * Turns USB-related broadcasts into connect and disconnect decisions for UsbStateMonitor. Every
 * action is logged and passed to onStatus. The mass-storage connect and disconnect actions and the
 * battery plug state each set one of two flags, and any other action sets neither. The owner's
 * enabled flag then changes, with a report, only on a transition: connected while disabled, or
 * disconnected while enabled.
 */
package com.android.tmamcp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;

import com.android.tmamcp.log.Log2;

final class UsbStateReceiver extends BroadcastReceiver
{
    private UsbStateMonitor owner;

    UsbStateReceiver(UsbStateMonitor owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        Log2.trace("usb action-> " + action);
        this.owner.onStatus("usb action-> " + action);
        boolean connected = action.equalsIgnoreCase(Intent.ACTION_UMS_CONNECTED);
        boolean disconnected = action.equalsIgnoreCase(Intent.ACTION_UMS_DISCONNECTED);
        if ((connected) || (disconnected))
        {
            Log2.trace("" + action + ", status:" + this.owner.enabled + ", con(" + connected + ")dis(" + disconnected + ")");
            this.owner.onStatus("" + action + ", status:" + this.owner.enabled + ", con(" + connected + ")dis(" + disconnected + ")");
        }
        if (action.equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED))
        {
            // A missing plug extra reads as 0, which takes the default branch and counts as
            // disconnected.
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            switch (plugged)
            {
            case BatteryManager.BATTERY_PLUGGED_AC:
                // AC power counts as a connection only on su950 models with API level 8, otherwise falls through
                if ((this.owner.deviceModel.startsWith("su950")) && (this.owner.sdkVersion == Build.VERSION_CODES.FROYO))
                {
                    connected = true;
                    break;
                }
            // Unplugged, AC power on other devices and any other plug value all count as
            // disconnected.
            default:
                disconnected = true;
                break;
            // Only USB power counts as connected; a battery broadcast showing AC power on most
            // models therefore clears an earlier USB connection.
            case BatteryManager.BATTERY_PLUGGED_USB:
                connected = true;
                break;
            }
            Log2.trace("plugged -> " + plugged + ", status:" + this.owner.enabled + ", con(" + connected + ")dis(" + disconnected + ")");
            this.owner.onStatus("plugged -> " + plugged + ", status:" + this.owner.enabled + ", con(" + connected + ")dis(" + disconnected + ")");
        }
        // Both checks compare against the current flag, so repeated broadcasts in the same state
        // produce no further report.
        if ((connected) && (!this.owner.enabled))
        {
            Log2.event("@@@ USB Connect @@@");
            this.owner.enabled = true;
            this.owner.report();
        }
        if ((disconnected) && (this.owner.enabled))
        {
            Log2.event("@@@ USB Disconnect @@@");
            this.owner.enabled = false;
            this.owner.report();
        }
    }
}
