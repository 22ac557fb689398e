package com.android.tmamcp;

import android.content.Context;
import android.os.Build;

import com.android.tmamcp.common.TMAMDefine;

/**
 * Base for the protect modules. protectId, expected in 301..308, picks the event type, and report
 * passes the current state to the listener.
 */
public class ProtectModule implements TMAMDefine {
	private ProcessListener listener;
	private int protectId;
	protected Context context;
	protected TMAMCP protect;
	private long startTime;
	private String extraKey;
	private String tag;
	private String extraValue;
	private String value;
	private int eventType;
	protected boolean enabled;
	protected String deviceModel;
	protected int sdkVersion;
	protected String release;
	private boolean unused;
	
	protected ProtectModule(int protectId, Context context, 
			TMAMCP protect, ProcessListener listener) {
		this.unused = false;
		
		this.protectId = protectId;
		this.context = context;
		this.protect = protect;
		this.listener = listener;
		
		this.enabled = false;
		// Lowercased once, so subclasses compare against lowercase model names.
		this.deviceModel = Build.MODEL.toLowerCase();
		this.sdkVersion = Build.VERSION.SDK_INT;
		this.release = Build.VERSION.RELEASE;
		
		/* 보호 종류별 이벤트 타입 */
		switch (this.protectId) {
		// Any other id gets -1, and report then sends nothing.
		case 301 :
			this.eventType = 4;
			break;
		case 302 :
			this.eventType = 7;
			break;
		case 303 :
			this.eventType = 3;
			break;
		case 304 :
			this.eventType = 2;
			break;
		case 305 :
			this.eventType = 8;
			break;
		case 306 :
			this.eventType = 6;
			break;
		case 307 :
			this.eventType = 1;
			break;
		case 308 :
			this.eventType = 5;
			break;
		default :
			this.eventType = -1;
			break;
		}

		this.tag = null;
		this.extraKey =null;
		this.extraValue =null;
		this.value =null;
		this.startTime = 0;
	}
	
	protected void stop() {}
	
	protected final void setTag(String fTag) {
		this.tag = fTag;
	}

	protected final void setValue(int fValue) {
		this.value = String.valueOf(fValue);
	}

	protected final void setExtraKey(String fExtraKey) {
		this.extraKey = fExtraKey;
	}

	protected final void setExtraValue(String fExtraValue) {
		this.extraValue = fExtraValue;
	}

	/**
	 * Does nothing here. HdmiReceiver calls it with every status.
	 */
	protected final void onStatus(String status) {

	}
	
	/**
	 * Sends the current state even when it is false, so the listener can remove the type. The
	 * start time sent is always 0.
	 */
	protected final void report() {
		if (eventType >= 0) {
			listener.report(protectId, enabled, eventType, tag, 
					extraKey, extraValue, value, 0L);
		}
	}
	
	protected final boolean isEnabled() {
		return this.enabled;
	}

	protected void start() {}
    
}
