/*
 * Keeps today's call counters, split into incoming and outgoing and each into attempts, duration
 * and failures for four location states, and persists them through the mediator's dataHelper. load
 * zeroes all 24 CDRData counters, stamps them with the current time and reloads six int totals
 * from TMMonitor.getNumOfCalls. onCallReceived turns the monitor's call tickets into CDRData
 * records, one call log entry at a time from API 16 or bucketed by day below it. It then either
 * folds those records into the counters and rewrites them with update, or, when the first record
 * falls on a different day than lastTs, stores the old counters, inserts the new records as they
 * are and reloads. getCallValuesForPeriod is a separate static lookup of call totals chosen by the
 * voice aggregation preference.
 */
package com.tm.monitoring;

import android.os.Build;
import android.provider.CallLog;

import com.tm.prefs.local.LocalPreferences;
import com.tm.qos.CallLogEntry;
import com.tm.qos.Call_Entry;
import com.tm.util.Tools;
import com.tm.util.ToolsTraffic;

import java.util.ArrayList;
import java.util.List;

public final class TMCalls {
	/**
	 * Running int totals per direction, seeded by load from TMMonitor.getNumOfCalls and raised by
	 * onCallReceived; unlike the CDRData fields they are not split by location state.
	 */
	int outAttempt, outDur, outFailed;
	int inAttempt, inDur, inFailed;

	/**
	 * Each counter is built with a type code and a direction, 1 for the in fields and 0 for the
	 * out fields, matching the type and dir values that onCallReceived dispatches on: 0-2 for
	 * location state 0, 5-7 for 1, 8-10 for 2 and 11-13 for 3.
	 */
	final CDRData inCallAtt = new CDRData(0, 1),
			inCallDur = new CDRData(1, 1),
			inCallFailed = new CDRData(2, 1);
	final CDRData inCallAtt_HOME = new CDRData(5, 1),
			inCallDur_HOME = new CDRData(6, 1),
			inCallFailed_HOME = new CDRData(7, 1);
	final CDRData inCallAtt_WORK = new CDRData(8, 1),
			inCallDur_WORK = new CDRData(9, 1),
			inCallFailed_WORK = new CDRData(10, 1);
	final CDRData inCallAtt_ROAMING = new CDRData(
			11, 1), inCallDur_ROAMING = new CDRData(
			12, 1), inCallFailed_ROAMING = new CDRData(
			13, 1);
	final CDRData outCallAtt = new CDRData(0, 0),
			outCallDur = new CDRData(1, 0),
			outCallFailed = new CDRData(2, 0);
	final CDRData outCallAtt_HOME = new CDRData(5, 0),
			outCallDur_HOME = new CDRData(6, 0),
			outCallFailed_HOME = new CDRData(7, 0);
	final CDRData outCallAtt_WORK = new CDRData(8, 0),
			outCallDur_WORK = new CDRData(9, 0),
			outCallFailed_WORK = new CDRData(10, 0);
	final CDRData outCallAtt_ROAMING = new CDRData(
			11, 0), outCallDur_ROAMING = new CDRData(
			12, 0), outCallFailed_ROAMING = new CDRData(
			13, 0);
	/**
	 * Timestamp of the last folded batch; onCallReceived compares its day with new records and
	 * uses it as the exclusive lower bound of the pre-API-16 ticket window.
	 */
	long lastTs;

	/**
	 * Seeds lastTs from stored data and then runs load, which queries the same stored timestamp
	 * again.
	 */
	TMCalls() {
		// The four type codes passed are the attempt codes, one per location state; lastTs still
		// holds its default 0 here.
		lastTs = TMCoreMediator.sME.dataHelper.getLastCDRTs(lastTs,
				new int[] { 0, 5, 11, 8 });

		load();
	}

