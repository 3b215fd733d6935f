/*
 * Reads network traffic figures and app UIDs from the Linux sysfs and procfs files of an Android
 * device, using only static methods and no shared mutable state. Per-interface byte counts come
 * from the statistics files under /sys/class/net through readFile. /proc/net/dev is parsed three
 * ways: dumped raw into a message header, turned into an interface-to-RxTxTuple map, or summed
 * into a TrafficCounter after sorting interfaces into mobile and Wi-Fi. Read failures go to
 * TMCoreMediator's onException and give zeros, empty strings or partial results instead of
 * exceptions.
 */
package com.tm.device;

import android.app.ActivityManager;
import android.content.Context;
import android.net.TrafficStats;

import com.tm.monitoring.TMCoreMediator;
import com.tm.util.LOG;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ToolsDeviceTrafficCounter {

	private static final String TAG = "RO.Device";

	protected static final String PATH_IFX_NET = "/sys/class/net/";
	private static final String PATH_UID_STAT = "/proc/uid_stat";
	private static final String ID_IFX_RMNETx = "rmnet";
	private static final String ID_IFX_WLAN0  = "wlan0";
	private static final String ID_IFX_ETH0   = "eth0";
	private static final String ID_IFX_PDP0   = "pdp0";
	private static final String ID_IFX_TETHERING = "wl0.1";
	private static final String ID_IFX_TETHERING_USB = "usb0";

	private static final int TRAFFIC_TYPE_WIFI = 10;
	private static final int TRAFFIC_TYPE_MOBILE = 20;

	/**
	 * UIDs come from the names of subdirectories of /proc/uid_stat; a directory whose name is not
	 * an integer is logged and skipped, so only parseable names end up in the list.
	 */
	protected static List<Integer> getUIDsInProc(){
		final List<Integer> myUIDs = new ArrayList<Integer>();
		final List<File> myDirs = getDirectories(PATH_UID_STAT);
		for (File dir : myDirs) try {
			myUIDs.add(Integer.valueOf(dir.getName()));
		}
		catch (Exception e) {
			LOG.ee(TAG, e.toString());
		}
		return myUIDs;
	}

	/**
	 * One entry per running process in ActivityManager's order, so an app with several processes
	 * adds its UID more than once.
	 */
	protected static List<Integer> getUIDsRunningApps(Context _context){
		final ActivityManager am = (ActivityManager)_context.getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningAppProcessInfo> apps = am.getRunningAppProcesses();
		final List<Integer> myUIDs = new ArrayList<Integer>(apps.size());
		for (ActivityManager.RunningAppProcessInfo appInfo : apps) {
			myUIDs.add(appInfo.uid);
		}
		return myUIDs;
	}

	/**
	 * Read the content of the given file. File content will be converted to a string
	 * and returned. The file content should have digits.
	 * @param sFilePath path to file to read
	 * @return the file content, or an empty string on error
	 */
	protected static String readFile(String sFilePath){
		String sRet = "";
		try {
			sRet = readFile(new File(sFilePath));
		}
		catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
		}
		return sRet;
	}

	/**
	 * Read the content of the given file. File content will be converted to a string
	 * and returned. The file content should have digits.
	 * @param file file to read
	 * @return the file content, lines joined by the line separator
	 */
	private static String readFile(File file) {
	    final StringBuilder fileContents = new StringBuilder();
	    String line = "";
	    BufferedReader input = null;
	    try {
	        input = new BufferedReader(new FileReader(file));
	        boolean bFirst = true;
	        while ( (line = input.readLine()) != null) {
	        	// The separator goes before every line but the first, so a one-line file such as a
	        	// sysfs counter comes back with no line break and can go straight into
	        	// Long.parseLong.
	        	if (!bFirst) fileContents.append(System.getProperty("line.separator"));
	        	else bFirst = false;
	        	fileContents.append(line);
	        }
	    }
	    catch (Exception e) {
	        TMCoreMediator.getInstance().onException(e);
	        LOG.stackTrace(TAG, e);
	    }
	    finally {
	        if (input!= null) try {
	            input.close();
	        }
	    	catch (Exception e) {
	    		TMCoreMediator.getInstance().onException(e);
	    		LOG.stackTrace(TAG, e);
	    	}
	    }
	    return fileContents.toString();
	}

	/**
	 * Returns a list with existing directories on given path.
	 * @param sPath path to look in
	 * @return the directories found
	 */
	protected static List<File> getDirectories(String sPath){
		List<File> myDirs = null;
		try {
			File f = new File(sPath);
			File[] sFiles = f.listFiles();
			myDirs = new ArrayList<File>();
			for (File file : sFiles) {
				if (file.isDirectory()) myDirs.add(file);
			}
		}
		catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
		}
		return myDirs;
	}

	/**
	 * Only checks that the interface directory exists under /sys/class/net; no counter is read.
	 */
	public static boolean doesTethering() {
		File file = new File(PATH_IFX_NET+ID_IFX_TETHERING);
		return file.exists();
	}

	public static boolean doesTetheringUSBInterfaceExist() {
		File file = new File(PATH_IFX_NET+ID_IFX_TETHERING_USB);
		return file.exists();
	}

	public static long rxBytesTethering() {
		return rxBytesInterface(ID_IFX_TETHERING);
	}

	public static long txBytesTethering() {
		return txBytesInterface(ID_IFX_TETHERING);
	}

	public static long rxBytesTetheringUSB() {
		return rxBytesInterface(ID_IFX_TETHERING_USB);
	}

	public static long txBytesTetheringUSB() {
		return txBytesInterface(ID_IFX_TETHERING_USB);
	}

	/**
	 * Reads /sys/class/net/<iface>/statistics/rx_bytes, e.g. "wlan0" gives
	 * /sys/class/net/wlan0/statistics/rx_bytes; txBytesInterface does the same with tx_bytes.
	 */
	protected static long rxBytesInterface(String _ID_IFX){
		long iRet = 0;
		try {
			final File file = new File(PATH_IFX_NET+_ID_IFX+"/statistics/rx_bytes");
			// A missing file, or content that does not parse as a number, yields 0.
			if (file.exists()) iRet = Long.parseLong(readFile(file));
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
		}
		return iRet;
	}

	protected static long txBytesInterface(String _ID_IFX){
		long iRet = 0;
		try {
			final File file = new File(PATH_IFX_NET+_ID_IFX+"/statistics/tx_bytes");
			if (file.exists()) iRet = Long.parseLong(readFile(file));
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
		}
		return iRet;
	}

	/**
	 * Appends one tcproc{...} block: sdkt{totalRx#totalTx} and sdkm{mobileRx#mobileTx} from
	 * TrafficStats, then every line of /proc/net/dev tagged by its index.
	 */
	public static void appendEvalInfoToMessageHeader(StringBuilder sb) {
		sb.append("tcproc{");
		String textOrg = null;
		BufferedReader input = null;
		try {
			sb.append("sdkt{"+TrafficStats.getTotalRxBytes()+"#"+TrafficStats.getTotalTxBytes()+"}");
			sb.append("sdkm{"+TrafficStats.getMobileRxBytes()+"#"+TrafficStats.getMobileTxBytes()+"}");
			input = new BufferedReader(new FileReader("/proc/net/dev"));
			int iLine = 0;
			while (((textOrg = input.readLine()) != null)) {
				// The first two lines of /proc/net/dev are column headers and are copied verbatim
				// as lnp0 and lnp1.
				if (iLine<2) sb.append("lnp"+iLine+"{"+textOrg+"}");
				else {
					final int iIdx = textOrg.indexOf(":");
					if (iIdx > 0) {
						final String sIfx = textOrg.substring(0, iIdx).trim();
						final String text = textOrg.substring(iIdx+1).trim().replaceAll("\\s+", "#");
							sb.append("ln"+iLine+"{"+text+"#"+sIfx+"}");
					}
					else sb.append("lne"+iLine+"{"+textOrg+"}");
				}
				iLine++;
			}
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			// The last line read, if any, and the exception text are recorded, and the closing
			// brace below is still appended so the block stays balanced.
			if (textOrg != null) sb.append("exl{"+textOrg+"}");
			sb.append("exm{"+e.toString()+"}");
		} finally {
			if (input != null) try {
				input.close();
			}
			catch (Exception e) {
				TMCoreMediator.getInstance().onException(e);
			}
		}
		sb.append("}");
	}

	/**
	 * Maps each interface line of /proc/net/dev to its received and transmitted byte counts; if
	 * the file cannot be opened, the map is empty.
	 */
	public static Map<String, RxTxTuple> getTrafficCounterFromProc(){
		Map<String, RxTxTuple> theMap = new HashMap<String, RxTxTuple>();
		String text = null;
		BufferedReader input = null;
		try {
			input = new BufferedReader(new FileReader("/proc/net/dev"));
			int iLine = 0;
			while (((text = input.readLine()) != null)) {
				if (iLine>=2) {
					final int iIdx = text.indexOf(":");
					if (iIdx > 0) {
						final String sIfx = text.substring(0, iIdx).trim();
						// The limit of 10 leaves all remaining columns in index 9; index 0 is
						// received bytes and index 8 transmitted bytes. Lines with fewer than ten
						// fields are skipped, a non-numeric field ends the whole read with only
						// the interfaces parsed so far, and a repeated name overwrites the earlier
						// entry.
						final String[] ifxData = text.substring(iIdx+1).trim().split("\\s+", 10);
						if (ifxData.length == 10) {
							final long rxr = Long.parseLong(ifxData[0]);
							final long txr = Long.parseLong(ifxData[8]);
							theMap.put(sIfx, new RxTxTuple(rxr, txr));
						}
					}
				}
				iLine++;
			}
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
		} finally {
			if (input != null) try {
				input.close();
			}
			catch (Exception e) {}
		}
		return theMap;
	}

	/**
	 * Resets the counter first, so all fields start at -1, then adds each matching interface,
	 * summing interfaces of the same kind, e.g. rmnet0 rx 100 and rmnet1 rx 50 give cellRx 150. If
	 * nothing matches, fields stay -1 and the getters return 0.
	 */
	public static void evaluateTrafficCounterFromProc(TrafficCounter counter) {
		String text = null;
		BufferedReader input = null;
		try {
			counter.reset();
			input = new BufferedReader(new FileReader("/proc/net/dev"));
			int iLine = 0;
			while (((text = input.readLine()) != null)) {
				if (iLine>=2) {
					final int iIdx = text.indexOf(":");
					if (iIdx > 0) {
						int iType = -1;
						final String sIfx = text.substring(0, iIdx).trim();
						// Checked in order: any name starting with rmnet is mobile, exactly eth0
						// is Wi-Fi, any name ending in wlan0 is Wi-Fi, exactly pdp0 is mobile;
						// other interfaces such as lo are ignored.
						if (sIfx.startsWith(ID_IFX_RMNETx)) iType = TRAFFIC_TYPE_MOBILE;
						else if (sIfx.contentEquals(ID_IFX_ETH0)) iType = TRAFFIC_TYPE_WIFI;
						else if (sIfx.endsWith(ID_IFX_WLAN0)) iType = TRAFFIC_TYPE_WIFI;
						else if (sIfx.contentEquals(ID_IFX_PDP0)) iType = TRAFFIC_TYPE_MOBILE;
						if (iType >= 0){
							final String[] ifxData = text.substring(iIdx+1).trim().split("\\s+", 10);
							if (ifxData.length >= 10) {
								final long rxr = Long.parseLong(ifxData[0]);
								final long txr = Long.parseLong(ifxData[8]);
								switch (iType) {
									case TRAFFIC_TYPE_MOBILE:
										counter.addMobileBytes(rxr, txr);
										break;
									case TRAFFIC_TYPE_WIFI:
										counter.addWifiBytes(rxr, txr);
										break;
								}
							}
						}
					}
				}
				iLine++;
			}
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
		} finally {
			if (input != null) try {
				input.close();
			}
			catch (Exception e) {
				TMCoreMediator.getInstance().onException(e);
			}
		}
	}

	/**
	 * Raw receive and transmit byte counts of one interface as read from /proc/net/dev.
	 */
	public static class RxTxTuple {
		public long rx;
		public long tx;

		public RxTxTuple(long _rx, long _tx) {
			rx = _rx;
			tx = _tx;
		}
	}
}
