/*
 * Runs a two-stream throughput test and turns its transfer log into speed samples and a serialised
 * report. download or upload resets all state, starts one consumer thread running process, then
 * starts one transfer task per stream, each handed its own STEntryList. Progress percentages,
 * queued by isLimitReached whenever they rise, travel through a blocking queue to process, which
 * turns each into an interval sample via next and posts the windowed speed to the handler. A
 * sentinel on the same queue, sent by decrement once the count of streams reaches zero, by cancel,
 * or on timeout, ends the run through done.
 */
package com.tm.speedtest;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;

import com.tm.monitoring.TMCoreMediator;
import com.tm.util.GenericTable;
import com.tm.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class STCollector {

	/**
	 * Queue sentinel; queued steps run from 1 to 100, so -999 never collides with one.
	 */
	private static final Integer SIGNAL_DONE = Integer.valueOf(-999);
	/**
	 * Initial capacity per stream list; STEntryList doubles it when full.
	 */
	private static final int MAX_ENTRY = 2048;
	/**
	 * Transfer-time limit in ms; process also stops at twice this much wall time from the start.
	 */
	private static final int MAX_DUR = 10000;
	/**
	 * Number of most recent samples averaged for each progress message.
	 */
	private static final int MAX_WINDOW = 15;
	private static final int MAX_STREAMS = 2;

	private final Handler handler;
	/**
	 * Carries steps and the sentinel to the process thread; capacity 100, so put in cancel waits
	 * when full while offer in isLimitReached drops the step.
	 */
	private final ArrayBlockingQueue<Integer> queue;

	private final STEntryList[] lists;
	private final STTask[] tasks;
	private final Thread[] threads;
	private int[] errors;
	private String[] errorMsgs;
	/**
	 * An API sample is a time and a system byte counter reading taken together; with 128 slots,
	 * later samples are dropped.
	 */
	private long[] apiRxTxBytes;
	private long[] apiTimes;
	private STValue[] values;
	/**
	 * 0 means download, 1 upload; it selects message codes, the TrafficStats counter and the
	 * report table.
	 */
	private int streamDir;
	String strURL;

	private boolean running;

	/**
	 * Wall-clock start for the report's dt field; elapsedTs is the monotonic start used for the
	 * overall timeout.
	 */
	private long sampleTs;
	/**
	 * Cache for beginTime; 0 until some stream has logged an entry.
	 */
	private long firstByteTs;
	/**
	 * End of the last interval consumed by nextValue; 0 means start from beginTime.
	 */
	private long prevTs;
	private long elapsedTs;

	private int apiCount;
	int valueCount;
	private int waitCount;
	private int maxBytes;
	/**
	 * Highest progress percent queued so far.
	 */
	private int step;

	public STCollector(Handler h) {
		handler = h;
		lists = new STEntryList[MAX_STREAMS];
		tasks = new STTask[MAX_STREAMS];
		threads = new Thread[MAX_STREAMS];
		errors = new int[MAX_STREAMS];
		errorMsgs = new String[MAX_STREAMS];
		apiRxTxBytes = new long[128];
		apiTimes = new long[128];
		values = new STValue[128];
		queue = new ArrayBlockingQueue<Integer>(100);
	}

	public void download(String strURL, int maxBytes) {
		sampleTs = System.currentTimeMillis();
		elapsedTs = SystemClock.elapsedRealtime();
		this.strURL = strURL;
		this.streamDir = 0;
		// reset must run before restart so the new consumer never sees stale queue items, and
		// before the tasks are built so each receives a fresh list.
		reset();
		restart();
		this.maxBytes = maxBytes;
		
		for (int i = 0; i < MAX_STREAMS; i++) {
			tasks[i] = new DLMultiTask(this, lists[i], strURL);
			threads[i] = new Thread(tasks[i]);
		}
		for (int i = 0; i < MAX_STREAMS; i++) {
			threads[i].start();
		}
	}

	private final static String URL_UL_01 = "/testfolder/ds3jhgs7_01.php";
	private final static String URL_UL_02 = "/testfolder/ds3jhgs7_02.php";

	private final static String[] URL_URL_ALL = new String[] { URL_UL_01, URL_UL_02 };

	public void upload(String strURL, int maxBytes) {

		sampleTs = System.currentTimeMillis();
		elapsedTs = SystemClock.elapsedRealtime();
		
		streamDir = 1;
		reset();
		restart();
		this.maxBytes = maxBytes;

		for (int i = 0; i < MAX_STREAMS; i++) {
			// Streams alternate between the two paths: stream 0 gets the first, stream 1 the
			// second.
			String url = strURL + URL_URL_ALL[(i % URL_URL_ALL.length)];
			tasks[i] = new ULMultiTask(this, lists[i], url);
			threads[i] = new Thread(tasks[i]);
		}
		for (int i = 0; i < MAX_STREAMS; i++) {
			threads[i].start();
		}
	}

	/**
	 * Queues the sentinel so process calls done; put waits while the queue is full.
	 */
	public void cancel() {
		try {
			queue.put(SIGNAL_DONE);
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Signals each task and thread to stop and drops the references without waiting for them to
	 * exit.
	 */
	private void cleanUp() {
		for (int i = 0; i < MAX_STREAMS; i++) {
			if (tasks[i] != null) {
				tasks[i].interrupt();
				tasks[i] = null;
			}
			if (threads[i] != null) {
				try {
					threads[i].interrupt();
					threads[i] = null;
				} catch (Exception e) {
					;
				}
			}
		}
	}

	public void decrement(int error, String errorMsg) {
		if (error > 0) {
			for (int i = 0; i < MAX_STREAMS; i++) {
				if (errors[i] == 0) {
					errors[i] = error;
					errorMsgs[i] = errorMsg;
				}
			}
		}
		// waitCount starts at MAX_STREAMS; at zero or below the sentinel is queued, ending the
		// run.
		waitCount--;
		if (waitCount <= 0) {
			try {
				queue.put(SIGNAL_DONE);
			} catch (Exception e) {
				;
			}
		}
	}

	private void reset() {
		for (int i = 0; i < MAX_STREAMS; i++) {
			lists[i] = new STEntryList(MAX_ENTRY);
		}
		Arrays.fill(apiTimes, 0);
		Arrays.fill(apiRxTxBytes, 0);
		Arrays.fill(values, null);
		Arrays.fill(errors, 0);
		Arrays.fill(errorMsgs, null);
		apiCount = 0;
		valueCount = 0;
		waitCount = MAX_STREAMS;
		step = 0;
		prevTs = 0;
		firstByteTs = 0;
		// Dropping leftover steps or sentinels keeps a previous run from advancing or ending this
		// one at once.
		queue.clear();
	}

	/**
	 * Progress percent: the larger of time used against MAX_DUR and bytes against maxBytes, capped
	 * at 100. For 2500 ms and 3,000,000 of 4,000,000 bytes, s1 is 25 and s2 75, giving 75. The
	 * division is in double, so a maxBytes of 0 throws nothing: 0 bytes give 0, more give 100.
	 */
	private int calcStep(int dur, int bytes) {
		int s1 = (int) (100.0 * dur / MAX_DUR);
		int s2 = (int) (100.0 * bytes / maxBytes);
		return Math.min(100, Math.min(100, Math.max(s1, s2)));
	}

	public boolean isLimitReached() {
		int dur = elapsedTime();
		int bytes = totalBytes();
		int step = calcStep(dur, bytes);
		// Queued only when higher than the last step, so each percentage reaches process at most
		// once per run.
		if (step > this.step) {
			this.step = step;
			try {
				queue.offer(this.step);
			} catch (Exception e) {
				;
			}
		}
		// The time limit uses transfer time taken from stream entries, not wall time.
		return (dur >= MAX_DUR || bytes >= maxBytes);
	}

	public int totalBytes() {
		int bytes = 0;
		for (int i = 0; i < MAX_STREAMS; i++) {
			bytes += lists[i].totalBytes;
		}
		return bytes;
	}

	/**
	 * Span from the earliest entry start over all streams to the latest entry end; 0 while no
	 * entry exists.
	 */
	public int elapsedTime() {
		return (int) (endTime() - beginTime());
	}

	/**
	 * Starts at 0, so the result is never negative. The highest stored code wins.
	 */
	public int error() {
		int err = 0;
		for (int e : errors) {
			err = Math.max(err, e);
		}
		return err;
	}

	/**
	 * Takes the last non-null message in slot order, or an empty string.
	 */
	public String errorMsg() {
		String msg = null;
		for (String str : errorMsgs) {
			if (str != null) {
				msg = str;
			}
		}
		if (msg == null) {
			msg = "";
		}
		return msg;
	}

	public void apiSamples(long timeMS, long rxBytes) {
		if (apiCount >= 0 && apiCount < apiTimes.length) {
			apiTimes[apiCount] = timeMS;
			apiRxTxBytes[apiCount] = rxBytes;
			apiCount += 1;
		}
	}

	/**
	 * Writes a chosen slot only while its byte count is still 0 and extends apiCount to cover it,
	 * so unwritten slots below idx stay 0.
	 */
	public void apiSamples(int idx, long timeMS, long rxBytes) {
		if (idx >= 0 && idx < apiRxTxBytes.length) {
			if (apiRxTxBytes[idx] == 0) {
				apiTimes[idx] = timeMS;
				apiRxTxBytes[idx] = rxBytes;
				apiCount = Math.max(apiCount, idx + 1);
			}
		}
	}

	/**
	 * Once nonzero the result is cached in firstByteTs; a zero firstTs means an empty list and is
	 * skipped.
	 */
	private long beginTime() {
		if (firstByteTs > 0) {
			return firstByteTs;
		}
		long minTS = 0;
		for (int i = 0; i < MAX_STREAMS; i++) {
			long t = lists[i].firstTs;
			if (t > 0) {
				if (minTS == 0) {
					minTS = t;
				} else if (t < minTS) {
					minTS = t;
				}
			}
		}
		firstByteTs = minTS;
		return minTS;
	}

	private long endTime() {
		long maxTS = 0;
		for (int i = 0; i < MAX_STREAMS; i++) {
			long t = lists[i].lastTs;
			if (t > 0) {
				if (maxTS == 0) {
					maxTS = t;
				} else if (t > maxTS) {
					maxTS = t;
				}
			}
		}
		return maxTS;
	}

	/**
	 * Builds one interval from prevTs to maxTS, the latest among each stream's first unconsumed
	 * entry ending at least 100 ms after prevTs, then consumes every entry ending by maxTS. Speed
	 * is 8 × bytes / ms, i.e. kbit/s: 250,000 bytes over 500 ms give 4000. Returns null while no
	 * stream has such an entry.
	 */
	private STValue nextValue() {
		if (prevTs == 0) {
			prevTs = beginTime();
		}
		long maxTS = 0;
		for (int i = 0; i < MAX_STREAMS; i++) {
			long t = firstTs(lists[i], prevTs, 100);
			// A stream without a qualifying entry yields 0, which never lowers maxTS once set.
			if (maxTS == 0) {
				maxTS = t;
			}
			if (t > maxTS) {
				maxTS = t;
			}
		}
		if (maxTS > 0) {
			int totalBytes = 0;
			for (int i = 0; i < MAX_STREAMS; i++) {
				STEntryList list = lists[i];
				int count = list.count;
				// list.iterator is the per-list cursor, so each entry's bytes are counted in at
				// most one interval.
				while (list.iterator < count) {
					if (list.ends[list.iterator] <= maxTS) {
						totalBytes += list.numOfBytes[list.iterator];
						list.iterator += 1;
					} else {
						break;
					}
				}
			}
			int dur = (int) (maxTS - prevTs);
			STValue val = new STValue();
			val.dur = dur;
			val.numOfBytes = totalBytes;
			if (dur > 0) {
				val.speed = (int) ((8.0 * totalBytes) / dur);
				prevTs = maxTS;
			}
			return val;
		}

		return null;
	}

	public int getAvgSpeed() {
		return getAvgSpeed(values, 0, valueCount);
	}

	/**
	 * Averages the samples ranked from the median to the 90th percentile by speed, on a sorted
	 * copy so values keeps time order. With 20 samples the bounds are 10 and 18, both inclusive,
	 * so nine count. With none, the helper clamps to to -1 and returns 0.
	 */
	public int getAvgSpeed50() {
		int from = valueCount / 2;
		int to = (int)(valueCount * 0.9);
		STValue[] sortValues = new STValue[valueCount];
		System.arraycopy(values, 0, sortValues, 0, valueCount);
		Arrays.sort(sortValues, speedAscOrder);
		return getAvgSpeed(sortValues, from, to);
	}
	
	/**
	 * Bounds are inclusive and clamped to the array; null slots are skipped, which lets callers
	 * pass to = valueCount. The result is total bits over total milliseconds, so longer samples
	 * weigh more than in a plain mean of speeds.
	 */
	private static int getAvgSpeed(STValue[] values, int from, int to) {
		from = Math.max(0, from);
		to = Math.min(values.length - 1, to);
		int dur = 0;
		int numOfBytes = 0;
		for (int i = from; i <= to; i++) {
			STValue val = values[i];
			if (val != null) {
				dur += val.dur;
				numOfBytes += val.numOfBytes;
			}
		}
		if (dur > 0) {
			return (int) ((8.0 * numOfBytes) / dur);
		}
		return 0;
	}
	
	/**
	 * Sorts by speed ascending with nulls last.
	 */
	private final Comparator<STValue> speedAscOrder = new Comparator<STCollector.STValue>() {

		@Override
		public int compare(STValue lhs, STValue rhs) {
			if (lhs == null) {
				return 1;				
			} else if (rhs == null) {
				return -1;
			}
			return lhs.speed - rhs.speed;
		}
	};

	/**
	 * Scans from the list's cursor for the first entry ending at least threshold ms after ts; 0 if
	 * none.
	 */
	private static long firstTs(STEntryList list, long ts, int threshold) {
		int count = list.count;
		for (int idx = list.iterator; idx < count; idx++) {
			if ((int) (list.ends[idx] - ts) >= threshold) {
				return list.ends[idx];
			}
		}
		return 0;
	}

	/**
	 * Posts the finish messages for the current direction, then stops the transfer threads.
	 */
	void done() {
		handler.sendEmptyMessage(streamDir == 0 ? 803 : 903);
		handler.sendEmptyMessage(streamDir == 0 ? 800 : 900);
		cleanUp();
	}

	/**
	 * Runs on the process thread for each queued step; each new value is paired with a system-wide
	 * byte counter reading taken at the same moment, kept for the report.
	 */
	void next(int step) {
		STValue val = nextValue();
		if (val != null) {
			if (apiCount >= 0 && apiCount < apiTimes.length) {
				apiTimes[apiCount] = SystemClock.elapsedRealtime();
				if (streamDir == 0) {
					apiRxTxBytes[apiCount] = TrafficStats.getTotalRxBytes();
				}
				else {
					apiRxTxBytes[apiCount] = TrafficStats.getTotalTxBytes();
				}
				apiCount += 1;
			}
			if (valueCount >= 0 && valueCount < values.length) {
				values[valueCount] = val;
				valueCount += 1;
			}
			// With valueCount 20 the window spans slots 5 to 20; slot 20 is still null, so 15
			// values count.
			int speed = getAvgSpeed(values, valueCount - MAX_WINDOW, valueCount);
			int[] obj = new int[] { step, speed };
			// Payload is {progress percent, windowed speed}.
			handler.obtainMessage(streamDir == 0 ? 802 : 902, obj).sendToTarget();
		}
	}

	/**
	 * A silent second triggers a limit check, which may queue a new step as well as end the run;
	 * wall time over 2 × MAX_DUR since the start also ends it. Exceptions are swallowed so polling
	 * continues.
	 */
	void process() {
		Thread thread = Thread.currentThread();
		while (running && !thread.isInterrupted()) {
			try {
				Integer obj = queue.poll(1000, TimeUnit.MILLISECONDS);
				if (obj == null) {
					int dur = (int) (SystemClock.elapsedRealtime() - elapsedTs);
					if (isLimitReached() || (dur > (MAX_DUR * 2))) {
						obj = SIGNAL_DONE;
					}
				}
				if (!SIGNAL_DONE.equals(obj)) {
					if (obj != null) {
						next(obj.intValue());
					}
				} else {
					done();
					break;
				}
			} catch (Exception e) {
				;
			}
		}
		// Cleared so a later download or upload can start a new consumer through restart.
		running = false;
	}

	/**
	 * Starts a consumer only when none is running, so a run started while one is active reuses it.
	 */
	private void restart() {
		if (!running) {
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					process();
				}
			});
			running = true;
			thread.start();
		}
	}

	/**
	 * One interval: duration in ms, bytes over all streams, and speed in kbit/s, set only when the
	 * duration is positive.
	 */
	public class STValue {
		int dur;
		int numOfBytes;
		int speed;
	}

	/**
	 * Growable log of one stream's transfers as parallel arrays of begin, end and byte count, with
	 * running totals; iterator marks how far nextValue has consumed it.
	 */
	public class STEntryList {
		long[] begins;
		long[] ends;
		int[] numOfBytes;
		int size;
		int iterator;
		int count;
		int totalDur;
		int totalBytes;
		long firstTs;
		long lastTs;

		public STEntryList(int size) {
			this.size = size;
			begins = new long[size];
			ends = new long[size];
			numOfBytes = new int[size];
		}

		/**
		 * Doubles all three arrays when full. firstTs comes from the first entry with a nonzero
		 * begin; lastTs is the end of the most recently added entry, not the largest end.
		 */
		public void add(long begin, long end, int numOfBytes) {
			if (count >= size) {
				int s = 2 * size;
				long[] b = begins;
				begins = new long[s];
				System.arraycopy(b, 0, begins, 0, b.length);
				b = ends;
				ends = new long[s];
				System.arraycopy(b, 0, ends, 0, b.length);
				int[] n = this.numOfBytes;
				this.numOfBytes = new int[s];
				System.arraycopy(n, 0, this.numOfBytes, 0, n.length);
				size = s;
			}
			begins[count] = begin;
			ends[count] = end;
			this.numOfBytes[count] = numOfBytes;
			totalBytes += numOfBytes;
			totalDur += (int) (end - begin);
			if (firstTs == 0) {
				firstTs = begin;
			}
			lastTs = end;
			count += 1;
		}
	}

	/**
	 * Appends mul{streams#elapsed#total followed, per stream, by
	 * |firstTs#lastTs#count#totalDur#totalBytes, then the closing brace.
	 */
	private void appendExt(StringBuilder sb) {
		sb.append("mul{").append(MAX_STREAMS).append("#").append(elapsedTime()).append("#")
				.append(totalBytes());
		for (int i = 0; i < MAX_STREAMS; i++) {
			sb.append("|").append(lists[i].firstTs).append("#").append(lists[i].lastTs).append("#")
					.append(lists[i].count).append("#").append(lists[i].totalDur).append("#")
					.append(lists[i].totalBytes);
		}
		sb.append("}");
	}

	/**
	 * Serialises the samples as a four-column table, each column a Base64 string of big-endian
	 * values from DataOutputStream. Any exception goes to TMCoreMediator, leaving sb partly
	 * written.
	 */
	public void appendSamples(StringBuilder sb) {
		appendExt(sb);
		int streamDir = this.streamDir;
		String table=null, column;
		try {
			boolean isUL = (streamDir == 1);
			int readBufReq = isUL ? 1024 : 128 * 1024;
			table = isUL ? "TableUL" : "TableDL";
			// Row count: four leading rows, one per value, plus two for upload; used only to size
			// the buffers.
			int len = 4 + valueCount + (isUL ? MAX_STREAMS : 0);

			sb.append("dt{");
			sb.append((Tools.timeToHex(sampleTs)));
			sb.append("}");
	
			ByteArrayOutputStream aoDelay = new ByteArrayOutputStream(len * 2);
			ByteArrayOutputStream aoBUF = new ByteArrayOutputStream(len * 4);
			ByteArrayOutputStream aoAPI = new ByteArrayOutputStream(len * 4);
			ByteArrayOutputStream aoBUFreq = new ByteArrayOutputStream(len * 4);

			DataOutputStream daoDelay = new DataOutputStream(aoDelay);
			DataOutputStream daoBUF = new DataOutputStream(aoBUF);
			DataOutputStream daoAPI = new DataOutputStream(aoAPI);
			DataOutputStream daoBUFreq = new DataOutputStream(aoBUFreq);
			
			// Leading rows come from API samples 0 to 4, each the difference from its predecessor,
			// with BUF set to 0; writeShort keeps only the low 16 bits of a duration.
			for (int i = 1; i < 5; i++) {
				int dur = (int) (apiTimes[i] - apiTimes[i - 1]);
				daoDelay.writeShort(dur);
				int bytes = (int) (apiRxTxBytes[i] - apiRxTxBytes[i - 1]);
				daoBUF.writeInt(0);
				daoAPI.writeInt(bytes);
				daoBUFreq.writeInt(readBufReq);
			}
			for (int i = 0; i < valueCount; i++) {
				STValue val = values[i];
				daoDelay.writeShort(val.dur);
				daoBUF.writeInt(val.numOfBytes);
				int bytes = 0;
				// Value i pairs with API samples i+5 and i+4, continuing after the leading rows;
				// API is 0 when sample i+5 was never taken.
				int k = i + 5;
				if (k > 0 && k < apiCount) {
					bytes = (int) (apiRxTxBytes[k] - apiRxTxBytes[k - 1]);
				}
				daoAPI.writeInt(bytes);
				daoBUFreq.writeInt(readBufReq);
			}
			// Upload adds two rows from the last two API samples, marked -1 and -2 in the API
			// column with their byte difference in BUF; a sample index not above valueCount gives
			// a zero row instead.
			if (isUL) {
				int idx = apiCount - 2;
				if (idx > valueCount && idx > 0) {
					int dur = (int) (apiTimes[idx] - apiTimes[idx - 1]);
					daoDelay.writeShort(dur);
					int bytes = (int) (apiRxTxBytes[idx] - apiRxTxBytes[idx - 1]);
					daoBUF.writeInt(bytes); // UL
					daoAPI.writeInt(-1); // UL
					daoBUFreq.writeInt(readBufReq); // UL
				} else {
					daoDelay.writeShort(0);
					daoBUF.writeInt(0); // UL
					daoAPI.writeInt(-1); // UL
					daoBUFreq.writeInt(readBufReq); // UL
				}
				idx += 1;
				if (idx > valueCount && idx > 0) {
					int dur = (int) (apiTimes[idx] - apiTimes[idx - 1]);
					daoDelay.writeShort(dur);
					int bytes = (int) (apiRxTxBytes[idx] - apiRxTxBytes[idx - 1]);
					daoBUF.writeInt(bytes); // UL
					daoAPI.writeInt(-2); // UL
					daoBUFreq.writeInt(readBufReq); // UL
				} else {
					daoDelay.writeShort(0);
					daoBUF.writeInt(0); // UL
					daoAPI.writeInt(-2); // UL
					daoBUFreq.writeInt(readBufReq); // UL
				}
			}
			daoDelay.flush();
			daoBUF.flush();
			daoAPI.flush();
			daoBUFreq.flush();

			GenericTable myTable = new GenericTable(table, valueCount);
			column = "Delay";
			myTable.addColumn(column, "ms", "ui16", Base64.encodeToString(aoDelay.toByteArray(), Base64.NO_WRAP));
			column = "BUF";
			myTable.addColumn(column, "bytes", "i32", Base64.encodeToString(aoBUF.toByteArray(), Base64.NO_WRAP));
			column = "API";
			myTable.addColumn(column, "bytes", "i32", Base64.encodeToString(aoAPI.toByteArray(), Base64.NO_WRAP));
			column = "BUF requested";
			myTable.addColumn(column, "bytes", "i32", Base64.encodeToString(aoBUFreq.toByteArray(), Base64.NO_WRAP));
			myTable.appendSerializedTable(sb);

		}
		catch (Exception e) {

			TMCoreMediator.getInstance().onException(e);
		}
		
	}
}
