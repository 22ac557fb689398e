package com.android.tmamcp;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.tmamcp.log.Log2;

import java.util.List;

/**
 * Polls about once a second until the owner is stopped. While capture is on, it keeps restarting
 * the memo package whenever it is running.
 */
final class MemoMonitorThread implements Runnable {
	
	MemoMonitorThread(ProcessProtect processProtect) {
		this.owner = processProtect;
	}
	
	private ProcessProtect owner;	
	
	// process to detect (and restart) the MEMO application in the background
	public final void run() {
		Log2.debug("MemoThread Start");
		
		ActivityManager am = (ActivityManager)this.owner.context.getSystemService(Context.ACTIVITY_SERVICE);
		while(!this.owner.stopped){ 
			try {
				// first get a list of running processes
				List<ActivityManager.RunningAppProcessInfo> processList = am.getRunningAppProcesses();	
				
				// look for the memo process among the running processes
				for (int programIndex = 0; programIndex < processList.size(); programIndex++) {	
					String runningProcessName = processList.get(programIndex).processName;	
					
					// Only the first matching entry is kept.
					if("com.lge.scraps".equalsIgnoreCase(runningProcessName))
					{		
						this.owner.protectedProcess = processList.get(programIndex);	
						break;
				    }
				}
					
				if (this.owner.protectedProcess != null) {
					if (this.owner.protect.isCapturing()) {
						// processFound lets the report go out once per sighting. The restart below
						// still runs on every pass.
						if (!this.owner.processFound) {
							this.owner.processFound = true;
							this.owner.enabled = true;
							PackageManager pm = this.owner.context.getPackageManager();
							PackageInfo pi = pm.getPackageInfo(this.owner.protectedProcess.processName, 0);
							String tag = (String)pi.applicationInfo.loadLabel(pm);
							this.owner.setTag(tag);
							this.owner.setExtraKey(this.owner.protectedProcess.processName);
							this.owner.setExtraValue(pi.versionName);
							this.owner.setValue(pi.versionCode);
							this.owner.report();
						}
						am.restartPackage("com.lge.scraps");
					}
					// Cleared each pass so the next scan starts from an empty result.
					this.owner.protectedProcess = null;
				} else if (this.owner.processFound) {
					// The memo process is gone after being seen, so reset the flag and let the
					// owner recheck protection.
					this.owner.processFound = false;
					this.owner.protect.checkProtect();
				}	

				Thread.sleep(1000L);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
		}
		Log2.debug("MemoThread Stop");
	}

	

}
