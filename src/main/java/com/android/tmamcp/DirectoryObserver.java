package com.android.tmamcp;

import android.os.FileObserver;

import com.android.tmamcp.log.Log2;

import java.io.File;
import java.util.Iterator;

/**
 * Watches one directory for a FileWatcherSet. A subdirectory created inside it gets its own
 * observer, and image files written into it are deleted or overwritten through the set's owner.
 */
public final class DirectoryObserver extends FileObserver {
	public DirectoryObserver(FileWatcherSet fileWatcherSet, String path) {
		super(path, FileObserver.ALL_EVENTS);
		
		watcherSet = fileWatcherSet;
		this.path = path;
	}
	
	private FileWatcherSet watcherSet;
	/**
	 * When an observer is finalized while its path is still set, a new observer is started on the
	 * same path. stopWatching clears the path, which skips this. It is registered under the same
	 * class lock that FileWatcherSet.stopWatchers takes.
	 */
	@Override
	protected final void finalize() {
		Log2.debug("### finalize -> " + path);
		if (path != null) {
			/* 감시가 해제되면 같은 경로를 다시 감시한다. */
			boolean isNewPath = true;
			synchronized (FileWatcherSet.class) {
				// Paths are compared ignoring case, so a path that differs only in case is not
				// listed twice.
				Iterator<String> iterator = watcherSet.paths.iterator();
				while (iterator.hasNext()) {
					if (iterator.next().equalsIgnoreCase(path)) {
						isNewPath = false;
						break;
					}
				}
				
				if (isNewPath) {
					watcherSet.paths.add(path);
				}
				
				/* only while the set watches, and listed so that stopWatchers stops it too */
				if (FileWatcherSet.observers != null) {
					DirectoryObserver dirEventObserver = new DirectoryObserver(watcherSet, path);
					FileWatcherSet.observers.add(dirEventObserver);
					dirEventObserver.startWatching();
				}
			}
		}
		super.finalize();
	}
	
	
	private String path;	
	@Override
	public final void onEvent(int event, String file) {
		if (file != null) {
			// The event names a file relative to the watched directory. Events that carry no name
			// are ignored.
			String fullPath = path + File.separator + file;
			/* 디렉토리 이벤트 */
			if ((event & 0xf0000000) == 1073741824) {
				// The top four flag bits must equal the directory value exactly. Only the bits
				// inside ALL_EVENTS are then used to pick the event.
				switch (event & FileObserver.ALL_EVENTS) {
				case FileObserver.CREATE:
					Log2.info("[[EVENT_DIR_CREATE]] " + fullPath);
					
					boolean isNewPath = true;
					
					synchronized (FileWatcherSet.class) {
						Iterator<String> iterator = watcherSet.paths.iterator();
						while (iterator.hasNext()) {
							if (iterator.next().equalsIgnoreCase(fullPath)) {
								isNewPath = false;
								break;
							}
						}
						if (isNewPath) {
							watcherSet.paths.add(fullPath);
						}
						/* only while the set watches, and listed so that stopWatchers stops it too */
						if (FileWatcherSet.observers != null) {
							DirectoryObserver dirEventObserver = new DirectoryObserver(watcherSet, fullPath);
							FileWatcherSet.observers.add(dirEventObserver);
							dirEventObserver.startWatching();
						}
					}
					break;
					
				case FileObserver.DELETE:
					Log2.info("[[EVENT_DIR_DELETE]] " + fullPath);
					
					File newDir = new File(fullPath);
					if (!newDir.exists()) {
						newDir.mkdir();
					}
					
					break;
					
				default:
					break;
				}
			} else {
				File f = new File(fullPath);
				final int captureSize = (int)f.length();
				
				boolean isImage = ScreenCaptureWatcher.isImageFile(f.getName());
				
				// Here the event is compared unmasked, so a CREATE or CLOSE_WRITE that carries any
				// extra flag bit falls to default.
				switch (event) {
				case FileObserver.CREATE:
					Log2.debug("[[EVENT_CREATE(" + captureSize + ")]] " + fullPath);
					// A file whose length equals the placeholder size is taken to be the
					// placeholder and is kept. Any other image is deleted as soon as it appears.
					if (isImage && watcherSet.owner.placeholderSize != captureSize) {
						f.delete();
						watcherSet.owner.markChanged();
					}
					break;
					
				case FileObserver.CLOSE_WRITE:
					Log2.debug("[[EVENT_CLOSE_WRITE(" + f.length() + ")]] " + fullPath);
					if (isImage &&
						watcherSet.owner.placeholderSize != captureSize) {
						// Otherwise, once writing is finished, the image is replaced with the
						// placeholder.
						watcherSet.owner.writePlaceholder(fullPath);
					}
					break;
					
				default:
					break;
				}
			}
		}
	}

	@Override
	public final void startWatching() {
		Log2.debug("### startWatching -> " + path);
		super.startWatching();
	}

	@Override
	public final void stopWatching() {
		Log2.debug("### stopWatching -> " + path);
		super.stopWatching();
		// A null path tells finalize not to start a replacement observer.
		path = null;
	}
}
