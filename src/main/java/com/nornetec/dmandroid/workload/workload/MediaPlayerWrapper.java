package com.nornetec.dmandroid.workload.workload;

import android.media.MediaPlayer;

//
// Shared holder for the MediaPlayer, so the same reference can be used
// by several objects.

public class MediaPlayerWrapper {
	/**
	 * Null until createAudioPlayer runs, and again after resetAudioPlayer.
	 */
	private MediaPlayer audioPlayer = null;
	
	public MediaPlayer getAudioPlayer() {
		return audioPlayer;
	}
	public void createAudioPlayer() {
		audioPlayer = new MediaPlayer();
	}
	public void resetAudioPlayer() {
		// Only clears the shared reference, so every holder sees null from then on.
		audioPlayer = null;
	}
}
