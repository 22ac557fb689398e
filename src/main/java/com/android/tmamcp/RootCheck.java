package com.android.tmamcp;

import android.content.Context;

import java.io.File;

public final class RootCheck extends ProtectModule {
	protected RootCheck(Context context, TMAMCP protect, ProcessListener listener) {
		super(301, context, protect, listener);
	}
	
	@Override
	protected final void start() {
		boolean hasSU = false;
		this.enabled = hasSU;
		File binSu = new File(new StringBuilder(String.valueOf(File.separator)).append("system").append(File.separator).append("bin").append(File.separator).append("su").toString());
		if ((!this.enabled) && (binSu.exists()))
			this.enabled = true;
		
		File xbinSu = new File(new StringBuilder(String.valueOf(File.separator)).append("system").append(File.separator).append("xbin").append(File.separator).append("su").toString());
		if ((!this.enabled) && (xbinSu.exists()))
			this.enabled = true;
		
		if (this.enabled)
			report();
	}
}
