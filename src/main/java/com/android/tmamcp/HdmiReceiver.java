package com.android.tmamcp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.tmamcp.log.Log2;

import java.util.Iterator;

/**
 * Turns a matched HDMI broadcast into connected or disconnected. It reports only when that changes
 * the module's state.
 */
final class HdmiReceiver extends BroadcastReceiver {
	private HdmiProtect hdmi;
	
	HdmiReceiver(HdmiProtect hdmiProtect) {
		hdmi = hdmiProtect;
	}
	
    @Override
    public final void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        
        Log2.info("hdmi action -> " + intentAction);
        
        HdmiSignal signal = null;

        Iterator<HdmiSignal> iterator = hdmi.signals.iterator();
        
        while (iterator.hasNext()) {
        		HdmiSignal hdmiSignal = iterator.next();
        		// Actions are matched ignoring case, and the first matching entry wins.
        		if (intentAction.equalsIgnoreCase(hdmiSignal.action)) {
        			signal = hdmiSignal;
	                break;
	            }
        }
        
        if (signal != null) {
        		String evtValue = null;
        		boolean isConnected = false;
        		
        		/* HdmiSignal에서 설정된 값에 맞춰 객체의 값을 확인하여 "connected" or "disconnected" */
        		switch (signal.valueType) {
        		case 1:
        			// A missing extra reads as -1, so an absent value counts as disconnected.
        			isConnected = intent.getIntExtra(signal.extraKey, -1) == 1;
        			break;
        			
        		case 2:
        			isConnected = intent.getBooleanExtra(signal.extraKey, false);
        			break;
        			
        		case 3:
        			// For the Sony extra, only the string HDMI_IN_USE means connected. For other
        			// type-3 entries the key is the action name itself. A name ending in
        			// "_CONNECTED" means connected; HDMI_DISCONNECTED ends in "SCONNECTED", so it
        			// does not match.
        			if ( signal.extraKey.equalsIgnoreCase("com.sonyericsson.intent.extra.HDMI_STATE") == true) {
        				evtValue = intent.getStringExtra(signal.extraKey);
        				if (evtValue != null && evtValue.equalsIgnoreCase("HDMI_IN_USE")) {
        	        		isConnected = true;
        				} else {
        	        		isConnected = false;
        				}
        				break;
        			} else if (signal.extraKey.endsWith("_CONNECTED") == true) {
        				isConnected = true;
        				break;
        			}
        			isConnected = false;
        			break;
        		default:
        			isConnected = false;
        			break;
        		}
        		
        		/* 이벤트 값 지정 */
        		evtValue = intentAction + " (" + isConnected + ")";
        		hdmi.onStatus(evtValue);
        		
        		// Repeated broadcasts of an unchanged state report nothing.
        		if (isConnected == true && hdmi.enabled == false) {
        			Log2.warn("@@@ HDMI Connect @@@");
                    	hdmi.enabled = true;
                        hdmi.report();
        		} else if (isConnected == false && hdmi.enabled == true) {
        			Log2.warn("@@@ HDMI DisConnect @@@");
        			hdmi.enabled = false;
        			hdmi.report();
        		}
        }
    }
}
