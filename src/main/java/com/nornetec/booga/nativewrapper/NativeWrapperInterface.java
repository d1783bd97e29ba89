package com.nornetec.booga.nativewrapper;

/**
 * Defines the wrapper features that pass calls from the Android level
 * to the native workload layer.
 */
public interface NativeWrapperInterface {
	
	/**
	 * True to use the development data file paths, false to use the production paths.
	 */
	public abstract void setDevelopmentDataPaths(boolean developmentDataPaths);
	
	/**
	 * Returns floating point value of the average FPS (frames per second).
	 */
	public abstract float getAverageFps();
	
	/**
	 * Returns a description of why the workload failed, or null if no error was reported. 
	 */
	public abstract String getErrorMessage();
	
	/**
	 * Runs native unit tests.
	 */
	public abstract void runUnitTests();
	
	/**
	 * Updates the application view's screen resolution.
	 * 
	 * @param width in pixels.
	 * @param height in pixels.
	 */
	public abstract void setViewResolution(int width, int height);

	/**
	 * Renders one frame of the workload. 
	 */
	public abstract void drawFrame();
	
	/**
	 * Tears down the native workload.
	 */
	public abstract void tearDown();
	
	/**
	 * Returns true when the workload has finished.
	 */
	public abstract boolean isWorkloadFinished();

	/**
	 * Returns true when the workload runner can run the workload.
	 */
	public abstract boolean tryFileLock();

	/**
	 * Requests the workload to exit as soon as possible.
	 */
	public abstract void requestExit();
	
	/**
	 * Moves the workload's playback position.
	 */
	public abstract void cue(float timeInSeconds);

	/**
	 * Starts (true) or pauses (false) the workload's playback.
	 */
	public abstract void play(boolean play);
	
	/**
	 * Hands the workload settings to the native layer: the settings XML the workload activity
	 * received. Call it once the view exists and before the first drawFrame.
	 */
	public abstract void setSettings(String settingsXml);
	
	/**
	 * Returns floating point value of the current FPS (frames per second).
	 */
	public abstract float getCurrentFps();
	
	/**
	 * Returns floating point value of player time.
	 */
	public abstract float getPlayerTime();
	
	/**
	 * Returns the workload result XML: primary and secondary results, monitoring samples and
	 * events of the run.
	 */
	public abstract String getResult();

	/**
	 * Converts a license key to a watermark string.
	 */
	public abstract String licenseKeyToWatermark(String licenseKey);
}