	/**
	 * Re-reads the stored last timestamp, zeroes all 24 counters and reloads the int totals;
	 * onCallReceived calls it after a new day's records are inserted.
	 */
	void load() {
		long lastTime = System.currentTimeMillis();

		long ts = TMCoreMediator.sME.dataHelper.getLastCDRTs(lastTs,
				new int[] { 0, 5, 11, 8 });

		// Clamps lastTs so it never falls below the stored value and never runs ahead of now, e.g.
		// lastTs 900, stored 1200, now 1000 gives min(1000, max(900, 1200)) = 1000.
		lastTs = Math.min(lastTime, Math.max(lastTs, ts));

		// A zero result means no timestamp was known, so the day comparison in onCallReceived
		// starts from the current day.
		if (lastTs == 0L)
			lastTs = lastTime;

		// Counters are stamped with the load time rather than lastTs and zeroed, so after a reload
		// each holds only calls folded in since.
		ts = lastTime;

		inCallAtt.ts = ts;
		inCallDur.ts = ts;
		inCallFailed.ts = ts;
		inCallAtt.value = 0;
		inCallDur.value = 0;
		inCallFailed.value = 0;

		inCallAtt_HOME.ts = ts;
		inCallDur_HOME.ts = ts;
		inCallFailed_HOME.ts = ts;
		inCallAtt_HOME.value = 0;
		inCallDur_HOME.value = 0;
		inCallFailed_HOME.value = 0;

		inCallAtt_WORK.ts = ts;
		inCallDur_WORK.ts = ts;
		inCallFailed_WORK.ts = ts;
		inCallAtt_WORK.value = 0;
		inCallDur_WORK.value = 0;
		inCallFailed_WORK.value = 0;

		inCallAtt_ROAMING.ts = ts;
		inCallDur_ROAMING.ts = ts;
		inCallFailed_ROAMING.ts = ts;
		inCallAtt_ROAMING.value = 0;
		inCallDur_ROAMING.value = 0;
		inCallFailed_ROAMING.value = 0;

		outCallAtt.ts = ts;
		outCallDur.ts = ts;
		outCallFailed.ts = ts;
		outCallAtt.value = 0;
		outCallDur.value = 0;
		outCallFailed.value = 0;

		outCallAtt_HOME.ts = ts;
		outCallDur_HOME.ts = ts;
		outCallFailed_HOME.ts = ts;
		outCallAtt_HOME.value = 0;
		outCallDur_HOME.value = 0;
		outCallFailed_HOME.value = 0;

		outCallAtt_WORK.ts = ts;
		outCallDur_WORK.ts = ts;
		outCallFailed_WORK.ts = ts;
		outCallAtt_WORK.value = 0;
		outCallDur_WORK.value = 0;
		outCallFailed_WORK.value = 0;

		outCallAtt_ROAMING.ts = ts;
		outCallDur_ROAMING.ts = ts;
		outCallFailed_ROAMING.ts = ts;
		outCallAtt_ROAMING.value = 0;
		outCallDur_ROAMING.value = 0;
		outCallFailed_ROAMING.value = 0;

		// Indices are read as out attempts, out duration, out failed, in attempts, in duration, in
		// failed, so the array must hold at least six values.
		final int[] values = TMMonitor.getNumOfCalls();

		outAttempt = values[0];
		outDur = values[1];
		outFailed = values[2];
		inAttempt = values[3];
		inDur = values[4];
		inFailed = values[5];
	}

