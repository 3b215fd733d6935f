/*
 * Plays a video muted through MediaPlayer and measures load time, play time, stall time and
 * per-call buffer samples, exposing them through STVideoTestResult. start resets the measurements,
 * prepares the player and begins playback. The player callbacks then record when playback became
 * ready and when it ended, and post message 700 to the supplied Handler: 60 s after preparation,
 * or 1 s after completion or error. storeBufferStatus records one sample per call, and checkEnd or
 * endVideo close a run early; all times are milliseconds from the AndroidRE clock.
 */
package com.tm.speedtest;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.tm.android.AndroidRE;
import com.tm.monitoring.TMCoreMediator;
import com.tm.util.IClock;
import com.tm.util.LOG;
import com.tm.util.YoutubeRes;

import java.io.IOException;

public class VideoTest implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnBufferingUpdateListener, STVideoTestResult
{
	private MediaPlayer player;
	private final Handler handler;

	/**
	 * Clip duration in ms as reported by the player; 0 until completion, error or endVideo records
	 * it.
	 */
	private int duration;
	private boolean onPrepared_fired;
	boolean onCompletion_fired;
	/**
	 * True when the wall time from preparation to end differs from the played length by 1000 ms or
	 * more.
	 */
	private boolean stalls;
	/**
	 * Playback position in ms reached when the run ended; onCompletion sets it to the full
	 * duration.
	 */
	private int playout_time;
	/**
	 * The constructor and start set start_time, prepared_time and complete_time to one clock
	 * reading, so every derived time is 0 until a callback moves them apart.
	 */
	long start_time;
	long prepared_time;
	long complete_time;
	String Error;
	/**
	 * Four parallel arrays of BUFFER_STATUS_LENGTH slots, one slot per storeBufferStatus call,
	 * indexed by counter.
	 */
	private int[] buff_status_vector;
	private int[] playout_time_vector;
	private int[] play_time_vector;
	private int[] time_vector;

	/**
	 * Counts storeBufferStatus calls; it grows past 180, but only the first 180 calls are stored.
	 */
	private int counter;
	/**
	 * Latest percentage from onBufferingUpdate, copied into each buffer sample.
	 */
	private int buffer_percentage;

	private final int BUFFER_STATUS_LENGTH = 180;
	private final IClock mClock;

	public VideoTest(final Handler handler)
	{
		mClock = AndroidRE.getClock();
		start_time = complete_time = prepared_time = mClock.elapsedRealtime();
		onCompletion_fired = false;
		stalls = false;
		playout_time = 0;
		Error = null;
		this.handler = handler;
		duration = 0;
		onPrepared_fired = false;
		buff_status_vector = new int[BUFFER_STATUS_LENGTH];
		playout_time_vector = new int[BUFFER_STATUS_LENGTH];
		play_time_vector = new int[BUFFER_STATUS_LENGTH];
		time_vector = new int[BUFFER_STATUS_LENGTH];
		counter = 0;
		buffer_percentage = 0;
	}

	String SrcPath =
			"rtsp://v5.cache1.c.youtube.com/CjYLENy73wIaLQnhycnrJQ8qmRMYESARFEIJbXYtZ29vZ2xlSARSBXdhdGNoYPj_hYjnq6uUTQw=/0/0/0/video.3gp";

	public final String TAG = "VideoTest";

