/*
 * Guards the app against screen captures. start sets FLAG_SECURE on the activity window where
 * possible. It gathers the folders to watch into a sorted list for a FileWatcherSet: the storage
 * root, the system screenshot tree, and the trees of rules whose model prefix matches this device.
 * It also registers a MediaScanReceiver that applies the empty-prefix rules to newly scanned
 * images. Matching files are overwritten with a placeholder chosen by setPlaceholder, whose byte
 * size is kept so that placeholders are recognised later. stop tears down the watchers and the
 * receiver, and isCaptureForeground separately checks the top activity against the listed
 * activities.
 */
package com.android.tmamcp;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.view.WindowManager;

import com.android.tmamcp.log.Log2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Stack;

public final class ScreenCaptureWatcher extends ProtectModule
{
    /**
     * Resolved once when the object is built and used as the base of every watched folder path.
     */
    private final String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Built from folders at the end of start; clearFolders stops its watchers and drops it.
     */
    private FileWatcherSet folderObserver;
    /**
     * Unique directory paths to watch. The list is created in start, sorted before use, and null
     * while stopped, so addFolder may only run during start.
     */
    private ArrayList<String> folders;
    private BroadcastReceiver receiver;
    /**
     * Optional image file used as the placeholder when placeholderEnabled is true and the file
     * exists; see openPlaceholderStream.
     */
    private String customImagePath = null;
    private boolean placeholderEnabled = false;
    /**
     * Package and class pairs compared case-insensitively by isCaptureForeground.
     */
    private ArrayList<CaptureAppEntry> appEntries = new ArrayList<CaptureAppEntry>();
    /**
     * Rules with an empty prefix apply on every device and are checked by MediaScanReceiver
     * against each scanned path. Rules with a prefix apply only when deviceModel starts with it,
     * which is a case-sensitive test, and start scans and watches their folders. Several models
     * have more than one rule.
     */
    ArrayList<CaptureFolderRule> folderRules;
    /**
     * Byte length of the current placeholder as counted by setPlaceholder. It is 0 until that
     * runs, and it is compared with file lengths to skip files that are already placeholders.
     */
    protected int placeholderSize = 0;

