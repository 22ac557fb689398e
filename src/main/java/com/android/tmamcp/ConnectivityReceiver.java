/*
 * Handles connectivity-change broadcasts for a NetworkMonitor. Each one is passed to the owner's
 * status callback. The owner's inherited enabled flag is then treated as the last known connection
 * state, and it is flipped and reported only when NetworkChecker's answer differs from it.
 * Repeated broadcasts with no change therefore produce no report.
 */
package com.android.tmamcp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.tmamcp.log.Log2;
import com.android.tmamcp.network.NetworkChecker;

final class ConnectivityReceiver extends BroadcastReceiver
{
    private NetworkMonitor owner;

    ConnectivityReceiver(NetworkMonitor owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
            return;
        NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        this.owner.onStatus("CONN_ACTION type[" + networkInfo.getType() + "] state[" + networkInfo.getState() + "]");
        NetworkChecker networkChecker = new NetworkChecker(this.owner.context);
        // The state comes from NetworkChecker, not from the broadcast's NetworkInfo, which is only
        // logged.
        if ((!this.owner.enabled) && (networkChecker.isConnected()))
        {
            Log2.event("@@@ WIFI Connect @@@");
            this.owner.enabled = true;
            this.owner.report();
        }
        else if ((this.owner.enabled) && (!networkChecker.isConnected()))
        {
            Log2.event("@@@ WIFI DisConnect @@@");
            this.owner.enabled = false;
            this.owner.report();
        }
    }
}
