package com.android.tmamcp;

import android.content.Context;

import java.io.File;

public final class RootCheck extends ProtectModule {
	protected RootCheck(Context context, TMAMCP protect, ProcessListener listener) {
		super(301, context, protect, listener);
	}
	
	@Override
	protected final void start() {
		// Reset on each start, so a removed su clears the result. report() is called only when one
		// of the two paths exists.
		this.enabled = false;
		File binSu = new File(File.separator + "system" + File.separator + "bin" + File.separator + "su");
		if ((!this.enabled) && (binSu.exists()))
			this.enabled = true;
		
		File xbinSu = new File(File.separator + "system" + File.separator + "xbin" + File.separator + "su");
		if ((!this.enabled) && (xbinSu.exists()))
			this.enabled = true;
		
		if (this.enabled)
			report();
	}
}
