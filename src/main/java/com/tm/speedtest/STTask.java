/*
 * Runnable task that callers can also ask to stop through interrupt().
 */
package com.tm.speedtest;

abstract class STTask implements Runnable {
    public abstract void interrupt();
}