    protected ScreenCaptureWatcher(Context context, TMAMCP tmamcp, ProcessListener listener)
    {
        super(308, context, tmamcp, listener);
        // Each entry gives the package name first, then the fully qualified class name of the
        // activity.
        this.appEntries.add(new CaptureAppEntry("com.diotek.screen_capture", "com.diotek.screen_capture.CropImage"));
        this.appEntries.add(new CaptureAppEntry("com.diotek.screen_capture2", "com.diotek.screen_capture2.CropImage"));
        this.appEntries.add(new CaptureAppEntry("com.sec.spen.flashannotate", "com.sec.spen.flashannotate.FlashAnnotateActivity"));
        this.appEntries.add(new CaptureAppEntry("com.lge.QuickClip", "com.lge.QuickClip.QuickClipActivity"));
        this.appEntries.add(new CaptureAppEntry("com.sonyericsson.screencapture", "com.sonyericsson.screencapture.DisplayScreenshot"));
        this.appEntries.add(new CaptureAppEntry("jp.co.sharp.android.feeluxhome", "jp.co.sharp.android.feeluxhome.FeelUxActivity"));
        this.appEntries.add(new CaptureAppEntry("com.nec.android.ncmc.unifiedapp.memo", "com.nec.android.ncmc.unifiedapp.memo.MemoActivity"));
        // Rule arguments are the model prefix first, then the folder name. The first nine rules
        // have an empty prefix and so are the generic, substring-matched ones.
        this.folderRules = new ArrayList<CaptureFolderRule>();
        this.folderRules.add(new CaptureFolderRule("", "ScreenCapture"));
        this.folderRules.add(new CaptureFolderRule("", "screenshots"));
        this.folderRules.add(new CaptureFolderRule("", "CapturedImages"));
        this.folderRules.add(new CaptureFolderRule("", "captured images"));
        this.folderRules.add(new CaptureFolderRule("", "capturedimage"));
        this.folderRules.add(new CaptureFolderRule("", "dcim"));
        this.folderRules.add(new CaptureFolderRule("", "screen"));
        this.folderRules.add(new CaptureFolderRule("", "capture"));
        this.folderRules.add(new CaptureFolderRule("", "shots"));
        // Each rule from here names a folder relative to the storage root, which start scans only
        // on matching models; names built with '/' or with File.separator are both simply appended
        // to storageRoot.
        this.folderRules.add(new CaptureFolderRule("shv-e250", "Pictures/Screenshots/IMG_edited"));
        this.folderRules.add(new CaptureFolderRule("shv-e160", "Pictures/Screenshots/Capture_Edited"));
        this.folderRules.add(new CaptureFolderRule("shw-m420", "Screenshots"));
        this.folderRules.add(new CaptureFolderRule("shw-m200", "Screenshots"));
        this.folderRules.add(new CaptureFolderRule("shw-m250", "Pictures/Screenshots"));
        this.folderRules.add(new CaptureFolderRule("shv-e140", "Pictures/Screenshots/Capture_Edited"));
        this.folderRules.add(new CaptureFolderRule("shv-e150", "Pictures/Screenshots/Capture_Edited"));
        this.folderRules.add(new CaptureFolderRule("shv-e230", "Pictures/Screenshots/IMG_edited"));
        this.folderRules.add(new CaptureFolderRule("shw-m480", "Pictures/Screenshots/IMG_edited"));
        this.folderRules.add(new CaptureFolderRule("shw-m480", "Pictures/Screenshots/Capture_Edited"));
        this.folderRules.add(new CaptureFolderRule("shw-m380", "Pictures/Screenshots/Capture_Edited"));
        this.folderRules.add(new CaptureFolderRule("lg-f260", "QMemo"));
        this.folderRules.add(new CaptureFolderRule("lg-f260", "Android" + File.separator + "data" + File.separator + "com.lge.Notebook"));
        this.folderRules.add(new CaptureFolderRule("lg-f240", "QMemo"));
        this.folderRules.add(new CaptureFolderRule("lg-f240", "Android" + File.separator + "data" + File.separator + "com.lge.Notebook"));
        this.folderRules.add(new CaptureFolderRule("lg-f200", "QMemo"));
        this.folderRules.add(new CaptureFolderRule("lg-f200", "Android" + File.separator + "data" + File.separator + "com.lge.Notebook"));
        this.folderRules.add(new CaptureFolderRule("lg-f180", "QMemo"));
        this.folderRules.add(new CaptureFolderRule("lg-f180", "Android" + File.separator + "data" + File.separator + "com.lge.Notebook"));
        this.folderRules.add(new CaptureFolderRule("lg-f100", "Captured Images"));
        this.folderRules.add(new CaptureFolderRule("lg-f100", "QuickClip"));
        this.folderRules.add(new CaptureFolderRule("lg-f100", "Android" + File.separator + "data" + File.separator + "com.lge.Notebook"));
        this.folderRules.add(new CaptureFolderRule("lg-f160", "QMemo"));
        this.folderRules.add(new CaptureFolderRule("lg-f160", "QuickMemo"));
        this.folderRules.add(new CaptureFolderRule("lg-f120", "Captured Images"));
        this.folderRules.add(new CaptureFolderRule("lg-f120", "QuickMemo"));
        this.folderRules.add(new CaptureFolderRule("lg-su640", "Captured Images"));
        this.folderRules.add(new CaptureFolderRule("lg-su640", "QuickMemo"));
        this.folderRules.add(new CaptureFolderRule("lg-su870", "QuickMemo"));
        this.folderRules.add(new CaptureFolderRule("lg-su880", "QuickMemo"));
        this.folderRules.add(new CaptureFolderRule("lg-lu6200", "QMemo"));
        this.folderRules.add(new CaptureFolderRule("lg-lu6200", "QuickMemo"));
        this.folderRules.add(new CaptureFolderRule("lg-lu6200", "QuickClip"));
        this.folderRules.add(new CaptureFolderRule("lg-lu6200", "Android" + File.separator + "data" + File.separator + "com.lge.Notebook"));
        this.folderRules.add(new CaptureFolderRule("lg-ku5900", "QMemo"));
        this.folderRules.add(new CaptureFolderRule("lg-ku5900", "QuickMemo"));
        this.folderRules.add(new CaptureFolderRule("lg-ku5900", "QuickClip"));
        this.folderRules.add(new CaptureFolderRule("lg-ku5900", "Android" + File.separator + "data" + File.separator + "com.lge.Notebook"));
        this.folderRules.add(new CaptureFolderRule("lg-su660", "QuickMemo"));
        this.folderRules.add(new CaptureFolderRule("lg-su540", "QuickMemo"));
        this.folderRules.add(new CaptureFolderRule("su950", "dcim/Capture"));
        this.folderRules.add(new CaptureFolderRule("im-a820", "Screenshot"));
        this.folderRules.add(new CaptureFolderRule("im-a810", "DCIM/Screenshot"));
        this.folderRules.add(new CaptureFolderRule("im-a800", "DCIM/Screenshot"));
        this.folderRules.add(new CaptureFolderRule("im-a760", "screenshot"));
        this.folderRules.add(new CaptureFolderRule("im-a730", "screenshot"));
        this.folderRules.add(new CaptureFolderRule("im-a770", "Screenshot"));
        this.folderRules.add(new CaptureFolderRule("im-a775", "Screenshot"));
        this.folderRules.add(new CaptureFolderRule("im-a780", "Screenshot"));
        this.folderRules.add(new CaptureFolderRule("im-t100", "Screenshot"));
        this.folderRules.add(new CaptureFolderRule("im-a710", "Screenshot"));
        this.folderRules.add(new CaptureFolderRule("im-a720", "Screenshot"));
        this.folderRules.add(new CaptureFolderRule("im-a725", "Screenshot"));
        this.folderRules.add(new CaptureFolderRule("im-a690", "screenshot"));
        this.folderRules.add(new CaptureFolderRule("im-a750", "Screenshot"));
        this.folderRules.add(new CaptureFolderRule("im-a740", "Screenshot"));
        this.folderRules.add(new CaptureFolderRule("st18i", "Pictures"));
        this.folderRules.add(new CaptureFolderRule("lt15i", "Pictures"));
        this.folderRules.add(new CaptureFolderRule("n-07d", "Pictures/Screenshots"));
        this.folderRules.add(new CaptureFolderRule("n-02e", "Pictures/Screenshots"));
        this.folderRules.add(new CaptureFolderRule("lt-tla", "Pictures/Screenshots"));
        this.folderRules.add(new CaptureFolderRule("l-06d", "Captured Images"));
        this.folderRules.add(new CaptureFolderRule("sc-01e", "Pictures/Screenshots/Capture_Edited"));
        this.folderRules.add(new CaptureFolderRule("sc-02e", "Pictures/Screenshots/IMG_edited"));
        this.folderRules.add(new CaptureFolderRule("l-05d", "OneTouch Memo"));
        this.folderRules.add(new CaptureFolderRule("l-05d", "Android" + File.separator + "data" + File.separator + "com.lge.Notebook"));
        this.folderRules.add(new CaptureFolderRule("l-06d", "OneTouch Memo"));
        this.folderRules.add(new CaptureFolderRule("l-06d", "Android" + File.separator + "data" + File.separator + "com.lge.Notebook"));
        this.folderRules.add(new CaptureFolderRule("lgl21", "QMemo"));
        this.folderRules.add(new CaptureFolderRule("lgl21", "Android" + File.separator + "data" + File.separator + "com.lge.Notebook"));
        this.folderRules.add(new CaptureFolderRule("l-01e", "QMemo"));
        this.folderRules.add(new CaptureFolderRule("l-01e", "Android" + File.separator + "data" + File.separator + "com.lge.Notebook"));
        this.folderRules.add(new CaptureFolderRule("l-02e", "QMemo"));
        this.folderRules.add(new CaptureFolderRule("l-02e", "Android" + File.separator + "data" + File.separator + "com.lge.Notebook"));
        this.folderRules.add(new CaptureFolderRule("l-04e", "QMemo"));
        this.folderRules.add(new CaptureFolderRule("l-04e", "Android" + File.separator + "data" + File.separator + "com.lge.Notebook"));
        this.folderRules.add(new CaptureFolderRule("sht21", "KAKU-Notebook"));
        Log2.info("model[" + this.deviceModel + "] ver[" + this.sdkVersion + "] verStr[" + this.release + "]");
    }

