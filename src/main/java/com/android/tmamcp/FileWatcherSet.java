package com.android.tmamcp;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public final class FileWatcherSet {
	static ArrayList observers;
	ScreenCaptureWatcher owner;
	ArrayList paths;
		
	public FileWatcherSet(ScreenCaptureWatcher owner, ArrayList paths) {
		this.owner = owner;
		this.paths = paths;
	
		startWatchers();
	}

	private void startWatchers() {
		observers = new ArrayList();
		
		Iterator iterator = paths.iterator();
		while (iterator.hasNext()) {
			String path = (String)iterator.next();
			File dir = new File(path);
			if (!dir.exists()) dir.mkdir();
			
			DirectoryObserver observer = new DirectoryObserver(this, path);
			observers.add(observer);
		}
		
		Iterator iterator2 = observers.iterator();
		while (iterator2.hasNext()) {
			DirectoryObserver observer = (DirectoryObserver)iterator2.next();
			observer.startWatching();
		}
	}
	
	protected final void stopWatchers() {
		synchronized (FileWatcherSet.class) {
			if (observers != null) {
				Iterator iterator = observers.iterator();
				while (iterator.hasNext()) {
					DirectoryObserver observer = (DirectoryObserver)iterator.next();
					observer.stopWatching();
				}
				
				observers.clear();
				observers = null;
			}
		}
	}
}
