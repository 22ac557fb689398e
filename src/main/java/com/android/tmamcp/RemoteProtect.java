package com.android.tmamcp;

import android.app.ActivityManager;
import android.content.Context;

import com.android.tmamcp.log.Log2;

import java.util.ArrayList;

public final class RemoteProtect extends ProtectModule {
	
	/**
	 * Starts true so the first start() launches the thread. stop() only sets the flag, and the
	 * thread exits after its current pass.
	 */
	volatile boolean stopped = true;
	ActivityManager.RunningAppProcessInfo protectedProcess = null;
	ArrayList<WatchEntry> watchList = new ArrayList<WatchEntry>();
	
	protected RemoteProtect(Context context, TMAMCP protect, ProcessListener listener) {
		super(307, context, protect, listener);
			
		// Order matters because the monitor stops at the first running entry. The arguments are
		// name, mode and threshold.
		this.watchList.add(new WatchEntry("com.rsupport.srn", 1, 0));
		this.watchList.add(new WatchEntry("com.rsupport.engine.input2", 1, 0));
		this.watchList.add(new WatchEntry("com.lge.osp", 2, 0));
		this.watchList.add(new WatchEntry("com.rsupport.rs.activity.rsupport", 3, 3));
		this.watchList.add(new WatchEntry("com.rsupport.mvagent", 4, 5));
		this.watchList.add(new WatchEntry("com.mymobiler", 1, 0));
		this.watchList.add(new WatchEntry("com.mymobiler.android", 1, 0));
	}

	@Override
	protected final void start() {
		if (!this.stopped) {
			Log2.debug("running Remotethread");
		}else {
			this.stopped = false;
			new Thread(new RemoteMonitorThread(this)).start();
		}
	}

	@Override
	protected final void stop() {
		this.stopped = true;
	}
}
