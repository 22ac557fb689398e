package com.android.tmamcp;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Owns the DirectoryObserver list for a set of paths and starts watching them on construction.
 */
public final class FileWatcherSet {
	/**
	 * Static so observers can reach it. Null means nothing is watching, and DirectoryObserver then
	 * adds no new observers.
	 */
	static ArrayList<DirectoryObserver> observers;
	ScreenCaptureWatcher owner;
	ArrayList<String> paths;
		
	public FileWatcherSet(ScreenCaptureWatcher owner, ArrayList<String> paths) {
		this.owner = owner;
		this.paths = paths;
	
		startWatchers();
	}

	private void startWatchers() {
		// Each missing directory is created first. All observers are listed before any of them
		// starts.
		observers = new ArrayList<DirectoryObserver>();
		
		Iterator<String> iterator = paths.iterator();
		while (iterator.hasNext()) {
			String path = iterator.next();
			File dir = new File(path);
			if (!dir.exists()) dir.mkdir();
			
			DirectoryObserver observer = new DirectoryObserver(this, path);
			observers.add(observer);
		}
		
		Iterator<DirectoryObserver> observerIterator = observers.iterator();
		while (observerIterator.hasNext()) {
			DirectoryObserver observer = observerIterator.next();
			observer.startWatching();
		}
	}
	
	protected final void stopWatchers() {
		// Uses the same class lock as DirectoryObserver, so no observer can be added between
		// stopping the list and nulling it.
		synchronized (FileWatcherSet.class) {
			if (observers != null) {
				Iterator<DirectoryObserver> iterator = observers.iterator();
				while (iterator.hasNext()) {
					DirectoryObserver observer = iterator.next();
					observer.stopWatching();
				}
				
				observers.clear();
				observers = null;
			}
		}
	}
}