	@Override
	public boolean onError(MediaPlayer mp, final int what, final int extra)
	{
		// E.g. what 1 and extra 5 are stored as "1|5".
		Error = (String.valueOf(what) + "|" + String.valueOf(extra));
		complete_time = mClock.elapsedRealtime();
		// With a null mp, duration and playout_time keep their earlier values.
		if (mp != null)
		{
			duration = mp.getDuration();
			playout_time = mp.getCurrentPosition();
		}

		final long dtime = complete_time - prepared_time;
		final long diff = dtime - duration;
		onCompletion_fired = true;
		if ((diff < 1000) && (diff > -1000))
			stalls = false;
		else
			stalls = true;

		handler.sendEmptyMessageDelayed(700, 1000);
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{

		complete_time = mClock.elapsedRealtime();

		duration = mp.getDuration();
		// A natural end counts the whole clip as played.
		playout_time = duration;

		final long dtime = complete_time - prepared_time;
		LOG.dd(TAG, "CompletionTime[ms]: " + dtime);
		LOG.dd("RO.Monitor.BackgroundSpeedTest", "VideoTest: CompletionTime[ms]: " + dtime);
		onCompletion_fired = true;

		final long diff = dtime - mp.getDuration();
		// E.g. prepared_time 10000, complete_time 42500 and duration 30000 give dtime 32500 and
		// diff 2500, so stalls is true; complete_time 40600 gives diff 600 and no stalls.
		if ((diff < 1000) && (diff > -1000))
		{
			LOG.dd(TAG, " videotest no stalls");
			stalls = false;
		}
		else
		{
			stalls = true;
			LOG.dd(TAG, " videotest with stalls");
		}
		// This adds to, rather than replaces, the 60 s message 700 that onPrepared queued.
		handler.sendEmptyMessageDelayed(700, 1000);
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{

		prepared_time = mClock.elapsedRealtime();
		final long dtime = prepared_time - start_time;
		LOG.dd(TAG, "Time to load video[ms]:" + dtime);
		LOG.dd("RO.Monitor.BackgroundSpeedTest", "VideoTest: Time to load video[ms]:" + dtime);
		// abort test if no video is played

		// 30 s waiting + 30 s playout
		handler.removeMessages(700);
		// Queued 700 messages were removed just above, so this deadline is the only one pending.
		handler.sendEmptyMessageDelayed(700, 60000);
		onPrepared_fired = true;

	}

	/**
	 * Same difference as getLoadTime, but as a long and 0 unless both timestamps are positive,
	 * rather than requiring prepared_time to be later.
	 */
	public long getInit_Time()
	{
		long time = 0;
		if ((prepared_time > 0) && (start_time > 0))
			time = prepared_time - start_time;

		return time;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		buffer_percentage = percent;
	}

	public int getDuration()
	{
		return duration;
	}

	@Override
	public String getError()
	{
		return Error;
	}

	public boolean hasStalls()
	{
		return stalls;
	}

	/*
	 * (non-Javadoc)
	 * @see STVideoTestResult#getLoadTime()
	 */
	@Override
	public int getLoadTime()
	{
		long load = 0;
		// E.g. start_time 5000 and prepared_time 8200 give 3200; before onPrepared both are equal
		// and the result is 0.
		if (prepared_time > start_time)
			load = prepared_time - start_time;
		return (int) (load);
	}

	/*
	 * (non-Javadoc)
	 * @see STVideoTestResult#getPlayTime()
	 */
	@Override
	public int getPlayTime()
	{
		int playtime = 0;
		// Counts only after completion, error, endVideo or checkEnd has set onCompletion_fired;
		// e.g. prepared 8200 and complete 40000 give 31800.
		if ((complete_time > prepared_time) && onCompletion_fired)
			playtime = (int) (complete_time - prepared_time);
		return playtime;
	}

	/*
	 * (non-Javadoc)
	 * @see STVideoTestResult#getStallTime()
	 */
	@Override
	public int getStallTime()
	{
		int stalltime = 0;
		// Wall time after preparation minus the position played: 32500 ms elapsed with 30000 ms
		// played gives 2500 ms; a position beyond the elapsed time gives a negative result.
		if (complete_time > prepared_time)
		{
			stalltime = (int) (complete_time - prepared_time);
			stalltime -= playout_time;
		}
		return stalltime;
	}

	/**
	 * Fills in the end-of-run values from tmpPlayer when no completion or error callback has yet
	 * done so, and releases tmpPlayer only in that case; a second call does nothing.
	 */
	public void endVideo(MediaPlayer tmpPlayer)
	{

		// complete the video
		if (!onCompletion_fired)
		{
			complete_time = mClock.elapsedRealtime();
			duration = tmpPlayer.getDuration();
			playout_time = tmpPlayer.getCurrentPosition();
			onCompletion_fired = true;
			tmpPlayer.release();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see STVideoTestResult#getPlayoutTime()
	 */
	@Override
	public int getPlayoutTime()
	{
		return playout_time;
	}

	/**
	 * A null uri gives the empty string; otherwise YoutubeRes supplies the codec.
	 */
	public String getCodec(Uri uri)
	{
		if (uri != null)
			return YoutubeRes.getCodec(uri);

		return "";
	}

	public String start(final String videoFileUrl, final Context context)
	{
		String videoCodec = null;
		// playout_time is not reset here and keeps the previous run's value until the next end is
		// recorded.
		start_time = prepared_time = complete_time = mClock.elapsedRealtime();
		onCompletion_fired = false;
		stalls = false;
		Error = null;
		duration = 0;

		for (int i = 0; i < BUFFER_STATUS_LENGTH; i++)
		{
			buff_status_vector[i] = 0;
			playout_time_vector[i] = 0;
			play_time_vector[i] = 0;
			time_vector[i] = 0;
		}
		onPrepared_fired = false;
		counter = 0;
		buffer_percentage = 0;

		// MediaPlayer.create returns an already prepared player and the reuse branch calls prepare
		// synchronously, so both paths reach start with the player prepared.
		if (player == null)
		{
			try
			{
				player = MediaPlayer.create(context, Uri.parse(videoFileUrl));

				// create reports failure by returning null, which is stored as Error and returned.
				if (player == null)
				{
					Error = "MediaPlayer creation failed for url:" + videoFileUrl;
					return Error;
				}
				else
				{
					Log.d(TAG, "MediaPlayer created");
					Log.d(TAG, videoFileUrl);
				}
			}
			catch (IllegalArgumentException e)
			{
				TMCoreMediator.getInstance().onException(e);
				videoCodec = e.getMessage();
				Error = videoCodec;
				return videoCodec;
			}
			catch (SecurityException e)
			{
				TMCoreMediator.getInstance().onException(e);
				videoCodec = e.getMessage();
				Error = videoCodec;
				return videoCodec;
			}
			catch (IllegalStateException e)
			{
				TMCoreMediator.getInstance().onException(e);
				videoCodec = e.getMessage();
				Error = videoCodec;
				return videoCodec;
			}
		}
		else
		{
			// reset returns a reused player to its idle state, which setDataSource requires.
			player.reset();
			try
			{
				player.setDataSource(context, Uri.parse(videoFileUrl));
				player.prepare();
			}
			catch (IllegalArgumentException e)
			{
				TMCoreMediator.getInstance().onException(e);
				videoCodec = e.getMessage();
				Error = videoCodec;
				return videoCodec;
			}
			catch (SecurityException e)
			{
				TMCoreMediator.getInstance().onException(e);
				videoCodec = e.getMessage();
				Error = videoCodec;
				return videoCodec;
			}
			catch (IllegalStateException e)
			{
				TMCoreMediator.getInstance().onException(e);
				videoCodec = e.getMessage();
				Error = videoCodec;
				return videoCodec;
			}
			catch (IOException e)
			{
				TMCoreMediator.getInstance().onException(e);
				videoCodec = e.getMessage();
				Error = videoCodec;
				return videoCodec;
			}

		}

		// Volume 0 on both channels mutes playback.
		player.setVolume(0, 0);

		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);

		player.setOnErrorListener(this);
		player.setOnBufferingUpdateListener(this);

		player.start();
		LOG.dd(TAG, "video started");
		LOG.dd("RO.Monitor.BackgroundSpeedTest", "VideoTest: video started");

		// null on success; each failure path above returns the exception message or the
		// creation-failure text, also stored in Error.
		return videoCodec;
	}

	public MediaPlayer getPlayer()
	{
		return player;
	}

	/*
	 * (non-Javadoc)
	 * @see STVideoTestResult#getVideoLength()
	 */
	@Override
	public int getVideoLength()
	{
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see STVideoTestResult#getCodec()
	 */
	@Override
	public String getCodec()
	{
		return null;
	}

	/**
	 * One sample: buffer percentage, player position, ms since start_time, and ms since
	 * preparation (0 before onPrepared); e.g. the 181st call stores nothing but still increments
	 * counter.
	 */
	public void storeBufferStatus()
	{
		if (counter < BUFFER_STATUS_LENGTH)
		{
			buff_status_vector[counter] = buffer_percentage;
			if (player != null)
				playout_time_vector[counter] = player.getCurrentPosition();
			else
				playout_time_vector[counter] = 0;
			time_vector[counter] = (int) (mClock.elapsedRealtime() - start_time);

			if (onPrepared_fired)
				play_time_vector[counter] = (int) (mClock.elapsedRealtime() - prepared_time);
			else
				play_time_vector[counter] = 0;
		}
		counter++;
	}

	/**
	 * Ends the test once the playback position has reached 30 s.
	 *
	 * @return True if the video ended, false otherwise.
	 */
	public boolean checkEnd()
	{
		boolean isEnd = false;
		if (player != null)
			if (player.getCurrentPosition() >= 30000)
			{
				// Goes through onCompletion, which queues message 700 after 1 s; playout_time and
				// stalls are then taken from the position reached rather than the clip duration.
				onCompletion(player);
				playout_time = player.getCurrentPosition();
				// E.g. complete_time 41000, prepared_time 10000 and position 30200 give diff 800,
				// so no stalls.
				final long diff = (complete_time - prepared_time) - playout_time;
				stalls = (diff >= 1000) || (diff <= -1000);
				LOG.dd("RO.Monitor.BackgroundSpeedTest", "VideoTest: checkEnd fired");
				isEnd = true;
			}
		return isEnd;
	}

	/*
	 * (non-Javadoc)
	 * @see STVideoTestResult#getBufferStatus_vector()
	 */
	@Override
	public int[] getBufferStatus_vector()
	{
		// Returns the live array, not a copy; later samples and the next start change its
		// contents.
		return buff_status_vector;
	}

	/*
	 * (non-Javadoc)
	 * @see STVideoTestResult#getPlayout_time_vector()
	 */
	@Override
	public int[] getPlayout_time_vector()
	{
		return playout_time_vector;
	}

	/*
	 * (non-Javadoc)
	 * @see STVideoTestResult#getPlay_time_vector()
	 */
	@Override
	public int[] getPlay_time_vector()
	{
		return play_time_vector;
	}

	/*
	 * (non-Javadoc)
	 * @see STVideoTestResult#getTime_vector()
	 */
	@Override
	public int[] getTime_vector()
	{
		return time_vector;
	}

}