	/**
	 * @return number of CDRs of type 2 (failed) among the new call records
	 */
	public int onCallReceived() {
		// now is the exclusive upper bound of the pre-API-16 ticket window; lastTs is the lower
		// one.
		final long now = System.currentTimeMillis();
		int failCount = 0;

		CDRData[] cdrs;

		final int currentapiVersion = Build.VERSION.SDK_INT;
		// From API 16 each ticket's call log entry is converted on its own with the ticket's last
		// location state; below it the tickets are aggregated per day between lastTs and now.
		if (currentapiVersion >= 16) {
			cdrs = getCDRData16(TMCoreMediator.sME.monitor.mCalls.getTickets());
		} else {
			cdrs = getCDRData(TMCoreMediator.sME.monitor.mCalls.getTickets(),
					lastTs, now);
		}

		if (cdrs.length > 0) {
			// Only type 2 is counted, so failure records of types 7, 10 and 13 do not add to the
			// returned number.
			for (CDRData cdr : cdrs)
				if (cdr.type == 2)
					failCount++;

			// The day check uses only the first record's timestamp, so the whole batch is either
			// folded or stored together.
			final long ts = cdrs[0].ts;

			if (Tools.currentDayTs(ts) != Tools.currentDayTs(lastTs)) {
				// Order matters: the old day's counters are written and trimmed first, the new
				// records are inserted unmerged, and only then does load re-read the stored
				// timestamp and zero the counters.
				store();

				TMCoreMediator.sME.dataHelper.insertCDR(cdrs);

				load();

				TMCoreMediator.sME.onCallChanged();
			} else {
				// The same-day path advances lastTs to the first record's timestamp before
				// folding.
				lastTs = ts;

				for (CDRData cdr : cdrs) {

					final int type = cdr.type;
					final int dir = cdr.dir;
					final long value = cdr.value;

					// dir 1 goes to the in fields and dir 0 to the out fields; any other dir, and
					// types 3, 4 or above 13, are skipped. The compound += narrows the long value
					// to int without error, e.g. an incoming type 6 record of 120 adds 120 to both
					// inDur and inCallDur_HOME.
					if (1 == dir) {
						if (type == 0) {
							this.inAttempt += value;
							this.inCallAtt.value += value;
						} else if (1 == type) {
							this.inDur += value;
							this.inCallDur.value += value;
						} else if (2 == type) {
							this.inFailed += value;
							this.inCallFailed.value += value;
						} else if (5 == type) {
							this.inAttempt += value;
							this.inCallAtt_HOME.value += value;
						} else if (6 == type) {
							this.inDur += value;
							this.inCallDur_HOME.value += value;
						} else if (7 == type) {
							this.inFailed += value;
							this.inCallFailed_HOME.value += value;
						} else if (8 == type) {
							this.inAttempt += value;
							this.inCallAtt_WORK.value += value;
						} else if (9 == type) {
							this.inDur += value;
							this.inCallDur_WORK.value += value;
						} else if (10 == type) {
							this.inFailed += value;
							this.inCallFailed_WORK.value += value;
						} else if (11 == type) {
							this.inAttempt += value;
							this.inCallAtt_ROAMING.value += value;
						} else if (12 == type) {
							this.inDur += value;
							this.inCallDur_ROAMING.value += value;
						} else if (13 == type) {
							this.inFailed += value;
							this.inCallFailed_ROAMING.value += value;
						}
					} else if (dir == 0) {
						if (type == 0) {
							this.outAttempt += value;
							this.outCallAtt.value += value;
						} else if (1 == type) {
							this.outDur += value;
							this.outCallDur.value += value;
						} else if (2 == type) {
							this.outFailed += value;
							this.outCallFailed.value += value;
						} else if (5 == type) {
							this.outAttempt += value;
							this.outCallAtt_HOME.value += value;
						} else if (6 == type) {
							this.outDur += value;
							this.outCallDur_HOME.value += value;
						} else if (7 == type) {
							this.outFailed += value;
							this.outCallFailed_HOME.value += value;
						} else if (8 == type) {
							this.outAttempt += value;
							this.outCallAtt_WORK.value += value;
						} else if (9 == type) {
							this.outDur += value;
							this.outCallDur_WORK.value += value;
						} else if (10 == type) {
							this.outFailed += value;
							this.outCallFailed_WORK.value += value;
						} else if (11 == type) {
							this.outAttempt += value;
							this.outCallAtt_ROAMING.value += value;
						} else if (12 == type) {
							this.outDur += value;
							this.outCallDur_ROAMING.value += value;
						} else if (13 == type) {
							this.outFailed += value;
							this.outCallFailed_ROAMING.value += value;
						}
					}
				}
				// update rewrites all 24 counters, not just the changed ones; onCallChanged fires
				// on both paths but never when cdrs is empty.
				update();

				TMCoreMediator.sME.onCallChanged();
			}
		}
		// Returns 0 when no records were produced.
		return failCount;
	}

	private static CDRData[] getCDRData16(Call_Entry[] tickets) {
		// Null tickets, tickets without a call log entry and entries whose timestamp is not
		// positive are skipped; the result may be empty but is never null.
		List<CDRData> cdrList = new ArrayList<CDRData>();
		for (Call_Entry ticket : tickets) {
			if (ticket != null) {
				CallLogEntry c_call = ticket.getCallLog();
				if (c_call != null) {
					if (c_call.getTs() > 0) {
						cdrList.addAll(getCDRData(c_call,
								ticket.mLastLocationState));
					}
				}
			}
		}
		CDRData[] cdrArr = new CDRData[cdrList.size()];
		cdrList.toArray(cdrArr);
		return cdrArr;
	}