    /**
     * Case-insensitive extension test: 'SHOT.JPG' and 'a.jpeg' pass, 'a.gif' and 'a.png.tmp' do
     * not.
     */
    protected static boolean isImageFile(String path)
    {
        String lowerPath = path.toLowerCase();
        return (lowerPath.endsWith(".png")) || (lowerPath.endsWith(".jpg")) || (lowerPath.endsWith(".jpeg"));
    }

    /**
     * With placeholders disabled this opens the protect.png asset. When they are enabled it opens
     * the custom file if its path is set and the file exists, otherwise the protect_empty.png
     * asset. The caller must close the stream.
     */
    private InputStream openPlaceholderStream()
        throws IOException
    {
        if (this.placeholderEnabled)
        {
            if (this.customImagePath == null)
                return this.context.getResources().getAssets().open("protect_empty.png");
            if (new File(this.customImagePath).exists())
                return new FileInputStream(this.customImagePath);
            return this.context.getResources().getAssets().open("protect_empty.png");
        }
        return this.context.getResources().getAssets().open("protect.png");
    }

    /**
     * Adds rootPath, its parent and every directory below rootPath to folders, walking the tree
     * with an explicit stack instead of recursion. For example, '/x/Pictures/Screenshots' adds
     * '/x/Pictures', then itself, then each subfolder.
     */
    private void scanFolderTree(String rootPath)
    {
        File rootDir = new File(rootPath);
        // mkdir creates only the last level, so if the parent is also missing the root stays
        // absent and is added as a path without being walked.
        if (!rootDir.exists())
            rootDir.mkdir();
        addFolder(rootDir.getParent());
        Stack<String> pendingDirs = new Stack<String>();
        pendingDirs.push(rootPath);
        while (!pendingDirs.isEmpty())
        {
            String folderPath = pendingDirs.pop();
            addFolder(folderPath);
            // listFiles returns null for a path that is not a readable directory, so such an entry
            // is added but not descended into.
            File[] children = new File(folderPath).listFiles();
            if (children == null)
                continue;
            for (File child : children)
            {
                if ((child.isDirectory()) && (!child.getName().equals(".")) && (!child.getName().equals("..")))
                    pendingDirs.push(child.getPath());
            }
        }
    }

