package com.android.tmamcp;

public interface ProcessListener {
	public abstract void report(int moduleType, boolean state, int value, String tag, String key, String extra1, String extra2, long extra3);
}