	private static List<CDRData> getCDRData(CallLogEntry c_call, int loc) {
		// Produces at most two records per entry: an attempt of value 1 plus a duration for
		// incoming or outgoing calls, or a single failed record of value 1 for missed calls; any
		// other call log type, or a loc outside 0-3, yields an empty list.
		final long ts = c_call.getTs();
		final long dur = c_call.getDuration();
		final int direction = c_call.getType();
		List<CDRData> cdrList = new ArrayList<CDRData>();
		CDRData attCDR = null, durCDR = null, failedCDR = null;
		CDRData attCDR_HOME = null, durCDR_HOME = null, failedCDR_HOME = null;
		CDRData attCDR_WORK = null, durCDR_WORK = null, failedCDR_WORK = null;
		CDRData attCDR_ROAMING = null, durCDR_ROAMING = null,
				failedCDR_ROAMING = null;

		// location state: 1 home, 2 work, 3 roaming, 0 other
		if (loc == 0) {
			// Any exception is swallowed, so only records added before it reach the filter below.
			try {
				// Incoming duration is the raw call log value cast to int, while outgoing duration
				// passes through Tools.duration with the getTaktFirst and getTaktNext preferences.
				if (direction == CallLog.Calls.INCOMING_TYPE) {
					attCDR = new CDRData(0, 1);
					attCDR.value++;

					durCDR = new CDRData(1, 1);
					durCDR.value = (int) dur;
				} else if (direction == CallLog.Calls.OUTGOING_TYPE) {
					attCDR = new CDRData(0, 0);
					attCDR.value++;

					durCDR = new CDRData(1, 0);
					durCDR.value = Tools.duration((int) dur,
							LocalPreferences.getTaktFirst(),
							LocalPreferences.getTaktNext());
				} else if (direction == CallLog.Calls.MISSED_TYPE) {
					// Missed calls are filed as incoming failures with dir 1 and take their
					// timestamp here, since the shared setTs steps below only cover the attempt
					// and duration records.
					failedCDR = new CDRData(2, 1);
					failedCDR.value++;
					failedCDR.setTs(ts);
				}

				if (attCDR != null) {
					attCDR.setTs(ts);
				}
				if (durCDR != null)
					durCDR.setTs(ts);
				if (attCDR != null)
					cdrList.add(attCDR);
				if (durCDR != null)
					cdrList.add(durCDR);
				if (failedCDR != null)
					cdrList.add(failedCDR);
			} catch (Exception e) {
			}
		} else if (loc == 1) {
			try {
				if (direction == CallLog.Calls.INCOMING_TYPE) {
					// Same shape as loc 0, using type codes 5, 6 and 7.
					attCDR_HOME = new CDRData(5, 1);
					attCDR_HOME.value++;

					durCDR_HOME = new CDRData(6, 1);
					durCDR_HOME.value = (int) dur;
				} else if (direction == CallLog.Calls.OUTGOING_TYPE) {
					attCDR_HOME = new CDRData(5, 0);
					attCDR_HOME.value++;

					durCDR_HOME = new CDRData(6, 0);
					durCDR_HOME.value = Tools.duration((int) dur,
							LocalPreferences.getTaktFirst(),
							LocalPreferences.getTaktNext());
				} else if (direction == CallLog.Calls.MISSED_TYPE) {
					failedCDR_HOME = new CDRData(7, 1);
					failedCDR_HOME.value++;
					failedCDR_HOME.setTs(ts);
				}

				if (attCDR_HOME != null)
					attCDR_HOME.setTs(ts);
				if (durCDR_HOME != null)
					durCDR_HOME.setTs(ts);

				if (attCDR_HOME != null)
					cdrList.add(attCDR_HOME);
				if (durCDR_HOME != null)
					cdrList.add(durCDR_HOME);
				if (failedCDR_HOME != null)
					cdrList.add(failedCDR_HOME);
			} catch (Exception e) {
			}
		} else if (loc == 2) {
			try {
				if (direction == CallLog.Calls.INCOMING_TYPE) {
					// Same shape as loc 0, using type codes 8, 9 and 10.
					attCDR_WORK = new CDRData(8, 1);
					attCDR_WORK.value++;

					durCDR_WORK = new CDRData(9, 1);
					durCDR_WORK.value = (int) dur;
				} else if (direction == CallLog.Calls.OUTGOING_TYPE) {
					attCDR_WORK = new CDRData(8, 0);
					attCDR_WORK.value++;

					durCDR_WORK = new CDRData(9, 0);
					durCDR_WORK.value = Tools.duration((int) dur,
							LocalPreferences.getTaktFirst(),
							LocalPreferences.getTaktNext());
				} else if (direction == CallLog.Calls.MISSED_TYPE) {
					failedCDR_WORK = new CDRData(10, 1);
					failedCDR_WORK.value++;
					failedCDR_WORK.setTs(ts);
				}

				if (attCDR_WORK != null)
					attCDR_WORK.setTs(ts);
				if (durCDR_WORK != null)
					durCDR_WORK.setTs(ts);

				if (attCDR_WORK != null)
					cdrList.add(attCDR_WORK);
				if (durCDR_WORK != null)
					cdrList.add(durCDR_WORK);
				if (failedCDR_WORK != null)
					cdrList.add(failedCDR_WORK);
			} catch (Exception e) {
			}
		} else if (loc == 3) {
			try {
				if (direction == CallLog.Calls.INCOMING_TYPE) {
					// Same shape as loc 0, using type codes 11, 12 and 13.
					attCDR_ROAMING = new CDRData(11, 1);
					attCDR_ROAMING.value++;

					durCDR_ROAMING = new CDRData(12, 1);
					durCDR_ROAMING.value = (int) dur;
				} else if (direction == CallLog.Calls.OUTGOING_TYPE) {
					attCDR_ROAMING = new CDRData(11, 0);
					attCDR_ROAMING.value++;

					durCDR_ROAMING = new CDRData(12, 0);
					durCDR_ROAMING.value = Tools.duration((int) dur,
							LocalPreferences.getTaktFirst(),
							LocalPreferences.getTaktNext());
				} else if (direction == CallLog.Calls.MISSED_TYPE) {
					failedCDR_ROAMING = new CDRData(
							13, 1);
					failedCDR_ROAMING.value++;
					failedCDR_ROAMING.setTs(ts);
				}

				if (attCDR_ROAMING != null)
					attCDR_ROAMING.setTs(ts);
				if (durCDR_ROAMING != null)
					durCDR_ROAMING.setTs(ts);

				if (attCDR_ROAMING != null)
					cdrList.add(attCDR_ROAMING);
				if (durCDR_ROAMING != null)
					cdrList.add(durCDR_ROAMING);
				if (failedCDR_ROAMING != null)
					cdrList.add(failedCDR_ROAMING);
			} catch (Exception e) {
			}
		}
		int cdrLength = cdrList.size();
		List<CDRData> cdrListFinal = new ArrayList<CDRData>();
		CDRData cdr;
		for (int j = 0; j < cdrLength; j++) {
			cdr = cdrList.get(j);
			// Drops records with a zero value or timestamp, e.g. an incoming call of duration 0
			// keeps its attempt record of value 1 but loses its duration record.
			if (cdr.value > 0 && cdr.ts > 0) {
				cdrListFinal.add(cdr);
			}
		}
		return cdrListFinal;
	}

