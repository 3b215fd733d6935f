/*
 * Listens for Wi-Fi broadcasts and turns them into compact text records for the monitoring
 * mediator. Scan-result intents refresh the cached scan list and its two times. Network-state
 * intents log connect and disconnect events in the shared currentEntry and store each one through
 * storeEntry. A connect is followed by one more store when the next scan arrives, so the entry can
 * carry fresher channel counts. getWifi builds a separate snapshot of the strongest access points
 * and per-frequency counts, while onSend returns the current entry and resets the event budget.
 */
package com.tm.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.SparseArray;

import com.tm.android.AndroidRE;
import com.tm.android.IWifiManager;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMessage;
import com.tm.util.IClock;
import com.tm.util.LOG;
import com.tm.util.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Acts as its own message callback, because getCallBack returns this.
 */
public class Wifi extends BroadcastReceiver implements TMMessage, TMMessage.CallBack {
  private final String TAG = "TM.Wifi";

  /**
   * Scan age is measured on elapsedRealtime against this limit in getWifi and dump, and
   * WifiEntry.calChannels compares the scan and connect times against it.
   */
  public static final long SCAN_OUTDATED_MS = 300000; // 5 minutes
  protected final IClock clock;
  protected final IWifiManager wifimanager;

  /**
   * Set after a connect entry with connection info is stored, so the next scan result recomputes
   * channels, stores the entry again and clears the flag.
   */
  protected boolean LastEvent_Connected;

  /**
   * Incremented by every storeEntry call, but compared with MAX_EVENTS only when a state change is
   * logged; onSend sets it back to zero.
   */
  protected int counter = 0;
  protected final int MAX_EVENTS = 200;

  /**
   * Used only by dump, to prefix the written block.
   */
  SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyy ; HH:mm:ss:SSS ; ");
  Date TimeStamp = new Date();

  /**
   * Starts as UNKNOWN, so the first CONNECTED or DISCONNECTED broadcast counts as a change.
   */
  protected NetworkInfo.State currentState = NetworkInfo.State.UNKNOWN;
  /**
   * One reusable record that is cleared at every logged state change, so its fields always
   * describe the latest event.
   */
  protected WifiEntry currentEntry = new WifiEntry();

  protected List<ScanResult> mLastScan; // results of the last scan
  protected long mLastScan_Realtime; // realtime when last scan is received
  protected long mLastScan_Timestamp; // timestamp when last scan is received
  protected long mLastConnect_Realtime; // realtime when last connected
  // received

