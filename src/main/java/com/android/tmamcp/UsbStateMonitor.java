/*
 * Watches for USB and power-source changes while started. The constructor lists the broadcast
 * actions to hear, start registers a UsbStateReceiver for all of them, and stop unregisters it.
 * The receiver decides from these broadcasts whether to flip and report this module's enabled
 * flag.
 */
package com.android.tmamcp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

public final class UsbStateMonitor extends ProtectModule
{
    private BroadcastReceiver receiver = null;
    private ArrayList<String> actions = new ArrayList<String>();

    protected UsbStateMonitor(Context context, TMAMCP tmamcp, ProcessListener listener)
    {
        super(304, context, tmamcp, listener);
        // Battery-changed is a sticky broadcast, so registering for it delivers the current
        // charging state straight away.
        this.actions.add(Intent.ACTION_BATTERY_CHANGED);
        this.actions.add(Intent.ACTION_MEDIA_SHARED);
        this.actions.add(Intent.ACTION_UMS_CONNECTED);
        this.actions.add(Intent.ACTION_UMS_DISCONNECTED);
        // IntentFilter matches action strings exactly, so each spelling here is a separate action.
        this.actions.add("android.hardware.USb.ACTION_USB_STATE");
        this.actions.add("android.hardware.Usb.ACTION_USB_CONNECTED");
        this.actions.add("android.hardware.Usb.ACTION_USB_DISCONNECTED");
        this.actions.add("android.hardware.usb.action.USB_STATE");
    }

    @Override
    protected final void start()
    {
        IntentFilter filter = new IntentFilter();
        for (String action : this.actions)
            filter.addAction(action);
        this.receiver = new UsbStateReceiver(this);
        this.context.registerReceiver(this.receiver, filter);
    }

    @Override
    protected final void stop()
    {
        if (this.receiver != null)
        {
            this.context.unregisterReceiver(this.receiver);
            this.receiver = null;
        }
    }
}
