/*
 * Callback that receives progress as a value, a maximum and a status.
 */
package com.tm.speedtest;

public interface STProgressListener {
    public void progressUpdate(int progress, int max, int status);
}