	/**
	 * Writes the current values of all 24 counters through insertCDR, without trimming older rows;
	 * called after each same-day fold.
	 */
	void update() {
		CDRData[] data = new CDRData[] { inCallAtt, inCallDur, inCallFailed,
				inCallAtt_HOME, inCallDur_HOME, inCallFailed_HOME,
				inCallAtt_WORK, inCallDur_WORK, inCallFailed_WORK,
				inCallAtt_ROAMING, inCallDur_ROAMING, inCallFailed_ROAMING,
				outCallAtt, outCallDur, outCallFailed, outCallAtt_HOME,
				outCallDur_HOME, outCallFailed_HOME, outCallAtt_WORK,
				outCallDur_WORK, outCallFailed_WORK, outCallAtt_ROAMING,
				outCallDur_ROAMING, outCallFailed_ROAMING };

		TMCoreMediator.sME.dataHelper.insertCDR(data);
	}

	/**
	 * Writes the same 24 counters in the same order as update, then calls removeCDRs(60) on the
	 * stored data.
	 */
	void store() {
		final CDRData[] data = new CDRData[] { inCallAtt, inCallDur,
				inCallFailed, inCallAtt_HOME, inCallDur_HOME,
				inCallFailed_HOME, inCallAtt_WORK, inCallDur_WORK,
				inCallFailed_WORK, inCallAtt_ROAMING, inCallDur_ROAMING,
				inCallFailed_ROAMING, outCallAtt, outCallDur, outCallFailed,
				outCallAtt_HOME, outCallDur_HOME, outCallFailed_HOME,
				outCallAtt_WORK, outCallDur_WORK, outCallFailed_WORK,
				outCallAtt_ROAMING, outCallDur_ROAMING, outCallFailed_ROAMING };

		TMCoreMediator.sME.dataHelper.insertCDR(data);

		TMCoreMediator.sME.dataHelper.removeCDRs(60);
	}

