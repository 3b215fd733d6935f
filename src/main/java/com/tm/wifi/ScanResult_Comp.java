/*
 * Orders scan results by descending signal level, so a priority queue using it hands out the
 * strongest network first.
 */
package com.tm.wifi;

import android.net.wifi.ScanResult;

import java.util.Comparator;

public class ScanResult_Comp implements Comparator<ScanResult> {

  /**
   * Compare o1 with o2 by their level, strongest first
   */
  @Override
  public int compare(ScanResult object1, ScanResult object2) {
    // A null first argument is ranked ahead, and it is checked before the second argument.
    if (object1 == null)
      return -1;
    else if (object2 == null)
      return 1;
    else if (object1.level > object2.level)
      return -1;
    else if (object1.level < object2.level)
      return 1;
    else
      return 0;

  }

}
