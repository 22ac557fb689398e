/*
 * Watches connectivity while started: start registers a ConnectivityReceiver for
 * connectivity-change broadcasts, which updates this module's enabled flag and reports changes,
 * and stop unregisters it.
 */
package com.android.tmamcp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public final class NetworkMonitor extends ProtectModule
{
    private BroadcastReceiver receiver = null;

    protected NetworkMonitor(Context context, TMAMCP tmamcp, ProcessListener listener)
    {
        super(305, context, tmamcp, listener);
    }

    @Override
    protected final void start()
    {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        this.receiver = new ConnectivityReceiver(this);
        this.context.registerReceiver(this.receiver, filter);
    }

    @Override
    protected final void stop()
    {
        // The null check makes stop a no-op before start or when repeated, since unregistering a
        // receiver that is not registered throws.
        if (this.receiver != null)
        {
            this.context.unregisterReceiver(this.receiver);
            this.receiver = null;
        }
    }
}
