package com.android.tmamcp;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.tmamcp.log.Log2;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

/**
 * Polls the watch list. It reports once when a watched tool turns active and once when it stops
 * being active.
 */
final class RemoteMonitorThread implements Runnable {
	
	private RemoteProtect owner;

	RemoteMonitorThread(RemoteProtect remoteProtect) {
		this.owner = remoteProtect;
	}

	public final void run() {
		Log2.debug(">>> RemoteThread Start <<<");
		while (!this.owner.stopped) {
			try {
				ActivityManager activityManager = (ActivityManager)this.owner.context.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
				// Entries are tried in list order, and the first one found running ends the scan.
				Iterator<WatchEntry> iterator = this.owner.watchList.iterator();
				while ((iterator.hasNext())) {
					WatchEntry entry = iterator.next();
					for (int programIndex = 0; programIndex < processList.size(); programIndex++) {
						ActivityManager.RunningAppProcessInfo processInfo = processList.get(programIndex);
						String runningAppName = processInfo.processName;
						if (!runningAppName.equalsIgnoreCase(entry.processName)) {
							continue;
						}
						this.owner.protectedProcess = processInfo;
						int mode = entry.mode;
						int threshold = entry.threshold;

						// an importance below IMPORTANCE_SERVICE marks the remote tool as active
						if (mode == 1) {
							// Mode 1 counts as active whenever the process runs. Mode 2 keeps the
							// importance the system reported.
							this.owner.protectedProcess.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE;
							break;
						}
						else if (mode == 3 || mode == 4)
						{
							Runtime runtime = Runtime.getRuntime();
							String columns[] = null;
							Process top = null;
							try {
								top = runtime.exec("top -n 1");
								BufferedReader reader = new BufferedReader(new InputStreamReader(top.getInputStream()));
								String line = null;
								while ((line = reader.readLine()) != null) {
									columns = line.trim().split("[ ]+");
									// The row whose first column equals the pid is used. If no row
									// matches, the loop ends with line null.
									if (columns[0].equalsIgnoreCase(String.valueOf(this.owner.protectedProcess.pid))) {
										break;
									}
								}
								// the process does not appear in the top output
								if (line == null) {
									continue;
								}

								if (mode == 3)
								{
									// The second column is read as CPU percent. For example, "5%"
									// gives 5, which is above threshold 3, so the tool counts as
									// active.
									int cpuPercentage = Integer.parseInt(columns[1].replace("%", ""));
									Log2.debug(line);
									if (cpuPercentage > threshold)
										this.owner.protectedProcess.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE;
									else
										this.owner.protectedProcess.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
								}
								else if (mode == 4)
								{
									// The fourth column is compared as an integer, and a value at
									// or below the threshold counts as active.
									int cpuTime = Integer.parseInt(columns[3]);
									Log2.debug(line);
									if (cpuTime <= threshold)
										this.owner.protectedProcess.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE;
									else
										this.owner.protectedProcess.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
								}
							}
							catch (Exception ex2) {
								Log2.error("Process Manager", "Unable to execute top command");
								ex2.fillInStackTrace();
							}
							finally {
								// the finished top and its streams are let go each round
								if (top != null) top.destroy();
							}
						}

					}

					// a watched process was found; the remaining entries are skipped
					if (this.owner.protectedProcess != null) {
						break;
					}
				}

				if (this.owner.protectedProcess != null)
				{
					// Any importance under IMPORTANCE_SERVICE counts as active.
					if (this.owner.protectedProcess.importance < ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
						if (!this.owner.enabled) {
							PackageManager packageManager = this.owner.context.getPackageManager();
							PackageInfo packageInfo = packageManager.getPackageInfo(this.owner.protectedProcess.processName, 0);
							this.owner.setTag(packageInfo.applicationInfo.loadLabel(packageManager).toString());
							this.owner.setExtraKey(this.owner.protectedProcess.processName);
							this.owner.setExtraValue(packageInfo.versionName);
							this.owner.setValue(packageInfo.versionCode);
							// enabled once the report can be made
							this.owner.enabled = true;
							this.owner.report();
						}
						// Active tools are rechecked every 3 s, others every 1.5 s.
						Thread.sleep(3000L);
					} else {
						// Falling back to inactive reports once, then stays quiet until the next
						// change.
						Thread.sleep(1500L);
						if (this.owner.enabled) {
							this.owner.enabled = false;
							this.owner.report();
						}
					}
					this.owner.protectedProcess = null;
				} else {
					Thread.sleep(1500L);
					if (this.owner.enabled) {
						this.owner.enabled = false;
						this.owner.report();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// Cleared so the next pass does not reuse a stale match. The sleep keeps a
				// repeating failure from spinning.
				this.owner.protectedProcess = null;
				try {
					Thread.sleep(1500L);
				} catch (InterruptedException e) {
				}
			}
		}
		Log2.debug("RemoteThread stop");
	}
}
