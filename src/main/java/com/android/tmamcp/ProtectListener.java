package com.android.tmamcp;

import com.android.tmamcp.log.Log2;

/**
 * Keeps TMAMCP.activeTypes in step with the reports from the modules.
 */
final class ProtectListener implements ProcessListener {
	private TMAMCP protect;		
	
	ProtectListener(TMAMCP tmamcp) {
		protect = tmamcp;
	}

	@Override
	public final void report(int typeCode, boolean flag, int eventType, String eventTag, String event, 
			String evtValue, String evtData, long startTime) {
		// typeCode must be in 300..308, because it indexes protectNames after subtracting 300.
		Log2.info("[noticeProtect >> " + TMAMCP.protectNames[typeCode - 300] 
				+ "]: " + flag);
		
		// Capture (308) is never added to activeTypes. It is rechecked on every report instead.
		if (308 == typeCode) {
			protect.checkProtectType(typeCode);
		} else {
			if (flag == true) {
				int i, found = 0;
				
				for (i = 0;  i < protect.activeTypes.size(); i++) {
					if (typeCode == protect.activeTypes.get(i)) {
						found = 1;
						break;
					}
				} //for
				
				// A type is added only once. A broadcast follows only when the new type is the
				// lowest code, which is the one currentProtectType returns.
				if (found != 1) {
					protect.activeTypes.add(typeCode);
					if (protect.currentProtectType() == typeCode) {
						protect.checkProtectType(typeCode);
					}
				}
			} else {
				for (int i = 0; i < protect.activeTypes.size(); i++) {
					if (typeCode == protect.activeTypes.get(i)) {
						protect.activeTypes.remove(i);
						
						// Only removing index 0, the lowest type after sorting, changes the
						// current type. Only then is the new lowest, or 300, rechecked.
						if (i == 0) {
							protect.checkProtectType(protect.currentProtectType());
						}
					} //if
				} //for
			}
		}
		
		// Only detections are written to the event log.
		if (flag) {
			protect.setEventLog(eventType, eventTag, event, evtValue, evtData, startTime);
		}
	}
	
}
