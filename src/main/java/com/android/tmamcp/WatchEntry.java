package com.android.tmamcp;

final class WatchEntry
{
  public String processName;
  /**
   * 1 means always active. 3 means CPU percent over the threshold. 4 means the fourth top column
   * is at most the threshold.
   */
  public int mode;
  public int threshold;

  protected WatchEntry(String processName, int mode, int threshold)
  {
    this.processName = processName;
    this.mode = mode;
    this.threshold = threshold;
  }
}
