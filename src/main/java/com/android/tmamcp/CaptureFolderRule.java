/*
 * Pairs a device-model prefix with a folder name; an empty prefix makes the rule apply on every
 * device.
 */
package com.android.tmamcp;

final class CaptureFolderRule
{
    protected String folderName;
    protected String modelPrefix;

    protected CaptureFolderRule(String modelPrefix, String folderName)
    {
        this.modelPrefix = modelPrefix;
        this.folderName = folderName;
    }
}
