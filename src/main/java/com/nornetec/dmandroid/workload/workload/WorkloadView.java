package com.nornetec.dmandroid.workload.workload;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.nornetec.dmandroid.workload.model.WorkloadSettings;
import com.nornetec.dmandroid.workload.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Surface view that renders the workload on an OpenGL ES 2 context and, when touch is enabled,
 * maps gestures to pause, resume and timeline cueing.
 */
public class WorkloadView extends GLSurfaceView implements GLSurfaceView.EGLConfigChooser {
	private WorkloadActivity workloadActivity = null;
	private RendererWrapper renderer = null;
	private GestureDetector gestureDetector = null;
	private WorkloadGestureListener gestureListener = null;
	private boolean touchEventsEnabled = false;

	// For the workload demo, handles gestures for 'cueing' the demo.

	public WorkloadView(WorkloadActivity workloadActivity,
			MediaPlayerWrapper audioPlayer, boolean isBdpKey) {
		super(workloadActivity);
		this.workloadActivity = workloadActivity;
		// Must come before setRenderer, because GLSurfaceView fixes the context version once the
		// renderer is set.
		setEGLContextClientVersion(2);

		renderer = new RendererWrapper(this, workloadActivity, audioPlayer,
				isBdpKey);

		// A custom EGL config is chosen only when at least one of the EGL
		// parameters has been specified.
		WorkloadSettings settings = this.workloadActivity.getSettings();
		int msaa = settings.getEglMsaa();
		int colorBpp = settings.getEglColorBpp();
		int depthBpp = settings.getEglDepthBpp();

		// The chooser has to be installed before setRenderer below, because GLSurfaceView rejects
		// a chooser set after it.
		if (isBdpKey && (msaa != 0 || colorBpp != 0 || depthBpp != 0)) {
			setEGLConfigChooser(this);
		}

		setRenderer(renderer);

		// Make sure that we will receive touch events.
		requestFocus();
		setFocusableInTouchMode(true);

		gestureListener = new WorkloadGestureListener();
		gestureDetector = new GestureDetector(workloadActivity, gestureListener);
	}

	/**
	 * eglChooseConfig treats these attributes as minimums, so it can return configs with more
	 * samples or bits than requested; exact matching is done further down.
	 */
	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		// Specify desired renderbuffer MSAA sample count and color bit depth of
		// the implementation.
		WorkloadSettings settings = workloadActivity.getSettings();
		int msaa = settings.getEglMsaa();
		int colorBpp = settings.getEglColorBpp();
		int depthBpp = settings.getEglDepthBpp();

		Log.d("Looking for EGL config with EGL_SAMPLES "
				+ Integer.toString(msaa) + "; EGL_BUFFER_SIZE "
				+ Integer.toString(colorBpp) + "; EGL_DEPTH_SIZE "
				+ Integer.toString(depthBpp));

		// First query the matching configs count. Only configs that can render
		// OpenGL ES 2, the context version set in the constructor, are asked for.
		int[] matchingConfigCount = new int[1];
		int[] desiredAttrs = { EGL10.EGL_BUFFER_SIZE, colorBpp,
				EGL10.EGL_DEPTH_SIZE, depthBpp, EGL10.EGL_SAMPLES, msaa,
				EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL10.EGL_NONE };
		// With a null config array, this call only fills in the count, which then sizes the array
		// for the second call.
		egl.eglChooseConfig(display, desiredAttrs, null, 0, matchingConfigCount);

		Log.d("Got " + Integer.toString(matchingConfigCount[0])
				+ " EGL configs:");

		// Throws rather than returning, so a request no config can meet fails here.
		if (matchingConfigCount[0] == 0) {
			throw new IllegalArgumentException(
					"No EGL config found for given parameters.");
		}

		// This time fetch all configs matching the requested parameters.
		EGLConfig[] matches = new EGLConfig[matchingConfigCount[0]];

		egl.eglChooseConfig(display, desiredAttrs, matches,
				matchingConfigCount[0], matchingConfigCount);

		// Debug dump the returned EGL configs.
		for (EGLConfig match : matches) {
			int[] samples = new int[1];
			int[] colorBuffers = new int[1];
			int[] depthBuffers = new int[1];
			egl.eglGetConfigAttrib(display, match, EGL10.EGL_SAMPLES, samples);
			egl.eglGetConfigAttrib(display, match, EGL10.EGL_BUFFER_SIZE,
					colorBuffers);
			egl.eglGetConfigAttrib(display, match, EGL10.EGL_DEPTH_SIZE,
					depthBuffers);
			Log.d("Config: EGL_SAMPLES " + Integer.toString(samples[0])
					+ "; EGL_BUFFER_SIZE "
					+ Integer.toString(colorBuffers[0]) + "; EGL_DEPTH_SIZE "
					+ Integer.toString(depthBuffers[0]));
		}

