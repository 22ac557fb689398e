/*
 * Reacts to media-scanner scan-file broadcasts for ScreenCaptureWatcher. While protection is not
 * paused, it turns the broadcast's file URI into a canonical path under external storage. If the
 * file is a PNG or JPEG whose path contains a generic capture folder name, it deletes the file,
 * reports the change and writes the placeholder image in its place.
 */
package com.android.tmamcp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.android.tmamcp.log.Log2;

import java.io.File;
import java.io.IOException;

final class MediaScanReceiver extends BroadcastReceiver
{
    private ScreenCaptureWatcher owner;

    MediaScanReceiver(ScreenCaptureWatcher owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        if (this.owner.protect.isPaused())
            return;
        if (!intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE))
            return;
        String path = intent.getData().toString().substring("file://".length());
        Log2.info("** MEDIA Action -> " + path);
        this.owner.onStatus("** MEDIA Action -> " + path);
        if (!ScreenCaptureWatcher.isImageFile(path))
            return;
        path = path.replaceAll("%20", " ");
        path = resolveInStorage(path);
        if (path == null)
            return;
        // a new image under one of the generic capture folders is overwritten with the placeholder
        for (CaptureFolderRule rule : this.owner.folderRules)
        {
            if (rule.modelPrefix.length() != 0)
                continue;
            File file = new File(path);
            // A case-insensitive substring test, so 'screen' or 'dcim' anywhere after the first
            // character, even in a file name like myscreen.png, triggers replacement; a file the
            // size of the placeholder is skipped.
            if ((path.toLowerCase().indexOf(rule.folderName.toLowerCase()) <= 0) || (this.owner.placeholderSize == file.length()))
                continue;
            file.delete();
            this.owner.markChanged();
            this.owner.writePlaceholder(path);
            return;
        }
    }

    /**
     * Returns the canonical path only when it lies inside the external storage root, so '..'
     * segments or links that lead elsewhere give null, as does an IOException.
     */
    private static String resolveInStorage(String path)
    {
        try
        {
            String root = Environment.getExternalStorageDirectory().getCanonicalPath();
            String resolved = new File(path).getCanonicalPath();
            if (resolved.startsWith(root.endsWith(File.separator) ? root : root + File.separator))
                return resolved;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }
}
