/*
 * Hosts an OpenGL ES 2.0 surface for a running workload and turns touches into playback control
 * through the activity's native wrapper. The constructor wires in a RendererWrapper. It installs
 * this view as the EGL config chooser only when isBdpKey is true and at least one of the MSAA,
 * colour or depth settings is non-zero. chooseConfig then runs on the renderer thread.
 * onTouchEvent passes up and move events straight to the inner listener, then hands every event to
 * a GestureDetector, which calls back onDown.
 */
package com.nornetec.booga.workload;

import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.nornetec.booga.model.WorkloadSettings;
import com.nornetec.booga.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class WorkloadView extends GLSurfaceView implements GLSurfaceView.EGLConfigChooser {
	
	private AbstractWorkloadActivity workloadActivity = null;
	private RendererWrapper renderer = null;
	
	private GestureDetector gestureDetector = null;
	private WorkloadGestureListener gestureListener = null;
	
	/**
	 * Starts false, so onTouchEvent ignores every event until setTouchEventsEnabled(true) is
	 * called.
	 */
	private boolean touchEventsEnabled = false;
	
	/**
	 * Holds gesture state shared by direct calls from onTouchEvent and callbacks from the
	 * GestureDetector. handling marks a press seen by onDown, paused flips on multi-finger
	 * touches, and previousPointerCount and previousX remember the last event.
	 */
	class WorkloadGestureListener extends GestureDetector.SimpleOnGestureListener {

		private boolean handling = false;
		private boolean paused = false;
		private int previousPointerCount = 0;
		private float previousX = 0.0f;
		
		public WorkloadGestureListener() {
			super();
		}
		
	    @Override
	    public boolean onDown(MotionEvent e) {
	    	workloadActivity.getNativeWrapper().play(false);
	    	if(e.getPointerCount() == 1) {
	    		previousX = e.getX();
	    	}
	        handling = true;
	        return true;
	    }
	    
	    @Override
	    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
	    	return false;
	    }
	    
	    @Override
	    public void onLongPress(MotionEvent e) {
	    }
	    
	    /**
	     * Flips paused only on the step from exactly one pointer to more. For example, counts 1,
	     * 2, 2, 1 toggle once, because the stored count is refreshed on every event.
	     */
	    public void updatePointerCount(MotionEvent e) {
	    	final int currentPointerCount = e.getPointerCount();
	    	if(previousPointerCount == 1 && currentPointerCount > 1) {
	    		paused = !paused;
	    	}
	    	previousPointerCount = currentPointerCount;
	    }
	    
	    public void onMove(MotionEvent e) {
	    	if(e.getPointerCount() == 1) {
	    		// Cues a fifth of the horizontal travel: a move from x=100 to x=150 cues 10.0.
	    		// previousX advances only when a cue is sent, so a move after a multi-finger phase
	    		// is measured from the last one-finger position.
	    		float delta = e.getX() - previousX;
	    		if(delta != 0.0f) {
	    			workloadActivity.getNativeWrapper().cue(delta / 5.0f);
	    			previousX = e.getX();
	    		}
	    	}
	    }

	    /**
	     * Resumes with play(true) unless a second finger left paused set. It returns whether
	     * onDown opened this gesture and clears that flag, although onTouchEvent ignores the
	     * result.
	     */
	    public boolean onUp(MotionEvent e) {
	    	if(!paused && e.getPointerCount() == 1) {
	    		workloadActivity.getNativeWrapper().play(true);
	    	}
	    	boolean returnValue = handling;
	    	handling = false;
	        return returnValue;
	    }
	}
	
	public WorkloadView(AbstractWorkloadActivity workloadActivity) {
		super(workloadActivity);
		this.workloadActivity = workloadActivity;
		// The client version and any custom config chooser must be set before setRenderer, which
		// is why this order is fixed.
		setEGLContextClientVersion(2);
		renderer = new RendererWrapper(this, workloadActivity);
		WorkloadSettings settings = workloadActivity.getSettings();
		int msaa = settings.getEglMsaa();
		int colorBpp = settings.getEglColorBpp();
		int depthBpp = settings.getEglDepthBpp();
		// EGL Config is queried only for BDP key atm
		boolean isBdpKey = workloadActivity.getNativeWrapper().isBdpKey();
		if (isBdpKey && (msaa != 0 || colorBpp != 0 || depthBpp != 0)) {
			// When all three settings are zero, GLSurfaceView keeps its default chooser and
			// chooseConfig is never called.
			setEGLConfigChooser(this);
		}
		setRenderer(renderer);
		requestFocus();
		setFocusableInTouchMode(true);
		// The listener is created first because the detector wraps it, and onTouchEvent also calls
		// it directly.
		gestureListener = new WorkloadGestureListener();
		gestureDetector = new GestureDetector(workloadActivity, gestureListener);
	}

	/**
	 * Choose EGL config, this is called from renderer thread.
	 */
	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		// The settings are read again here because this runs later, on the renderer thread.
		WorkloadSettings settings = workloadActivity.getSettings();
		int msaa = settings.getEglMsaa();
		int colorBpp = settings.getEglColorBpp();
		int depthBpp = settings.getEglDepthBpp();
		String eglChoose = "Looking for EGL config";
		eglChoose = eglChoose + " with EGL_SAMPLES " + Integer.toString(msaa);
		eglChoose = eglChoose + "; EGL_BUFFER_SIZE " + Integer.toString(colorBpp);
		eglChoose = eglChoose + "; EGL_DEPTH_SIZE " + Integer.toString(depthBpp);
		Log.d(eglChoose);
		// Ask how many configs are available
		int[] numConfigs = new int[1];
		int[] attribs = {
			EGL10.EGL_BUFFER_SIZE,
			colorBpp,
			EGL10.EGL_DEPTH_SIZE,
			depthBpp,
			EGL10.EGL_SAMPLES,
			msaa,
			EGL10.EGL_NONE
		};
		// With a null array this call only counts the matching configs into numConfigs[0].
		egl.eglChooseConfig(display, attribs, null, 0, numConfigs);
		Log.d("Got " + Integer.toString(numConfigs[0]) + " EGL configs:");
		// Get configs
		if (numConfigs[0] == 0) {
			throw new IllegalArgumentException("No EGL config found for given parameters.");
		}
		EGLConfig[] eglConfigs = new EGLConfig[numConfigs[0]];
		// The second call fills an array sized to that count.
		egl.eglChooseConfig(display, attribs, eglConfigs, numConfigs[0], numConfigs);
		EGLConfig eglConfig = null;
		// Print config information
		for (EGLConfig config : eglConfigs) {
			int[] bufferbits = new int[1];
			int[] depthbits = new int[1];
			int[] samples = new int[1];
	        egl.eglGetConfigAttrib(display, config, EGL10.EGL_SAMPLES, samples);
	        egl.eglGetConfigAttrib(display, config, EGL10.EGL_BUFFER_SIZE, bufferbits);
	        egl.eglGetConfigAttrib(display, config, EGL10.EGL_DEPTH_SIZE, depthbits);
	        String configInfo = "Config:";
	        configInfo = configInfo + " EGL_SAMPLES " + Integer.toString(samples[0]);
	        configInfo = configInfo + "; EGL_BUFFER_SIZE " + Integer.toString(bufferbits[0]);
	        configInfo = configInfo + "; EGL_DEPTH_SIZE " + Integer.toString(depthbits[0]);
	        Log.d(configInfo);
	    }
		// Get correct config
		for (EGLConfig config : eglConfigs) {
			int[] bufferbits = new int[1];
			int[] depthbits = new int[1];
			int[] samples = new int[1];
	        egl.eglGetConfigAttrib(display, config, EGL10.EGL_SAMPLES, samples);
	        egl.eglGetConfigAttrib(display, config, EGL10.EGL_BUFFER_SIZE, bufferbits);
	        egl.eglGetConfigAttrib(display, config, EGL10.EGL_DEPTH_SIZE, depthbits);
	        if ((msaa == 0 || samples[0] == msaa) && (colorBpp == 0 || bufferbits[0] == colorBpp) && (depthBpp == 0 || depthbits[0] == depthBpp)) {
				String configChoose = "Choosing config:";
				configChoose = configChoose + " EGL_SAMPLES " + Integer.toString(samples[0]);
				configChoose = configChoose + "; EGL_BUFFER_SIZE " + Integer.toString(bufferbits[0]);
				configChoose = configChoose + "; EGL_DEPTH_SIZE " + Integer.toString(depthbits[0]);
				Log.d(configChoose);
				eglConfig = config;
	        	break;
	        }
		}
		// Throws like the empty case above when configs met the minimums but none matched exactly.
		if (eglConfig == null) {
			throw new IllegalArgumentException("No EGL config matches given parameters exactly.");
		}
		return eglConfig;
	}
	
	public RendererWrapper getRenderer(){
		return this.renderer;
	}
	
	public void setTouchEventsEnabled(boolean flag) {
		touchEventsEnabled = flag;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean retVal = false;
		if (!touchEventsEnabled) {
			return false;
		}
		
		gestureListener.updatePointerCount(event);
		if (event.getAction() == MotionEvent.ACTION_UP) {
			gestureListener.onUp(event);
		}
		
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			gestureListener.onMove(event);
		}
		retVal = gestureDetector.onTouchEvent(event);

		return retVal;
	}
}
