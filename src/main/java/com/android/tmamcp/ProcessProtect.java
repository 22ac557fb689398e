package com.android.tmamcp;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.tmamcp.log.Log2;

import java.util.List;

public final class ProcessProtect extends ProtectModule {
	private String[] captureAppPackages = {
		"itectokyo.wfd",
		"com.pantech.app.miracast",
		"com.gmail.sampleuser.drocap2",
		"com.bw.picme.local",
		"com.be.picme",
		"com.geeksoft.screenshot",
		"jp.demoauthor.android.screencaptureshortcutfree",
		"jp.demoauthor.android.screencaptureshortcut",
		"com.screencapture22",
		"com.screencapture21",
		"com.exampledev.android.screenshotitfullnoroot",
		"com.exampledev.android.screenshotitfull",
		"com.exampledev.android.screenshotitfree",
		"fahrbot.apps.screen.demo",
		"fahrbot.apps.screen.pro1",
		"com.liveov.shotuxtrial",
		"com.liveov.shotux",
		"com.gowestj.websnap",
		"net.srcz.android.screenshot",
		"com.ms.screencastfree",
		"com.ms.screencast"
	};
	ActivityManager.RunningAppProcessInfo protectedProcess = null;
	/**
	 * Set by MemoMonitorThread and read by checkProcess from another thread.
	 */
	volatile boolean processFound = false;
	/**
	 * Starts true so the first start() launches the monitor. It is cleared on launch, so only one
	 * monitor thread runs at a time.
	 */
	volatile boolean stopped = true;
	
	protected ProcessProtect(Context context, TMAMCP protect, ProcessListener listener) {
		super(306, context, protect, listener);
	}

	@Override
	protected final void start() {
		Log2.info("<< START ProcessProtect >>");
		
		// Memo Protect
		if (deviceModel.startsWith("lg-f100")){
			// Memo monitoring runs only on lg-f100 models whose release does not start with "4".
			if (release.indexOf("4")!=0) {
				if (!stopped) {
					Log2.debug("running Remotethread");
				} else {
					stopped = false;
						new Thread(new MemoMonitorThread(this)).start();
				}
			}
		}
	}

	
	@Override
	protected final void stop() {
		Log2.info("<< STOP ProcessProtect >>");
		stopped = true;
	}

	/**
	 * Returns 105 when the memo process or a capture app is running, 0 otherwise. Once the memo
	 * process has been found, no scan is made.
	 */
	protected final int checkProcess() {
		Log2.info("<< checkProcess >>");
		
		// Memo Protect
		if (!processFound) {
			// get a list of running processes
			ActivityManager am = (ActivityManager)this.context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> processList = am.getRunningAppProcesses();
			
			// loop through the capture apps and the running processes to see if there matches
			for (int processIndex = 0; processIndex < this.captureAppPackages.length; processIndex++) {
				String capturePackageName = this.captureAppPackages[processIndex];
				for (int progIdx = 0; progIdx < processList.size(); progIdx++) {
					String runningAppsName = processList.get(progIdx).processName;
					
					// Is this process one of the capture apps -- if so, report it.
					if (runningAppsName.compareToIgnoreCase(capturePackageName) == 0) {
						try {
							this.enabled = true;
							PackageManager pm = this.context.getPackageManager();
							PackageInfo pi = pm.getPackageInfo(runningAppsName, 0);
							String tag = (String)pi.applicationInfo.loadLabel(pm);
							this.setTag(tag);
							this.setExtraKey(runningAppsName);
							this.setExtraValue(pi.versionName);
							this.setValue(pi.versionCode);
							this.report();
						} catch (Exception ex) {
							// A failed report still returns 105 below.
							ex.printStackTrace();
						}
						Log2.warn("Capture PROCESS("+runningAppsName+") RUN");
						return 105;
					}
				}
			}
			return 0;
		} else {
			Log2.warn("MEMO PROCESS RUN");
			return 105;
		}
		
	}
}