	/**
	 * Aggregates tickets stamped strictly between startTs and endTs into sets of 24 counters, one
	 * set per run of consecutive in-range tickets sharing a Tools.currentDayTs key, and returns
	 * only counters with a positive value and timestamp.
	 */
	static CDRData[] getCDRData(Call_Entry[] tickets, long startTs, long endTs) {

		final int TS = LocalPreferences.getTaktFirst();
		final int T = LocalPreferences.getTaktNext();

		// The fresh zero-length array is returned both for no tickets and when nothing passes the
		// final filter.
		CDRData[] cdrNull = new CDRData[0];

		final int len = tickets.length;

		if (len == 0)
			return cdrNull;

		List<CDRData> cdrList = new ArrayList<CDRData>();

		long day = 0;

		// This first set only collects values if the first in-range ticket's day key is 0, since
		// day starts at 0; otherwise it stays zero and the filter drops it.
		CDRData inCallAtt = new CDRData(0, 1),
				inCallDur = new CDRData(1, 1),
				inCallFailed = new CDRData(2, 1);

		CDRData inCallAtt_HOME = new CDRData(5, 1),
				inCallDur_HOME = new CDRData(6, 1),
				inCallFailed_HOME = new CDRData(7, 1);

		CDRData inCallAtt_WORK = new CDRData(8, 1),
				inCallDur_WORK = new CDRData(9, 1),
				inCallFailed_WORK = new CDRData(10, 1);

		CDRData inCallAtt_ROAMING = new CDRData(11, 1),
				inCallDur_ROAMING = new CDRData(12, 1),
				inCallFailed_ROAMING = new CDRData(
						13, 1);

		CDRData outCallAtt = new CDRData(0, 0),
				outCallDur = new CDRData(1, 0),
				outCallFailed = new CDRData(2, 0);

		CDRData outCallAtt_HOME = new CDRData(5, 0),
				outCallDur_HOME = new CDRData(6, 0),
				outCallFailed_HOME = new CDRData(7, 0);

		CDRData outCallAtt_WORK = new CDRData(8, 0),
				outCallDur_WORK = new CDRData(9, 0),
				outCallFailed_WORK = new CDRData(10, 0);

		CDRData outCallAtt_ROAMING = new CDRData(11, 0),
				outCallDur_ROAMING = new CDRData(12, 0),
				outCallFailed_ROAMING = new CDRData(
						13, 0);

		cdrList.add(inCallAtt);
		cdrList.add(inCallDur);
		cdrList.add(inCallFailed);

		cdrList.add(inCallAtt_HOME);
		cdrList.add(inCallDur_HOME);
		cdrList.add(inCallFailed_HOME);

		cdrList.add(inCallAtt_WORK);
		cdrList.add(inCallDur_WORK);
		cdrList.add(inCallFailed_WORK);

		cdrList.add(inCallAtt_ROAMING);
		cdrList.add(inCallDur_ROAMING);
		cdrList.add(inCallFailed_ROAMING);

		cdrList.add(outCallAtt);
		cdrList.add(outCallDur);
		cdrList.add(outCallFailed);

		cdrList.add(outCallAtt_HOME);
		cdrList.add(outCallDur_HOME);
		cdrList.add(outCallFailed_HOME);

		cdrList.add(outCallAtt_WORK);
		cdrList.add(outCallDur_WORK);
		cdrList.add(outCallFailed_WORK);

		cdrList.add(outCallAtt_ROAMING);
		cdrList.add(outCallDur_ROAMING);
		cdrList.add(outCallFailed_ROAMING);

		for (int i = 0; i < len; i++) {

			Call_Entry ticket = tickets[i];

			final long time = ticket.getTimestamp();

			// Both bounds are exclusive, so a ticket stamped exactly at startTs or endTs is
			// skipped.
			if (startTs < time && time < endTs) {

				final long ts = Tools.currentDayTs(time);

				// start a fresh set of counters for each new day
				if (day != ts) {

					// day is compared only with the previous in-range ticket, so tickets out of
					// day order open a new set at each switch and one day can appear in several
					// sets.
					day = ts;

					inCallAtt = new CDRData(0, 1);
					inCallDur = new CDRData(1, 1);
					inCallFailed = new CDRData(2, 1);

					inCallAtt_HOME = new CDRData(5, 1);
					inCallDur_HOME = new CDRData(6, 1);
					inCallFailed_HOME = new CDRData(7, 1);

					inCallAtt_WORK = new CDRData(8, 1);
					inCallDur_WORK = new CDRData(9, 1);
					inCallFailed_WORK = new CDRData(10, 1);

					inCallAtt_ROAMING = new CDRData(11, 1);
					inCallDur_ROAMING = new CDRData(12, 1);
					inCallFailed_ROAMING = new CDRData(
							13, 1);

					outCallAtt = new CDRData(0, 0);
					outCallDur = new CDRData(1, 0);
					outCallFailed = new CDRData(2, 0);

					outCallAtt_HOME = new CDRData(5, 0);
					outCallDur_HOME = new CDRData(6, 0);
					outCallFailed_HOME = new CDRData(7,
							0);

					outCallAtt_WORK = new CDRData(8, 0);
					outCallDur_WORK = new CDRData(9, 0);
					outCallFailed_WORK = new CDRData(10,
							0);

					outCallAtt_ROAMING = new CDRData(11,
							0);
					outCallDur_ROAMING = new CDRData(12,
							0);
					outCallFailed_ROAMING = new CDRData(
							13, 0);

					cdrList.add(inCallAtt);
					cdrList.add(inCallDur);
					cdrList.add(inCallFailed);

					cdrList.add(inCallAtt_HOME);
					cdrList.add(inCallDur_HOME);
					cdrList.add(inCallFailed_HOME);

					cdrList.add(inCallAtt_WORK);
					cdrList.add(inCallDur_WORK);
					cdrList.add(inCallFailed_WORK);

					cdrList.add(inCallAtt_ROAMING);
					cdrList.add(inCallDur_ROAMING);
					cdrList.add(inCallFailed_ROAMING);

					cdrList.add(outCallAtt);
					cdrList.add(outCallDur);
					cdrList.add(outCallFailed);

					cdrList.add(outCallAtt_HOME);
					cdrList.add(outCallDur_HOME);
					cdrList.add(outCallFailed_HOME);

					cdrList.add(outCallAtt_WORK);
					cdrList.add(outCallDur_WORK);
					cdrList.add(outCallFailed_WORK);

					cdrList.add(outCallAtt_ROAMING);
					cdrList.add(outCallDur_ROAMING);
					cdrList.add(outCallFailed_ROAMING);
				}

				final int dur = ticket.getDuration();
				final boolean failed = ticket.isFailed();

				// Only tickets with a positive duration and a state of 0-3 are counted, so a
				// failed ticket of duration 0 adds nothing; state 0 feeds the plain counters and
				// 1, 2, 3 the _HOME, _WORK and _ROAMING ones, with isIN tested before isOUT.
				if (ticket.isIN() && dur > 0
						&& ticket.getState() == 0) {
					inCallAtt.value++;
					inCallDur.value += dur;
					if (failed) {
						inCallFailed.value++;
					}

					// All three counters take the ticket time, so the failed counter has a
					// timestamp even at 0 and is then dropped. E.g. two state-0 incoming tickets
					// on one day with durations 30 and 45, the second failed, leave inCallAtt 2,
					// inCallDur 75 and inCallFailed 1, stamped with the second ticket's time.
					inCallAtt.ts = time;
					inCallDur.ts = time;
					inCallFailed.ts = time;

				} else if (ticket.isOUT()
						&& dur > 0
						&& ticket.getState() == 0) {
					// Outgoing durations go through Tools.duration per ticket before summing,
					// while incoming durations are summed raw.
					final int rDur = Tools.duration(dur, TS, T);
					outCallAtt.value++;
					outCallDur.value += rDur;
					if (failed) {
						outCallFailed.value++;
					}

					outCallAtt.ts = time;
					outCallDur.ts = time;
					outCallFailed.ts = time;

				} else if (ticket.isIN()
						&& dur > 0
						&& ticket.getState() == 1) {

					inCallAtt_HOME.value++;
					inCallDur_HOME.value += dur;
					if (failed) {
						inCallFailed_HOME.value++;
					}

					inCallAtt_HOME.ts = time;
					inCallDur_HOME.ts = time;
					inCallFailed_HOME.ts = time;

				} else if (ticket.isOUT()
						&& dur > 0
						&& ticket.getState() == 1) {
					final int rDur = Tools.duration(dur, TS, T);
					outCallAtt_HOME.value++;
					outCallDur_HOME.value += rDur;
					if (failed) {
						outCallFailed_HOME.value++;
					}

					outCallAtt_HOME.ts = time;
					outCallDur_HOME.ts = time;
					outCallFailed_HOME.ts = time;

				} else if (ticket.isIN()
						&& dur > 0
						&& ticket.getState() == 2) {
					inCallAtt_WORK.value++;
					inCallDur_WORK.value += dur;
					if (failed) {
						inCallFailed_WORK.value++;
					}

					inCallAtt_WORK.ts = time;
					inCallDur_WORK.ts = time;
					inCallFailed_WORK.ts = time;

				} else if (ticket.isOUT()
						&& dur > 0
						&& ticket.getState() == 2) {
					final int rDur = Tools.duration(dur, TS, T);
					outCallAtt_WORK.value++;
					outCallDur_WORK.value += rDur;
					if (failed) {
						outCallFailed_WORK.value++;
					}

					outCallAtt_WORK.ts = time;
					outCallDur_WORK.ts = time;
					outCallFailed_WORK.ts = time;

				} else if (ticket.isIN()
						&& dur > 0
						&& ticket.getState() == 3) {

					inCallAtt_ROAMING.value++;
					inCallDur_ROAMING.value += dur;
					if (failed) {
						inCallFailed_ROAMING.value++;
					}

					inCallAtt_ROAMING.ts = time;
					inCallDur_ROAMING.ts = time;
					inCallFailed_ROAMING.ts = time;

				} else if (ticket.isOUT()
						&& dur > 0
						&& ticket.getState() == 3) {
					final int rDur = Tools.duration(dur, TS, T);
					outCallAtt_ROAMING.value++;
					outCallDur_ROAMING.value += rDur;
					if (failed) {
						outCallFailed_ROAMING.value++;
					}

					outCallAtt_ROAMING.ts = time;
					outCallDur_ROAMING.ts = time;
					outCallFailed_ROAMING.ts = time;

				}

			}
		}
		final int length = cdrList.size();
		List<CDRData> cdrListFinal = new ArrayList<CDRData>();
		CDRData cdr;
		for (int j = 0; j < length; j++) {
			cdr = cdrList.get(j);
			// Same filter as the per-entry path; untouched and zero-valued counters are dropped
			// here.
			if (cdr.value > 0 && cdr.ts > 0) {
				cdrListFinal.add(cdr);
			}
		}

		final int size = cdrListFinal.size();
		CDRData[] cdrArray = cdrNull;

		if (size > 0) {

			cdrArray = new CDRData[size];

			cdrListFinal.toArray(cdrArray);
		}

		return cdrArray;
	}

	/**
	 * Returns ToolsTraffic.getNumOfCalls(2) when the voice aggregation preference equals
	 * VoiceAggPeriod_DAY and getNumOfCalls(0) for any other value; none of this class's fields are
	 * involved.
	 */
	public static int[] getCallValuesForPeriod() {
		int[] aData;
		String aggregation = LocalPreferences.getVoiceAggregationPeriod();
		if (aggregation
				.equals(LocalPreferences.VoiceAggPeriod_DAY)) {
			aData = ToolsTraffic.getNumOfCalls(2);
		} else {
			aData = ToolsTraffic.getNumOfCalls(0);
		}
		return aData;
	}

}
