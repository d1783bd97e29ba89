package com.nornetec.dmandroid.workload.nativewrapper;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;

import com.nornetec.booga.nativewrapper.NativeWrapperInterface;
import com.nornetec.dmandroid.workload.model.WorkloadSettings;
import com.nornetec.dmandroid.workload.util.Log;
import com.nornetec.dmandroid.workload.workload.MediaPlayerWrapper;

import java.io.IOException;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Java side of the JNI bridge to the "3dmark" library. Native code calls the public methods under
 * Callbacks by name and signature, so renaming them or changing their parameters breaks those
 * calls.
 */
public class NativeWrapper implements NativeWrapperInterface {
	static {
		// Runs once when the class is first initialised. If the library cannot be loaded, class
		// initialisation fails and no native method here can be called.
		System.loadLibrary("3dmark");
	}

	// Private member variables
	private String errorMessage = null;
	/**
	 * False selects the production data paths in getData1Name and getData2Name.
	 */
	private boolean useDevelopmentDataPaths = false;
	private Context context;
	private MediaPlayerWrapper audioPlayer;
	/**
	 * Stays 0 until native code reports a score through setResult.
	 */
	private float averageFps;

	// Native function definitions
	native void nativeDrawFrame();
	native void nativeTearDown();
	native boolean nativeTryFileLock();
	native boolean nativeRequestExit();
	native boolean nativeIsWorkloadFinished();
	native void nativeRunUnitTests();
	native void nativeSetViewResolution(int width, int height);
	native void nativeCue(float time);
	native void nativePlay(boolean play);
	native float nativeGetCurrentFps();
	native float nativeGetPlayerTime();
	native void nativeSetSettings(WorkloadSettings settings);
	native String nativeLicenseKeyToWatermark(String licenseKey);
	
	public NativeWrapper(Context context, MediaPlayerWrapper audioPlayer) {
		this.context = context;
		this.audioPlayer = audioPlayer;
	}
	
	public void setDevelopmentDataPaths(boolean value) {
		useDevelopmentDataPaths  = value;
	}
	