		// Choose the first EGL config that matches all requested EGL
		// attributes,
		// ignore the priority of EGL spec (first config is not guaranteed to
		// have highest quality of all ties)
		EGLConfig chosenConfig = null;
		// Keeps only exact matches, with 0 meaning any value. For example, msaa 4 rejects a
		// returned 8-sample config even though EGL counted it as a match.
		for (EGLConfig match : matches) {
			int[] samples = new int[1];
			int[] colorBuffers = new int[1];
			int[] depthBuffers = new int[1];
			egl.eglGetConfigAttrib(display, match, EGL10.EGL_SAMPLES, samples);
			egl.eglGetConfigAttrib(display, match, EGL10.EGL_BUFFER_SIZE,
					colorBuffers);
			egl.eglGetConfigAttrib(display, match, EGL10.EGL_DEPTH_SIZE,
					depthBuffers);

			if ((msaa == 0 || samples[0] == msaa)
					&& (colorBpp == 0 || colorBuffers[0] == colorBpp)
					&& (depthBpp == 0 || depthBuffers[0] == depthBpp)) {
				Log.d("Choosing config: EGL_SAMPLES "
						+ Integer.toString(samples[0]) + "; EGL_BUFFER_SIZE "
						+ Integer.toString(colorBuffers[0])
						+ "; EGL_DEPTH_SIZE "
						+ Integer.toString(depthBuffers[0]));
				chosenConfig = match;
				break;
			}
		}

		// Throws like the empty case above when configs met the minimums but none
		// matched exactly.
		if (chosenConfig == null) {
			throw new IllegalArgumentException(
					"No EGL config matches given parameters exactly.");
		}
		return chosenConfig;
	}

	public RendererWrapper getRenderer() {
		return renderer;
	}

	/**
	 * Until this is true, onTouchEvent returns false and gestures have no effect.
	 */
	public void setTouchEventsEnabled(boolean flag) {
		touchEventsEnabled = flag;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!touchEventsEnabled) {
			return false;
		}

		// Must run before onUp, so that adding a second finger toggles paused before the up event
		// reads it.
		gestureListener.updatePointerCount(event);

		boolean returnValue = true;
		// Up and move events are forwarded here directly, because GestureDetector does not pass
		// them to this listener.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			gestureListener.onUp(event);
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			gestureListener.onMove(event);
		}
		// onDown returns true, so the detector keeps claiming events for a gesture it has started.
		if (!gestureDetector.onTouchEvent(event)) {
			returnValue = false;
		}

		return returnValue;
	}

	/**
	 * A touch-down pauses playback, and lifting a single finger resumes it. Putting a second
	 * finger down during the gesture toggles paused, which keeps playback stopped after lifting. A
	 * one-finger drag cues the timeline.
	 */
	class WorkloadGestureListener extends GestureDetector.SimpleOnGestureListener {
		private boolean handling = false;
		private boolean paused = false;

		private int previousPointerCount = 0;
		private float previousX = 0.0f;

		/**
		 * Returns whether a down was seen since the last up, and clears that flag.
		 */
		public boolean onUp(MotionEvent e) {
			// paused: for multiple pointers, this method is called only if all
			// pointers are up
			if (!paused && e.getPointerCount() == 1) {
				workloadActivity.getNativeWrapper().play(true);
			}
			boolean returnValue = handling;
			handling = false;
			return returnValue;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Pause the demo while it is being touched.
			workloadActivity.getNativeWrapper().play(false);

			// Only single-finger touches move the anchor, matching onMove, which ignores
			// multi-finger events.
			if (e.getPointerCount() == 1) {
				// In case we are pausing via touch and starting to control the
				// timeline, set the current x-position so that we don't make a
				// big jump on the first motion event
				previousX = e.getX();
			}

			handling = true;
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		/**
		 * Called for every event. Only a step from exactly one pointer to more toggles: 1 to 2
		 * toggles, 2 to 3 does not.
		 */
		public void updatePointerCount(MotionEvent event) {
			// If the number of pointers increases during a single gesture, the
			// "paused" state is toggled
			if (previousPointerCount == 1 && event.getPointerCount() > 1) {
				paused = paused ? false : true;
			}

			previousPointerCount = event.getPointerCount();
		}

		public void onMove(MotionEvent event) {
			if (event.getPointerCount() == 1) {
				float dx = event.getX() - previousX;

				if (dx != 0.0f) {
					// Horizontal drag is scaled down by 5; a 50-pixel drag passes 10.0 to cue.
					workloadActivity.getNativeWrapper().cue(dx / 5.0f);

					previousX = event.getX();
				}
			}
		}
	}
}
