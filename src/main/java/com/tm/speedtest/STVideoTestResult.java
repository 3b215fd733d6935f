/*
 * Read-only view of one video test: load, play, playout and stall times, video length, per-sample
 * time and buffer vectors, codec and error text.
 */
package com.tm.speedtest;

public interface STVideoTestResult {

    public int getLoadTime();

    public int getPlayTime();

    public int getPlayoutTime();

    public int getStallTime();

    public int getVideoLength();

    public int[] getTime_vector();

    public int[] getPlay_time_vector();

    public int[] getPlayout_time_vector();

    public int[] getBufferStatus_vector();

    public String getCodec();

    public String getError();
}
