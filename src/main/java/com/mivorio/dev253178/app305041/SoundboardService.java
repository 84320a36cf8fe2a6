/*
 * A soundboard player built on AudioService. It supplies fixed type IDs, its own action strings
 * and a binder, and maps incoming start intents to play, pause, skip, stop, rewind and set-URL
 * calls. Pressing play while a track is playing restarts it from the beginning. The command and
 * playback hooks are left empty.
 */
package com.mivorio.dev253178.app305041;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	
	@Override
	final int getPlayerTypeId() {
		return 1;
	}
	
	@Override
	final int getPausedTypeId() {
		return 2;
	}
			
	@Override
	public final String getPlayAction() {
		return "com.mivorio.dev253178.app305041.soundboard.action.PLAY";
	}
	
	@Override
	public final String getPauseAction() {
		return "com.mivorio.dev253178.app305041.soundboard.action.PAUSE";
	}
	
	@Override
	public final String getStopAction() {
		return "com.mivorio.dev253178.app305041.soundboard.action.STOP";
	}
	
	@Override
	public final String getNextAction() {
		return "com.mivorio.dev253178.app305041.soundboard.action.SKIP";
	}
	
	@Override
	public final String getPreviousAction() {
		return "com.mivorio.dev253178.app305041.soundboard.action.REWIND";
	}
	
	@Override
	protected final void onCommandSent(String action) {
	}
		
	@Override
	protected final void onCommandSentWithValue(String action, long value) {
	}
	
	/**
	 * A new binder wrapping this service is returned on each bind.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new SoundboardServiceBinder(this);
	}
	
	@Override
	final void gainFocus() {
		// Focus is requested only when not already held, and Focused is recorded only if the
		// request succeeds, so a refused request is asked again on the next call.
		if (focusState != FocusState.Focused && audioFocus != null && audioFocus.requestFocus(AudioManager.STREAM_MUSIC)) {
			focusState = FocusState.Focused;
		}		
	}
	
	@Override
	final void play(Intent intent) {
		// Play during playback seeks to 0 first when the player supports SEEK_TO, so the track
		// restarts; otherwise the base play runs alone.
		if (playbackState == PlaybackState.Playing && player != null && player.supports(PlayerCommand.SEEK_TO)) {
			player.seekTo(0);
		}
		super.play(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, @SuppressWarnings("unused") int flags, @SuppressWarnings("unused") int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev253178.app305041.soundboard.action.PLAY".equals(action)) {
				play(intent);
			} else if ("com.mivorio.dev253178.app305041.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if ("com.mivorio.dev253178.app305041.soundboard.action.SKIP".equals(action)) {
				skipTrack();
			} else if ("com.mivorio.dev253178.app305041.soundboard.action.STOP".equals(action)) {
				releasePlayer();
			} else if ("com.mivorio.dev253178.app305041.soundboard.action.REWIND".equals(action)) {
				rewindTrack();
			} else if ("com.mivorio.dev253178.app305041.soundboard.action.URL".equals(action)) {
				setSourceUrl(intent);
			}
		}
		return START_NOT_STICKY;
	}
	
	@Override
	public void onPrepared(@SuppressWarnings("unused") MediaPlayer mediaPlayer) {
		// The state becomes Playing before listeners are notified, and the status text is the
		// now-playing text with " (playing)" appended.
		setPlaybackState(PlaybackState.Playing);
		setStatus(
				getNowPlayingText()
				+ " (playing)");

		notifyPlaybackChanged();
	}
	
	@Override
	protected final void onPlaybackStart() {
	}
	
	@Override
	protected final void onPlaybackStop() {
		
	}
	
	@Override
	protected final void onPlaybackResume() {
	}
	
	@Override
	protected final void onPlaybackPause() {
	}
	
}
