/*
 * Buffers traffic samples from add, keeping only those that show mobile traffic, and splits them
 * into segments wherever samples are more than 2000 ms apart. mblockstart marks the open segment
 * at the end of mBacklog. aggregateBlocks turns everything before it into BackgroundBlock results,
 * then removes those entries. Results are read through the iterator and counters, and clear resets
 * both lists.
 */
package com.tm.bgtraffic;

import com.tm.monitoring.TMCoreMediator;
import com.tm.util.LOG;
import com.tm.util.Tools;

import java.util.ArrayList;
import java.util.Iterator;

public class BackgroundLog implements Iterable<BackgroundBlock>
{
	private static final int		SPEED_SLOW		= 1;	
	private static final int		DELTA_BETWEEN_BLOCKS	= 2000;	
	private static final int		BACKLOG_SIZE	= 200;	
	private static final String		TAG				= "RO.BackgroundLog";
	final ArrayList<BackgroundBlock>	mBlocks		= new ArrayList<BackgroundBlock>(5);
	final ArrayList<BackgroundLogEntry> 		mBacklog = new ArrayList<BackgroundLogEntry>(100); // sampling buffer
	int mblockstart = 0; // index of the first entry of the current block
	/**
	 * Reads the buffer limit from the JSON configuration, falling back to 200.
	 */
	private static int getMaxBackLogs()
	{
		int max = Tools.getInt(TMCoreMediator.getJSONConfig(),
				   "backgroundtraffic_max_background_logs", BACKLOG_SIZE);
		return max;
	}
	/**
	 * Drops samples once the buffer is full. A gap over 2000 ms opens a new segment; otherwise a
	 * sample is kept only above 1 byte per ms, e.g. 3000 bytes in 1000 ms (3) but not 1500 (1).
	 */
	public void add(BackgroundLogEntry entry)
	{
		final int max = getMaxBackLogs();

		if (mBacklog.size() < max ) {
			if (mBacklog.size() == 0) {
				mBacklog.add(entry);
			} else {
				BackgroundLogEntry last = mBacklog.get(mBacklog.size()-1); 
				long timedelta = entry.TimeStamp-last.TimeStamp; 
				if (timedelta > DELTA_BETWEEN_BLOCKS) {
					BackgroundLogEntry firstinBlock = mBacklog.get(mblockstart);
					// A previous segment shorter than 2000 ms is discarded, because the repeated
					// removal at mblockstart deletes every entry from there to the end.
					if ((last.TimeStamp-firstinBlock.TimeStamp) < DELTA_BETWEEN_BLOCKS) {
						int limit = mBacklog.size();
						int i;
						for (i = mblockstart; i < limit; ++i){
							mBacklog.remove(mblockstart);
						}
						LOG.ii(TAG, "Removed " + i + " BackgroundLogEntry " + "from the last Block ");
					}
					mBacklog.add(entry);
					mblockstart = mBacklog.size()-1;
					LOG.ii(TAG, "Add BackgroundLogEntry to a new Block");
				} else if (timedelta > 0) {
					long rxBytes = entry.MobileRxBytes-last.MobileRxBytes;
					long txBytes = entry.MobileTxBytes-last.MobileTxBytes;
					if ((rxBytes/timedelta > SPEED_SLOW) || (txBytes/timedelta>SPEED_SLOW)) mBacklog.add(entry); 
				}
			}
		}
	}
	/**
	 * Clears all data.
	 */
	public void clear()
	{
		mBlocks.clear();
		mBacklog.clear();
		mblockstart = 0;
	}
	@Override
	public Iterator<BackgroundBlock> iterator()
	{
		return mBlocks.iterator();
	}
	/**
	 * Query if traffic statistics exist.
	 */
	public boolean hasEntries() {
		return mBlocks.size() > 0;
	}
	/**
	 * Query the number of traffic statistics.
	 */
	public int numEntries() {
		return mBlocks.size();
	}
	/**
	 * Builds blocks greedily over the closed segments, starting a new block at each index that
	 * addSamples refuses. The open segment is left for later, and its entries then start at index
	 * 0.
	 */
	public void aggregateBlocks() {
		if (mblockstart == 0) return;
		BackgroundBlock block = new BackgroundBlock(mBacklog,0); 
		for (int i = 1; i < mblockstart ; ++i) {
			if (!block.addSamples(i)) {
				if (block.calculate()) {
					// The cap of 200 applies only here; the final block is added without the
					// check.
					if (mBlocks.size() < BACKLOG_SIZE){
						mBlocks.add(block);
					}
				}
				block = new BackgroundBlock(mBacklog,i); 
			}
		}
		if (block.calculate()) {
			mBlocks.add(block);
		}
		for (int i = 0; i < mblockstart ; ++i){
			mBacklog.remove(0);
		}
		mblockstart = 0;
	}
}
