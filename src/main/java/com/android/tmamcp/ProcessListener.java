package com.android.tmamcp;

public interface ProcessListener {
	/**
	 * One call carries all the fields of a single event.
	 */
	public abstract void report(int typeCode, boolean flag, int eventType, String eventTag, String event, String evtValue, String evtData, long startTime);
}
