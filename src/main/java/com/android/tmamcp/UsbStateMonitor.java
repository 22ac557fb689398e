package com.android.tmamcp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Iterator;

public final class UsbStateMonitor extends ProtectModule
{
    private BroadcastReceiver receiver = null;
    private ArrayList actions = new ArrayList();

    protected UsbStateMonitor(Context context, TMAMCP tmamcp, ProcessListener listener)
    {
        super(304, context, tmamcp, listener);
        this.actions.add("android.intent.action.BATTERY_CHANGED");
        this.actions.add("android.intent.action.MEDIA_SHARED");
        this.actions.add("android.intent.action.UMS_CONNECTED");
        this.actions.add("android.intent.action.UMS_DISCONNECTED");
        this.actions.add("android.hardware.USb.ACTION_USB_STATE");
        this.actions.add("android.hardware.Usb.ACTION_USB_CONNECTED");
        this.actions.add("android.hardware.Usb.ACTION_USB_DISCONNECTED");
        this.actions.add("android.hardware.usb.action.USB_STATE");
    }

    @Override
    protected final void start()
    {
        IntentFilter filter = new IntentFilter();
        Iterator iterator = this.actions.iterator();
        while (true)
        {
            if (!iterator.hasNext())
            {
                this.receiver = new UsbStateReceiver(this);
                this.context.registerReceiver(this.receiver, filter);
                return;
            }

            filter.addAction((String)iterator.next());
        }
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
