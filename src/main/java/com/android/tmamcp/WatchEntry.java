package com.android.tmamcp;

final class WatchEntry
{
  public String processName;
  public int mode;
  public int threshold;

  protected WatchEntry(RemoteProtect owner, String processName, int mode, int threshold, int extra)
  {
    this.processName = processName;
    this.mode = mode;
    this.threshold = threshold;
  }
}