  public Wifi() {
    clock = AndroidRE.getClock();
    wifimanager = AndroidRE.getWifiManager();

    // The scan time is set to now, but valid_scan stays false until a real scan arrives because
    // mLastScan is null.
    mLastScan_Realtime = clock.elapsedRealtime();
    mLastScan = null;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      // A null action throws here, and the catch below passes the exception to the mediator.
      if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
        processScanResultsAvailable(intent);
      } else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
        processNetworkStateChanged(intent);
      }

    } catch (Exception e) {
      TMCoreMediator.getInstance().onException(e);
    }
  }

  private void processScanResultsAvailable(Intent _intent) {
    // _intent has no informations -> request
    // "android.permission.ACCESS_WIFI_STATE" from wifimanager
    mLastScan = wifimanager.getScanResults();
    // elapsedRealtime is taken for age checks and wall-clock millis for the reported "t{}" value,
    // so a clock change does not affect staleness.
    mLastScan_Realtime = clock.elapsedRealtime();
    mLastScan_Timestamp = clock.currentTimeMillis();

    // A connect event may have been paired with an older scan, so the first scan afterwards
    // rebuilds the frequency counts and stores the same connection a second time.
    if (LastEvent_Connected == true) {
      // compute surrounding wifi-network if connected
      currentEntry.calChannels(mLastScan, mLastScan_Realtime, mLastConnect_Realtime);
      storeEntry();
      LastEvent_Connected = false;
    }
  }

  private void processNetworkStateChanged(Intent _intent) {
    if (_intent != null) {
      try {

        Bundle bundle = _intent.getExtras();
        if (bundle != null) {

          NetworkInfo network_info = (NetworkInfo) bundle.get(WifiManager.EXTRA_NETWORK_INFO);

          if (network_info != null) {

            // -----------------------------------------------
            // check whether current state has changed
            // -----------------------------------------------
            final NetworkInfo.State curstate = network_info.getState();
            // Repeated broadcasts with the same state are ignored; intermediate states such as
            // CONNECTING still update currentState at the end, so a later CONNECTED is treated as
            // new.
            if (currentState != curstate) {

              // -----------------------------------------------
              // log only connected or disconnected
              // -----------------------------------------------

              final boolean LogEntry_Con = curstate == NetworkInfo.State.CONNECTED;
              final boolean LogEntry_Dis = curstate == NetworkInfo.State.DISCONNECTED;
              final boolean LogDecision = LogEntry_Con | LogEntry_Dis;

              // After 200 stored entries, state changes are still tracked but nothing is logged
              // until onSend resets counter.
              if (LogDecision && (counter < MAX_EVENTS)) { // log only when
                // connected or
                // disconnected

                currentEntry.clear();

                currentEntry.state = curstate;
                currentEntry.timestamp = clock.currentTimeMillis();
                currentEntry.state = network_info.getState();

                // log connection
                if (LogEntry_Con) {
                  WifiInfo wifiinfo = wifimanager.getConnectionInfo();

                  // The connect time is recorded even when the connection info is missing and no
                  // entry is stored.
                  mLastConnect_Realtime = clock.elapsedRealtime();

                  if (wifiinfo != null) {
                    currentEntry.set(wifiinfo);

                    // extract channel information
                    currentEntry.calChannels(mLastScan, mLastScan_Realtime, mLastConnect_Realtime);
                    // The entry now holds BSSID, SSID and link speed, plus level, frequency and
                    // counts if calChannels matched the BSSID in the cached scan.
                    storeEntry();

                    LastEvent_Connected = true;
                  }

                }
                // log disconnection
                else if (LogEntry_Dis) {
                  // Because clear emptied every field, a disconnect serializes to "e{||<hex
                  // time>|0|0|0|2}", with no "f{}" block.
                  storeEntry();
                  LastEvent_Connected = false;

                }

              }

              currentState = curstate;
            }
          }
        }
      } catch (Exception e) {
        // Covers failures such as a bad cast of the network-info extra; currentState then keeps
        // its previous value.
        TMCoreMediator.getInstance().onException(e);
      }
    }
  }

  /**
   * Serializes currentEntry and stores it under the "Wifi" tag.
   */
  private void storeEntry() {
    StringBuilder sb = new StringBuilder();
    appendTo(sb, currentEntry);
    TMCoreMediator.getInstance().store(getTag(), sb.toString());
    counter++;
  }

  /**
   * Returns null when there is neither a connection with a non-empty BSSID nor a non-empty scan
   * younger than five minutes; otherwise returns "wi{v{3}t{<hex>}...}".
   */
  public StringBuilder getWifi() {
    WifiInfo wifiinfo = wifimanager.getConnectionInfo();
    boolean connected_to_wifi = (wifiinfo != null) && (wifiinfo.getBSSID() != null)
        && (wifiinfo.getBSSID().length() > 0);

    boolean valid_scan = (clock.elapsedRealtime() - mLastScan_Realtime < SCAN_OUTDATED_MS)
        && (mLastScan != null) && (mLastScan.size() > 0);

    if (!connected_to_wifi && !valid_scan)
      return null;
    else {

      StringBuilder ret = new StringBuilder();
      ret.append("wi{");
      ret.append(getHeader());
      // The time is that of the last scan, even on the connection-only path, and it is 0 if no
      // scan has arrived yet.
      ret.append("t{" + Tools.timeToHex(mLastScan_Timestamp) + "}");

      String temp_bssid = "";
      if (connected_to_wifi)
        temp_bssid = wifiinfo.getBSSID();

      if (valid_scan) {

        // store the 5 strongest wifi networks and a list of frequencies
        int dumped_connected_network = 0;
        // The capacity of 10 is only an initial size; every scan entry is queued and later polled
        // strongest-first.
        PriorityQueue<ScanResult> wihQueue = new PriorityQueue<ScanResult>(10, new ScanResult_Comp());
        SparseArray<Integer> channelCount = new SparseArray<Integer>();
        for (ScanResult entry : mLastScan) {

          wihQueue.add(entry);

          // Counts access points per frequency: three on 2412 and one on 5180 give
          // "f{e{2412|3}e{5180|1}}", with keys ascending because SparseArray keeps them sorted.
          Integer curr = channelCount.get(Integer.valueOf(entry.frequency).intValue(), Integer.valueOf(0));
          curr = Integer.valueOf(curr.intValue() + 1);
          channelCount.put(Integer.valueOf(entry.frequency), curr);
        }

        // those with the biggest signal strengths
        for (int i = 0; i < 5; i++) {
          if (wihQueue.isEmpty())
            break;

          ScanResult entry = wihQueue.poll();

          if ((entry.BSSID != null) && (entry.BSSID.equals(temp_bssid))) {
            dumped_connected_network++;
            ret.append("s{");
          } else
            ret.append("w{");

          crop_and_write(ret, entry.BSSID);
          ret.append("|" + entry.SSID);
          ret.append("|" + entry.frequency);
          ret.append("|" + entry.level);
          ret.append("}");
        }

        // When the connected access point is weaker than the top five, the rest of the queue is
        // drained to append it, so at most six entries appear.
        if (dumped_connected_network == 0) {
          // if the connected network is not in { highest 5 networks } skip
          // to position of the connected one
          ScanResult entry;
          while ((entry = wihQueue.poll()) != null) {
            if ((entry.BSSID != null) && (entry.BSSID.equals(temp_bssid))) {
              dumped_connected_network++;
              ret.append("s{");
              crop_and_write(ret, entry.BSSID);
              ret.append("|" + entry.SSID);
              ret.append("|" + entry.frequency);
              ret.append("|" + entry.level);
              ret.append("}");
            }
          }
        }

        wihQueue.clear();

        if (channelCount.size() > 0) {
          ret.append("f{");
          for (int i = 0; i < channelCount.size(); i++) {
            ret.append("e{" + channelCount.keyAt(i) + "|" + String.valueOf(channelCount.valueAt(i)) + "}");
          }
          ret.append("}");
        }

      } else if (connected_to_wifi && !valid_scan) {
        // valid_scan != true; in this case functions just dump the active
        // network
        ret.append("s{");
        // With no usable scan, only the active connection is reported, using its RSSI in place of
        // a scan level.
        crop_and_write(ret, wifiinfo.getBSSID());
        ret.append("|" + wifiinfo.getSSID());
        ret.append("|-1"); // frequency is unknown without a scan
        ret.append("|" + wifiinfo.getRssi());
        ret.append("}");
      }

      // Closes the outer "wi{" block.
      ret.append("}");

      return ret;
    }
  }

  /**
   * Strips every colon, so "00:13:10:3A:CF:20" becomes "0013103ACF20"; a null name writes nothing.
   */
  public void crop_and_write(StringBuilder _stream, String name) {
    if (name != null) {
      for (int i = 0; i < name.length(); i++) {
        if (name.charAt(i) != ':')
          _stream.append(name.charAt(i));
      }
    }
  }

  /**
   * Writes nothing when the BSSID is null, which can happen after set copies a null BSSID; a null
   * SSID is written as a single space.
   */
  public void appendTo(StringBuilder _sb, WifiEntry _entry) {
    if ((_entry != null) && (_entry.name != null)) {
      _sb.append("e{");
      for (int i = 0; i < _entry.name.length(); i++) {
        if (_entry.name.charAt(i) != ':')
          _sb.append(_entry.name.charAt(i));
      }

      if (_entry.nameS != null)
        _sb.append("|" + _entry.nameS);
      else
        _sb.append("| ");

      _sb.append("|" + Tools.timeToHex(_entry.timestamp));
      _sb.append("|" + _entry.rxLevel);
      _sb.append("|" + _entry.frequency);
      _sb.append("|" + _entry.linkspeed);

      // State is the last field, encoded by StateToInt.
      _sb.append("|" + StateToInt(_entry.state) + "}");

      // add frequencies
      if ((_entry.wifiCount != null) && (_entry.wifiCount.size() > 0)) {
        _sb.append("f{");
        for (int i = 0; i < _entry.wifiCount.size(); i++) {
          _sb.append("e{" + _entry.wifiCount.keyAt(i) + "|" + _entry.wifiCount.valueAt(i) + "}");
        }
        _sb.append("}");
      }
    }
  }

  private void dbgWriteLogFile(StringBuilder _message, String _file) {
    FileOutputStream out;
    try {
      File filedump = new File(_file);
      // Opens in append mode, so each call adds a block to the end of the file.
      out = new FileOutputStream(filedump, true);

      PrintWriter pw = new PrintWriter(out);
      pw.println(_message);
      pw.flush();

      out.close();
    } catch (FileNotFoundException e) {
      LOG.dd(TAG, "WifiListener: FileNotFoundException");
    } catch (IOException e) {
      LOG.dd(TAG, "WifiListener: IOException");
    }
  }

  /*
   * Writes Data to a File
   * Filename: "/sdcard/radioopt/wifi_loc_fix.log"
   * Example: "{0013103ACF20|2412|SSID|-82}..."  
   */
  public void dump() {
    // Unlike getWifi, this accepts an empty scan list, which writes only the timestamp line.
    if ((clock.elapsedRealtime() - mLastScan_Realtime < SCAN_OUTDATED_MS) && (mLastScan != null)) {
      StringBuilder res = new StringBuilder();
      res.append(df.format(mLastScan_Timestamp) + "\n");

      for (ScanResult entry : mLastScan) {
        res.append("{");
        for (int i = 0; i < entry.BSSID.length(); i++) {
          if (entry.BSSID.charAt(i) != ':')
            res.append(entry.BSSID.charAt(i));
        }
        // Each line carries the frequency before the SSID, an order different from getWifi.
        res.append("|" + entry.frequency + "|" + entry.SSID + "|" + entry.level + "}\n");
      }

      dbgWriteLogFile(res, "/sdcard/radioopt/wifi_loc_fix.log");
    }
  }

  /**
   * Maps CONNECTED through SUSPENDED to 1 to 5; UNKNOWN, null and any other state give 6.
   */
  public static int StateToInt(NetworkInfo.State _state) {
    if (_state == NetworkInfo.State.CONNECTED)
      return 1;
    else if (_state == NetworkInfo.State.DISCONNECTED)
      return 2;
    else if (_state == NetworkInfo.State.CONNECTING)
      return 3;
    else if (_state == NetworkInfo.State.DISCONNECTING)
      return 4;
    else if (_state == NetworkInfo.State.SUSPENDED)
      return 5;
    else
      return 6; // unknown
  }

  @Override
  public String getTag() {
    return "Wifi";
  }

  @Override
  public String getHeader() {
    // Version marker placed right after "wi{" in getWifi.
    return "v{3}";
  }

  @Override
  public TMMessage.CallBack getCallBack() {
    return this;
  }

  @Override
  public StringBuilder onSend() {
    currentEntry.timestamp = clock.currentTimeMillis();
    StringBuilder ret = new StringBuilder();
    appendTo(ret, currentEntry);

    storeEntry();

    counter = 0;

    return ret;
  }

  public int getWifiState() {
    // Passes the wrapped manager's adapter state straight through.
    return wifimanager.getWifiState();

  }
}
