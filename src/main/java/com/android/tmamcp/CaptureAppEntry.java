/*
 * Holds a package name and activity class name that ScreenCaptureWatcher compares against the
 * foreground activity.
 */
package com.android.tmamcp;

final class CaptureAppEntry
{
    protected String packageName;
    protected String className;

    protected CaptureAppEntry(String packageName, String className)
    {
        this.packageName = packageName;
        this.className = className;
    }
}