	public float getAverageFps() {
		return averageFps;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public void runUnitTests() {
		nativeRunUnitTests();
	}
	
	public void setViewResolution(int width, int height) {
		nativeSetViewResolution(width, height);
	}

	public void drawFrame() {
		nativeDrawFrame();
	}
	
	public void tearDown() {
		nativeTearDown();
	}
	
	public boolean isWorkloadFinished() {
		return nativeIsWorkloadFinished();
	}

	public boolean tryFileLock() {
		return nativeTryFileLock();
	}

	public void requestExit() {
		Log.d("requestExit()");
		nativeRequestExit();
	}
	
	public void cue(float timeInSeconds) {
		nativeCue(timeInSeconds);
	}

	public void play(boolean play) {
		nativePlay(play);
	}
	
	public void setSettings(WorkloadSettings settings) {
		nativeSetSettings(settings);
	}
	
	public float getCurrentFps() {
		return nativeGetCurrentFps();
	}
	
	public float getPlayerTime() {
		return nativeGetPlayerTime();
	}

	public String licenseKeyToWatermark(String licenseKey) {
		return nativeLicenseKeyToWatermark(licenseKey);
	}
	
	// ------------ Callbacks (called from native code) ----------------------------

	// Native asks for internal directory (which should be unique to the app).
	public String getInternalFileDirectory() {
		return context.getFilesDir().getPath();
	}
	
	// Native asks for external directory.
	public String getExternalFileDirectory() {
		Log.d("external files: "+Environment.getExternalStorageDirectory().getPath());
		return Environment.getExternalStorageDirectory().getPath();	
	}
	
	// The data1 file name is:
	// Development:     3DMark/data0001.dat
	// Production:      patch.dat in the app's external files directory,
	//                  relative to external storage when possible
	public String getData1Name() {
		String result;
		if (useDevelopmentDataPaths) {
			result = "3DMark/data0001.dat";
		}
		else {
			// Fixup patch.dat name to be relative to external storage
			String externalPatch = context.getExternalFilesDir(null)+"/patch.dat";
			// Strips the external storage prefix so the name is relative to it. For example,
			// storage "/sdcard" and patch "/sdcard/Android/data/x/files/patch.dat" give
			// "/Android/data/x/files/patch.dat", keeping the leading slash.
			String externalStoragePath = Environment.getExternalStorageDirectory().getPath();
			int externalStoragePathLength = externalStoragePath.length();
			// If the patch path is no longer than the storage path, there is nothing to strip and
			// the full path is returned.
			if (externalPatch.length() <= externalStoragePathLength) {
				result = externalPatch;
			}
			else {
				result = externalPatch.substring(externalStoragePathLength, externalPatch.length());
			}
		}
		return result;
	}
	
	// The main data file name is:
	// Development:     3DMark/data0002.dat
	// Production:      Android/obb/com.nornetec.dmandroid.application/main.7.com.nornetec.dmandroid.application.obb
	public String getData2Name() {
		return useDevelopmentDataPaths
				? "3DMark/data0002.dat"
				: "Android/obb/com.nornetec.dmandroid.application/main.7.com.nornetec.dmandroid.application.obb";
	}
	
	// Native asks to perform platform specific buffer swap
	public void swapBuffers() {
		// EGL current display and surface are per thread, so this only swaps when called on the
		// thread whose GL context is current.
		EGL10 egl = (EGL10) EGLContext.getEGL();
		EGLDisplay display = egl.eglGetCurrentDisplay();
		EGLSurface surface = egl.eglGetCurrentSurface(EGL10.EGL_DRAW);
		egl.eglSwapBuffers(display, surface);
	}
	
	// Native gives benchmark result
	public void setResult(float metricScore) {
		this.averageFps = metricScore;
	}
	
	// Native gives an error message
	public void setErrorMessage(String message) {
		this.errorMessage = message;
	}
	
	// Native asks to load audio
	public void loadAudio(String filename) {
		// The holder can be null, as WorkloadRunnerActivity passes it, and then every audio
		// callback does nothing.
		if(audioPlayer != null) {
			if(audioPlayer.getAudioPlayer() != null) {
				// An existing player is reset rather than replaced, because MediaPlayer accepts
				// setDataSource only in the idle state.
				audioPlayer.getAudioPlayer().reset();
			}
			else {
				audioPlayer.createAudioPlayer();
			}

			try {
				// Audio is read from the assets folder through an AssetFileDescriptor
				AssetFileDescriptor descriptor = context.getAssets().openFd(filename);
				// The asset lies inside the package file, so the descriptor's offset and length
				// mark where its bytes are.
				audioPlayer.getAudioPlayer().setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				// The player holds its own copy of the descriptor once the data source is set.
				descriptor.close();
				audioPlayer.getAudioPlayer().prepare();
				audioPlayer.getAudioPlayer().start();
			}
			catch(IOException ioe) {
				// Releases and drops the shared player after a failure, so seekAudio and playAudio
				// become no-ops and the next loadAudio creates a new player.
				audioPlayer.getAudioPlayer().release();
				audioPlayer.resetAudioPlayer();
				Log.e("IOException: "+ioe.getMessage());
			}
		}
	}
	
	// Native asks to seek audio
	public void seekAudio(int milliseconds) {
		if(audioPlayer != null) {
			if(audioPlayer.getAudioPlayer() != null) {
				// Takes milliseconds, while cue takes seconds.
				audioPlayer.getAudioPlayer().seekTo(milliseconds);
			}
		}
	}
	
	// Native asks to play/pause audio
	public void playAudio(boolean play) {
		if(audioPlayer != null) {
			if(audioPlayer.getAudioPlayer() != null) {
				// Checking isPlaying makes repeated play or pause requests harmless.
				if(play && !audioPlayer.getAudioPlayer().isPlaying()) {
					audioPlayer.getAudioPlayer().start();
				}
				if(!play && audioPlayer.getAudioPlayer().isPlaying()) {
					audioPlayer.getAudioPlayer().pause();
				}
			}
		}
	}
}
