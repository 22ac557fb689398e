package com.android.tmamcp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Reports code 303 when one of several vendor HDMI broadcasts signals a connect or disconnect.
 */
public final class HdmiProtect extends ProtectModule {
	ArrayList<HdmiSignal> signals;
    private BroadcastReceiver hdmiReceiver ;
    
    protected HdmiProtect(Context context, TMAMCP protect, ProcessListener listener) {
    		super(303, context, protect, listener);
    		
    		hdmiReceiver = null;
    		
        // Each entry gives an action, the extra that holds the state, and how to read it. Type 1
        // is an int equal to 1, type 2 is a boolean, and type 3 is read from a string or from the
        // key name. HdmiReceiver takes the first entry whose action matches, so order matters.
        signals = new ArrayList<HdmiSignal>();
        
        signals.add(new HdmiSignal("com.lge.bridge.HDMI_STATUS", "status", 1));
        signals.add(new HdmiSignal("android.intent.action.HDMI_PLUG", "state", 1));
        signals.add(new HdmiSignal(AudioManager.ACTION_HDMI_AUDIO_PLUG, AudioManager.EXTRA_AUDIO_PLUG_STATE, 1));
        signals.add(new HdmiSignal("android.intent.action.HDMI_PLUGGED", "state", 2));
        signals.add(new HdmiSignal("android.intent.action.HDMI_AUDIO_PLUG", "state", 1));
        signals.add(new HdmiSignal("com.motorola.intent.action.externaldisplaystate", "hdmi", 1));
        signals.add(new HdmiSignal("com.motorola.intent.action.EXTDISP_STATUS_CONNECTION", "hdmi", 2));
        signals.add(new HdmiSignal("com.sonyericsson.intent.action.HDMI_EVENT", "com.sonyericsson.intent.extra.HDMI_STATE", 3));
        signals.add(new HdmiSignal("HDMI_CABLE_CONNECTED", "HDMI_CABLE_CONNECTED", 3));
        signals.add(new HdmiSignal("HDMI_CABLE_DISCONNECTED", "HDMI_CABLE_DISCONNECTED", 3));
        signals.add(new HdmiSignal("HDMI_CONNECTED", "HDMI_CONNECTED", 3));
        signals.add(new HdmiSignal("HDMI_DISCONNECTED", "HDMI_DISCONNECTED", 3));
    }
    
    @Override
    protected final void start() {
    		/* HDMI 이벤트를 수령 하기 위한 Intent를 필터링하여 HdmiReceiver로 전송한다 */
        IntentFilter hdmiFilter = new IntentFilter();
        Iterator<HdmiSignal> iterator = signals.iterator();
        
        while (iterator.hasNext()) {
        		HdmiSignal hdmiSignal = iterator.next();
        		hdmiFilter.addAction(hdmiSignal.action);
        		// The same category is added once per loop. The filter ends up with every listed
        		// action plus the default category.
        		hdmiFilter.addCategory(Intent.CATEGORY_DEFAULT);
        }

        hdmiReceiver = new HdmiReceiver(this);
		context.registerReceiver(hdmiReceiver, hdmiFilter);
    }

    @Override
    protected final void stop() {
    		if (hdmiReceiver != null) {
    			// Nulling the receiver lets stop run again without unregistering twice, which
    			// would throw IllegalArgumentException.
    			context.unregisterReceiver(hdmiReceiver);
			hdmiReceiver = null;
		}
    }
}
