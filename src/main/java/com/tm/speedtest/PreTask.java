/*
 * Posts message 11 with a value climbing from 100 by a factor of 3/2 until it reaches 100000, then
 * falling from 100000 by 2/3 until it is 50 or below, 20 ms apart, then two zeros 200 ms apart,
 * and finally message 10.
 */
package com.tm.speedtest;

import android.os.Handler;

final class PreTask extends STTask {

	private boolean running = true;
	private final Handler handler;

	public PreTask(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {

		Thread thread = Thread.currentThread();

		while (!thread.isInterrupted() && running) {
			int i = 100;
			try {
				while (i < 100000) {
					Thread.sleep(20);
					handler.obtainMessage(11, Integer.valueOf(i)).sendToTarget();
					i = (3 * i) / 2;
				}
				i = 100000;
				while (i > 50) {
					Thread.sleep(20);
					handler.obtainMessage(11, Integer.valueOf(i)).sendToTarget();
					i = (i * 2) / 3;
				}
				Thread.sleep(200);
				handler.obtainMessage(11, Integer.valueOf(0)).sendToTarget();
				Thread.sleep(200);
				handler.obtainMessage(11, Integer.valueOf(0)).sendToTarget();
			} catch (InterruptedException e) {
				// stop on interruption
			}
			// Ends the outer loop after one pass, whether the sequence finished or a sleep was
			// interrupted.
			running = false;
		}

		handler.sendEmptyMessage(10);

	}

	@Override
	public void interrupt() {
		running = false;
	}
}
