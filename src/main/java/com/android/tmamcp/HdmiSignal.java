package com.android.tmamcp;

/* package */ final class HdmiSignal {
    /**
     * One HDMI broadcast to watch: its action, the extra holding the state, and the read rule (1
     * int, 2 boolean, 3 string or name).
     */
    protected HdmiSignal(String action, String extraKey, int valueType) {
		this.action = action;
        this.extraKey = extraKey;
        this.valueType = valueType;
	}
	
	protected String action;
	protected String extraKey;
	protected int valueType;
}
