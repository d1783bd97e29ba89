/*
 * Java side of a native graphics workload: each public control call forwards to a protected
 * native* hook, and in this class those hooks do nothing or return fixed defaults (0, false, true
 * or an empty string), so overriding them supplies the real behaviour. Workload settings are read
 * through the WorkloadRun given by setWorkloadRun, which has to be set before any method that
 * reads settings. setResult and setErrorMessage store the values that getAverageFps and
 * getErrorMessage return. It also plays asset audio through an optional MediaPlayerWrapper and
 * swaps EGL buffers.
 */
package com.nornetec.booga.nativewrapper.dmicf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;

import com.nornetec.booga.model.WorkloadRun;
import com.nornetec.booga.model.WorkloadSettingId;
import com.nornetec.booga.model.WorkloadSettings;
import com.nornetec.booga.util.Log;
import com.nornetec.booga.workload.MediaPlayerWrapper;

import java.io.IOException;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

public class IcfNativeWrapper implements IcfNativeWrapperInterface {
  
  private final MediaPlayerWrapper audioPlayer;

  /**
   * audioPlayer may be null; the audio methods then do nothing.
   */
  public IcfNativeWrapper(Context context, MediaPlayerWrapper audioPlayer) {
    this.context = context;
    this.audioPlayer = audioPlayer;
  }
  private final Context context;
  
  private float averageFps;
  private String errorMessage = null;
  /**
   * Null until setWorkloadRun; passGraphicsSettingsToNative, isBdpKey, getData1Name and
   * getData2Name dereference it.
   */
  private WorkloadRun workloadRun = null;

  @Override
  public float getAverageFps() {
    return averageFps;
  }

  @Override
  public String getErrorMessage() {
    return errorMessage;
  }

  public void runUnitTests() {
    nativeRunUnitTests();
  }

  public void setViewResolution(int widthPx, int heightPx) {
    nativeSetViewResolution(widthPx, heightPx);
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

  @Override
  public void requestExit() {
    Log.d("requestExit()");
    nativeRequestExit();
  }

  public void cue(float seconds) {
    nativeCue(seconds);
  }

  public void play(boolean play) {
    nativePlay(play);
  }

  public void setWorkloadRun(WorkloadRun workloadRun) {
    this.workloadRun = workloadRun;
  }

  public void passGraphicsSettingsToNative() {
    // Missing settings are reported with a message; a missing workloadRun throws
    // NullPointerException instead.
    if (workloadRun.getWorkloadSettings() == null) {
      throw new RuntimeException("Call setSettings before calling passGraphicsSettingsToNative");
    }
    nativeSetSettings(workloadRun.getWorkloadSettings());
  }

  protected float nativeGetCurrentFps() {
    return 0f;
  }

  public float getCurrentFps() {
    return nativeGetCurrentFps();
  }

  public float getPlayerTime() {
    return nativeGetPlayerTime();
  }

  public boolean isBdpKey() {
    String licenseKey = workloadRun.getWorkloadSettings().getStringSetting(WorkloadSettingId.LICENSE_KEY);
    // True when the hook maps the LICENSE_KEY setting to a non-empty watermark; with this class's
    // hook returning an empty string it is false.
    String watermark = nativeLicenseKeyToWatermark(licenseKey);
    return !watermark.isEmpty();
  }

  protected String getInternalFileDirectory() {
    return context.getFilesDir().getPath();
  }

  public String getExternalFileDirectory() {
    Log.d("external files: " + Environment.getExternalStorageDirectory().getPath());
    return Environment.getExternalStorageDirectory().getPath();
  }

  public String getData1Name() {
    String data1name = workloadRun.getWorkloadSettings().getStringSetting(WorkloadSettingId.DATA_FILE_PATH_1);
    return data1name;
  }

  public String getData2Name() {
    String data2name = workloadRun.getWorkloadSettings().getStringSetting(WorkloadSettingId.DATA_FILE_PATH_2);
    return data2name;
  }

  public void swapBuffers() {
    // Swaps the draw surface of the EGL context current on the calling thread, so it must run on
    // the thread that renders the frame.
    EGL10 egl = (EGL10) EGLContext.getEGL();
    egl.eglSwapBuffers(egl.eglGetCurrentDisplay(), egl.eglGetCurrentSurface(EGL10.EGL_DRAW));
  }

  public void setResult(float avgFps) {
    averageFps = avgFps;
  }

  public void setErrorMessage(String message) {
    errorMessage = message;
  }

  protected boolean nativeTryFileLock() {
    return true;
  }

  protected boolean nativeIsWorkloadFinished() {
    return false;
  }

  protected void nativeTearDown() {}

  protected void nativeDrawFrame() {}

  protected void nativeSetViewResolution(int widthPx, int heightPx) {}

  protected void nativeRunUnitTests() {}

  protected boolean nativeRequestExit() {
    return true;
  }

  protected void nativeCue(float seconds) {}

  protected void nativePlay(boolean play) {}

  protected void nativeSetSettings(WorkloadSettings workloadSettings) {} 

  protected String nativeLicenseKeyToWatermark(String licenseKey) {
    return "";
  }

  protected float nativeGetPlayerTime() {
    return 0f;
  }
  /**
   * Reuses an existing player by resetting it, otherwise creates one, then plays the named asset
   * from its offset and length within the package.
   */
  public void loadAudio(String audiofile) {
    if(audioPlayer != null) {
      if(audioPlayer.getAudioPlayer() != null) {
        audioPlayer.getAudioPlayer().reset();
      }
      else {
        audioPlayer.createAudioPlayer();
      }
      // try-with-resources closes the descriptor after setup; on IOException the player is reset
      // and the error is only logged, not rethrown.
      try (AssetFileDescriptor afd = context.getAssets().openFd(audiofile)) {
        audioPlayer.getAudioPlayer().setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        audioPlayer.getAudioPlayer().prepare();
        audioPlayer.getAudioPlayer().start();
      }
      catch (IOException ioe) {
        audioPlayer.resetAudioPlayer();
        Log.e("IOException: " + ioe.getMessage());
      }
    }
  }

  public void seekAudio(int time) {
    if(audioPlayer != null && audioPlayer.getAudioPlayer() != null) {
      audioPlayer.getAudioPlayer().seekTo(time);
    }
  }
  public void playAudio(boolean state) {
    if(audioPlayer != null && audioPlayer.getAudioPlayer() != null) {
      // Start and pause are each guarded by isPlaying, so asking again for the current state does
      // nothing.
      if(state && !audioPlayer.getAudioPlayer().isPlaying()) {
        audioPlayer.getAudioPlayer().start();
      }
      if(!state && audioPlayer.getAudioPlayer().isPlaying()) {
        audioPlayer.getAudioPlayer().pause();
      }
    }
  }
}