    /**
     * Works whether or not start ran, since both fields may be null; the watchers are stopped
     * before the list is discarded.
     */
    private void clearFolders()
    {
        if (this.folderObserver != null)
            this.folderObserver.stopWatchers();
        if (this.folders != null)
            this.folders.clear();
        this.folderObserver = null;
        this.folders = null;
    }

    /**
     * Linear duplicate check by exact string equality, so '/a/b' and '/a/b/' would count as
     * different folders.
     */
    private void addFolder(String path)
    {
        for (int i = 0; i < this.folders.size(); i++)
            if (path.equals(this.folders.get(i)))
                return;
        this.folders.add(path);
    }

    @Override
    protected final void start()
    {
        // FLAG_SECURE keeps the system from capturing this activity
        if (((this.context instanceof Activity)) && (this.sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH))
        {
            Activity activity = (Activity)this.context;
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        // Clearing first lets start run again without leaving the previous watchers running.
        clearFolders();
        this.folders = new ArrayList<String>();
        // The storage root is watched itself but is not walked recursively.
        addFolder(this.storageRoot);
        // On API 14 and later the standard Pictures/Screenshots tree is always watched, and the
        // method tries to create it if it is missing.
        if (this.sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            scanFolderTree(this.storageRoot + File.separator + "Pictures/Screenshots");
        for (CaptureFolderRule rule : this.folderRules)
        {
            // Only non-empty prefixes that match this model are scanned here; the generic rules
            // are used by MediaScanReceiver instead.
            if ((rule.modelPrefix.length() > 0) && (this.deviceModel.startsWith(rule.modelPrefix)))
                scanFolderTree(this.storageRoot + File.separator + rule.folderName);
        }
        // Sorting gives a stable order for the log and for the list handed to FileWatcherSet.
        Collections.sort(this.folders);
        Log2.detail("= mMonitorFolders =");
        for (String folder : this.folders)
            Log2.detail(folder);
        this.folderObserver = new FileWatcherSet(this, this.folders);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        this.receiver = new MediaScanReceiver(this);
        this.context.registerReceiver(this.receiver, filter);
    }

    /**
     * Stores the choice and measures the chosen image by reading it through once. Call it before
     * images are checked, so that placeholderSize matches what writePlaceholder will write.
     */
    protected final void setPlaceholder(String customImagePath, boolean placeholderEnabled)
    {
        this.customImagePath = customImagePath;
        this.placeholderEnabled = placeholderEnabled;
        try (InputStream input = openPlaceholderStream())
        {
            byte[] buffer = new byte[1024];
            // the placeholder's size marks files that were already replaced
            this.placeholderSize = 0;
            while (true)
            {
                int read = input.read(buffer);
                // read returns -1 at end of stream; a 2500-byte image is read as 1024, 1024 and
                // 452, totalling 2500.
                if (read <= 0)
                    break;
                this.placeholderSize = (read + this.placeholderSize);
            }
        }
        catch (Exception e)
        {
            // After a read error the size keeps whatever was counted so far.
            e.printStackTrace();
        }
    }

    @Override
    protected final void stop()
    {
        // Watchers are stopped before the receiver is unregistered; the null check lets stop run
        // without a prior start.
        clearFolders();
        if (this.receiver != null)
        {
            this.context.unregisterReceiver(this.receiver);
            this.receiver = null;
        }
    }

    /**
     * Raises the inherited enabled flag and reports it; nothing in this class lowers the flag
     * again.
     */
    protected final void markChanged()
    {
        this.enabled = true;
        report();
    }

    /**
     * Copies the placeholder bytes to path in 1 KB chunks, creating or truncating the file; errors
     * are printed and not passed to the caller.
     */
    protected final void writePlaceholder(String path)
    {
        try (InputStream input = openPlaceholderStream(); FileOutputStream output = new FileOutputStream(path))
        {
            byte[] buffer = new byte[1024];
            while (true)
            {
                int read = input.read(buffer);
                if (read <= 0)
                    break;
                output.write(buffer, 0, read);
            }
            Log2.trace("create file -> " + path);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Asks ActivityManager for the most recent task and compares its top activity with each entry,
     * ignoring case; both the package and the class must match.
     */
    protected final boolean isCaptureForeground()
    {
        ActivityManager activityManager = (ActivityManager)this.context.getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName topActivity = activityManager.getRunningTasks(1).get(0).topActivity;
        String packageName = topActivity.getPackageName();
        String className = topActivity.getClassName();
        Log2.trace("package:[" + packageName + "], class:[" + className + "]");
        for (CaptureAppEntry entry : this.appEntries)
        {
            if ((entry.packageName.equalsIgnoreCase(packageName)) && (entry.className.equalsIgnoreCase(className)))
                return true;
        }
        return false;
    }
}
