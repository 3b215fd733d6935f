/*
 * Wraps VideoView to time one video playback for a speed test and reports the figures through
 * STVideoTestResult. The constructor stamps start_time; onPrepared, onCompletion, onError (which
 * finishes through onCompletion) and the public endVideo later stamp prepared_time and
 * complete_time, and the callbacks post delayed messages to the Handler passed in.
 * storeBufferStatus fills four parallel 180-slot arrays with one sample per call, and the getters
 * derive load, play and stall times from the stamps. getPlayTime and getStallTime stay 0 until
 * completion has been recorded.
 */
package com.tm.speedtest;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.widget.VideoView;

import com.tm.android.AndroidRE;
import com.tm.util.IClock;
import com.tm.util.YoutubeRes;

/****************************************************************
 * 
 * Customized VideoView to store state parameters 
 *
 ****************************************************************/
public class CustomVideoView extends VideoView implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, STVideoTestResult {


	/****************************************************************
	 * 
	 * Listener for playing the video
	 * 
	 ****************************************************************/
	interface PlayPauseListener {

		void onPause();

		void onPlay();
	}

	/**
	 * Capacity of each sample array; calls to storeBufferStatus beyond the 180th store nothing.
	 */
	private final int BUFFER_STATUS_LENGTH = 180;

	private PlayPauseListener mListener;

	private long start_time, prepared_time, complete_time;

	private int[] buff_status_vector;

	private int[] play_time_vector;

	private int[] playout_time_vector;

	private int playout_time = 0;

	private int duration = 0;

	private boolean onPrepared_fired;

	private boolean onCompletion_fired;

	private Handler mHandler;

	private String Error = null;

	private int counter;

	private int[] time_vector;

	private final IClock mClock;

	private Uri mUri;

	public CustomVideoView(Context context, Handler _handler) {
		super(context);

		mClock = AndroidRE.getClock();
		mHandler = _handler;

		// All three stamps start equal, so every time difference reads 0 until a callback moves
		// one forward.
		start_time = prepared_time = complete_time = mClock
				.elapsedRealtime();

		onPrepared_fired = onCompletion_fired = false;

		buff_status_vector = new int[BUFFER_STATUS_LENGTH];
		playout_time_vector = new int[BUFFER_STATUS_LENGTH];
		play_time_vector = new int[BUFFER_STATUS_LENGTH];
		time_vector = new int[BUFFER_STATUS_LENGTH];

		counter = 0;

	}

	public void setPlayPauseListener(PlayPauseListener listener) {
		this.mListener = listener;
	}

	@Override
	public void pause() {
		super.pause();

		if (mListener != null)
			mListener.onPause();
	}

	@Override
	public void start() {
		super.start();

		if (mListener != null)
			mListener.onPlay();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		// Kept as "what|extra", e.g. codes 5 and 7 give "5|7".
		Error = String.valueOf(what) + "|" + String.valueOf(extra);
		// Finish as completed; the error is kept for getError()
		onCompletion(null);
		// Returning true marks the error as handled, so MediaPlayer does not call the completion
		// listener a second time.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {

		complete_time = mClock.elapsedRealtime();
		// Here the playout counts as the full duration, whereas endVideo takes the current
		// position instead.
		duration = getDuration();
		playout_time = duration;

		mHandler.sendEmptyMessageDelayed(700, 1000);
		mHandler.removeMessages(704);
		onCompletion_fired = true;

	}

	@Override
	public void onPrepared(MediaPlayer mp) {

		// complete_time is reset to this moment so that play time counts only from preparation.
		prepared_time = complete_time = mClock.elapsedRealtime();

		// Removing any pending 700 before reposting it means a 700 message still arrives 60
		// seconds after preparation even if playback never completes.
		mHandler.sendEmptyMessageDelayed(702, 1000);
		mHandler.removeMessages(700);
		mHandler.sendEmptyMessageDelayed(700, 60000);
		onPrepared_fired = true;

	}

	@Override
	public int getLoadTime() {

		long time_diff = 0;
		// E.g. start 5000 and prepared 7300 give 2300 ms; if preparation never happened the result
		// stays 0.
		if (prepared_time > start_time) {
			time_diff = prepared_time
					- start_time;
		}
		return (int) time_diff;
	}

	public void endVideo() {

		// Skipped once onCompletion or onError has run, so their recorded values are not
		// overwritten.
		if (!onCompletion_fired) {
			complete_time = mClock.elapsedRealtime();
			duration = getDuration();
			playout_time = getCurrentPosition();
			onCompletion_fired = true;
			stopPlayback();
		}
	}

	@Override
	public int getPlayTime() {

		long time_diff = 0;

		if (complete_time > prepared_time && onCompletion_fired) {
			time_diff = complete_time
					- prepared_time;
		}

		return (int) time_diff;
	}

	@Override
	public int getStallTime() {
		
		int play_time = 0;
		
		// Wall time from preparation to completion minus the position reached: prepared 10000,
		// complete 42000 and playout 30000 give 32000 - 30000 = 2000 ms.
		if (complete_time > prepared_time && onCompletion_fired) {
			play_time = (int) (complete_time - prepared_time);
			play_time = play_time - playout_time;	
		}

		return play_time;
	}

	@Override
	public int getVideoLength() {
		return duration;
	}

	@Override
	public String getCodec() {
		// Empty string when no URI has been set.
		return (mUri == null) ? "" : YoutubeRes.getCodec(mUri);
	}

	@Override
	public void setVideoURI(Uri uri) {
		super.setVideoURI(uri);
		mUri = uri;
	}

	@Override
	public int getPlayoutTime() {

		return playout_time;
	}

	@Override
	public String getError() {

		return Error;
	}

	public void storeBufferStatus() {

		// counter keeps rising past the capacity, so later calls only increment it; the play-time
		// slot holds 0 until onPrepared has fired.
		if (counter < BUFFER_STATUS_LENGTH) {
			buff_status_vector[counter] = getBufferPercentage();
			playout_time_vector[counter] = getCurrentPosition();
			time_vector[counter] = (int) (mClock.elapsedRealtime() - start_time);
			
			if (onPrepared_fired)
				play_time_vector[counter] = (int) (mClock.elapsedRealtime() - prepared_time);
			else
				play_time_vector[counter] = 0;
		}

		counter++;
	}

	@Override
	public int[] getBufferStatus_vector() {
		// These getters return the live arrays, so samples stored later appear in arrays already
		// handed out.
		return buff_status_vector;
	}

	@Override
	public int[] getPlayout_time_vector() {
		return playout_time_vector;
	}

	@Override
	public int[] getPlay_time_vector() {
		return play_time_vector;
	}

	@Override
	public int[] getTime_vector() {
		return time_vector;
	}

}
