package com.youku.uplayer;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * One player for the player screen: MP4 and 3GP play on the system player, every other format and
 * the "#PLSEXTM3U" segment lists on UMediaPlayer. Either way the listeners are called with this
 * proxy, which reports the size of the video that plays.
 */
public class MediaPlayerProxy extends MediaPlayer {

	private UMediaPlayer mUPlayer;
	private OnPreparedListener mOnPrepared;
	private OnCompletionListener mOnCompletion;
	private OnSeekCompleteListener mOnSeekComplete;
	private OnErrorListener mOnError;

	public MediaPlayerProxy() {
		super();
	}

	private static boolean isSystemFormat(String path) {
		String upper = path.toUpperCase();
		return !path.startsWith("#PLSEXTM3U") && (upper.endsWith(".MP4") || upper.endsWith(".3GP"));
	}

	@Override
	public void setDataSource(String path) throws IOException {
		if (isSystemFormat(path)) {
			mUPlayer = null;
			super.setDataSource(path);
			return;
		}
		mUPlayer = new UMediaPlayer();
		mUPlayer.setOnPreparedListener(new UMediaPlayer.OnPreparedListener() {
			public void onPrepared(UMediaPlayer mp) {
				if (mOnPrepared != null) mOnPrepared.onPrepared(MediaPlayerProxy.this);
			}
		});
		mUPlayer.setOnCompletionListener(new UMediaPlayer.OnCompletionListener() {
			public void onCompletion(UMediaPlayer mp) {
				if (mOnCompletion != null) mOnCompletion.onCompletion(MediaPlayerProxy.this);
			}
		});
		mUPlayer.setOnSeekCompleteListener(new UMediaPlayer.OnSeekCompleteListener() {
			public void onSeekComplete(UMediaPlayer mp) {
				if (mOnSeekComplete != null) mOnSeekComplete.onSeekComplete(MediaPlayerProxy.this);
			}
		});
		mUPlayer.setOnErrorListener(new UMediaPlayer.OnErrorListener() {
			public boolean onError(UMediaPlayer mp, int what, int extra) {
				return mOnError != null && mOnError.onError(MediaPlayerProxy.this, what, extra);
			}
		});
		mUPlayer.setDataSource(path);
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		mOnPrepared = listener;
		super.setOnPreparedListener(listener);
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		mOnCompletion = listener;
		super.setOnCompletionListener(listener);
	}

	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		mOnSeekComplete = listener;
		super.setOnSeekCompleteListener(listener);
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		mOnError = listener;
		super.setOnErrorListener(listener);
	}

	@Override
	public void setDisplay(SurfaceHolder holder) {
		if (mUPlayer != null) mUPlayer.setDisplay(holder); else super.setDisplay(holder);
	}

	@Override
	public void setAudioStreamType(int type) {
		if (mUPlayer != null) mUPlayer.setAudioStreamType(type); else super.setAudioStreamType(type);
	}

	@Override
	public void prepare() throws IOException {
		if (mUPlayer != null) mUPlayer.prepare(); else super.prepare();
	}

	@Override
	public void prepareAsync() {
		if (mUPlayer != null) mUPlayer.prepareAsync(); else super.prepareAsync();
	}

	@Override
	public void start() {
		if (mUPlayer != null) mUPlayer.start(); else super.start();
	}

	@Override
	public void pause() {
		if (mUPlayer != null) mUPlayer.pause(); else super.pause();
	}

	@Override
	public void stop() {
		if (mUPlayer != null) mUPlayer.stop(); else super.stop();
	}

	@Override
	public void release() {
		if (mUPlayer != null) mUPlayer.release();
		super.release();
	}

	@Override
	public void reset() {
		if (mUPlayer != null) mUPlayer.reset();
		mUPlayer = null;
		super.reset();
	}

	@Override
	public boolean isPlaying() {
		return mUPlayer != null ? mUPlayer.isPlaying() : super.isPlaying();
	}

	@Override
	public void seekTo(int msec) {
		if (mUPlayer != null) mUPlayer.seekTo(msec); else super.seekTo(msec);
	}

	@Override
	public int getDuration() {
		return mUPlayer != null ? mUPlayer.getDuration() : super.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		return mUPlayer != null ? mUPlayer.getCurrentPosition() : super.getCurrentPosition();
	}

	@Override
	public int getVideoWidth() {
		return mUPlayer != null ? mUPlayer.getVideoWidth() : super.getVideoWidth();
	}

	@Override
	public int getVideoHeight() {
		return mUPlayer != null ? mUPlayer.getVideoHeight() : super.getVideoHeight();
	}
}
