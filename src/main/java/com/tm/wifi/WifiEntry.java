package com.tm.wifi;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.util.SparseIntArray;

import java.util.List;

/**
 * Holds the last logged connect or disconnect event. Wifi reuses one instance and clears it for
 * each new event.
 */
public class WifiEntry {

  String name; // MAC-address of AP
  String nameS; // SSID
  long timestamp; // timestamp in UTC-millis
  int rxLevel; // current Rx-signal level
  NetworkInfo.State state;
  int frequency; // WiFi carrier frequency
  int linkspeed; // WiFi data link speed
  SparseIntArray wifiCount; // counts all visible frequencies

  public WifiEntry() {
    name = "";
    nameS = "";
    rxLevel = 0;
    state = NetworkInfo.State.UNKNOWN;
    frequency = 0;
    linkspeed = 0;
    wifiCount = new SparseIntArray();
  }

  /**
   * timestamp is left as it is, so callers set it after clearing.
   */
  public void clear() {
    name = "";
    nameS = "";
    rxLevel = 0;
    state = NetworkInfo.State.UNKNOWN;
    frequency = 0;
    linkspeed = 0;
    wifiCount.clear();
  }

  // matches wifi properties

  public boolean set(WifiInfo _wifi) {
    if (_wifi == null)
      return false;

    linkspeed = _wifi.getLinkSpeed();
    // frequency and rxLevel are not set here. calChannels fills them from the matching scan entry.
    name = _wifi.getBSSID();
    nameS = _wifi.getSSID();

    return true;
  }

  // generates channellists from _mLastScan

  public void calChannels(List<ScanResult> _mLastScan, long _mLastScan_Realtime,
      long _mLastConnect_Realtime) {
    // Needs a BSSID and a scan. Otherwise the previous counts and fields remain.
    if ((name != null) && (name.length() > 0) && (_mLastScan != null)
        && (_mLastScan_Realtime - _mLastConnect_Realtime < Wifi.SCAN_OUTDATED_MS)) {

      // Counts are rebuilt for each call, not accumulated.
      wifiCount.clear();
      for (ScanResult res : _mLastScan) {

        // count frequencies -- for all WiFi in scan
        Integer curr = wifiCount.get(res.frequency);
        curr = Integer.valueOf(curr.intValue() + 1);
        wifiCount.put(res.frequency, curr);

        // match properties -- connected WiFi
        if ((res.BSSID != null) && (res.BSSID.equals(name))) {
          nameS = res.SSID;
          frequency = res.frequency;
          rxLevel = res.level;
        }
      }
    }

  }
}
