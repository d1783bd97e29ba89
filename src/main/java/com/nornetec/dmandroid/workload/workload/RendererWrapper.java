package com.nornetec.dmandroid.workload.workload;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLSurfaceView;
import android.os.Environment;

import com.nornetec.dmandroid.workload.model.WorkloadSettings;
import com.nornetec.dmandroid.workload.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

//
// An OpenGL renderer implementation that forwards rendering calls to the native wrapper.
//

public class RendererWrapper implements GLSurfaceView.Renderer {
	private WorkloadActivity activity;
	private WorkloadView workloadView;
	private boolean exiting = false;
	/**
	 * Volatile because waitForTearDown sets it on another thread while the GL thread reads it in
	 * onDrawFrame.
	 */
	private volatile boolean exitRequested = false;
	private volatile boolean tornDown = false;
	private int width = 0;
	private int height = 0;
	/**
	 * Only the head is compared with the player time, so times must be in ascending order. At most
	 * one image is dumped per onDrawFrame call.
	 */
	private LinkedList<Float> imageDumpTimes = new LinkedList<Float>();
	private int imageDumpCount = 0;
	private MediaPlayerWrapper audioPlayer;

	public RendererWrapper(WorkloadView view, WorkloadActivity activity, MediaPlayerWrapper audioPlayer, boolean bdpKey) {
		this.workloadView = view;
		this.activity = activity;
		this.audioPlayer = audioPlayer;
		// Images are dumped only when bdpKey is true.
		if(bdpKey) {
			imageDumpTimes.addAll(activity.getSettings().getImageDumpTimes());
		}
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		// Frames are drawn repeatedly until ~16.666 ms have passed, then the
		// workload is torn down once it has finished or an exit was requested.

		if (exiting) {
			// Everything is finished, nothing to do anymore.
			clearScreen(gl);
		}
		else if (activity.getNativeWrapper().isWorkloadFinished() ||
				 exitRequested) {
			clearScreen(gl);
			// Sets exiting, so later frames only clear the screen. finishWorkload is posted
			// because onDrawFrame runs on the GL thread, not the UI thread.
			tearDown();
			activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.finishWorkload();
					}
				});
		}
		else {
			long frameStartTime = System.nanoTime();

			// Keep drawing frames while there is time left
			boolean first = true;
			// Draws at least one frame, then keeps drawing until 16,666,666 ns, one 60 fps frame
			// time, have passed since the callback began.
			do {
				if (!first) {
					gl.glFlush();
				}
				first = false;
				activity.getNativeWrapper().drawFrame();
				// The loop does not break here. The exit takes effect on the next onDrawFrame
				// call.
				if (activity.getNativeWrapper().getErrorMessage() != null) {
					// Runtime error - exit now
					exitRequested = true;
				}
				activity.logFps();
			} while ((System.nanoTime() - frameStartTime) < 16666666L); // 60 fps

			// Use the player time to check if we need to dump an image
			float playerTime = activity.getNativeWrapper().getPlayerTime();
			
			if(imageDumpTimes.size() > 0 && playerTime >= imageDumpTimes.getFirst()) {
				imageDumpTimes.remove(0);
				dumpImage(gl);
			}
			
			// Tell the UI that we're drawing stuff that can be controlled
			workloadView.setTouchEventsEnabled(true);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		this.width = width;
		this.height = height;
		activity.getNativeWrapper().setViewResolution(width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig unused) {
		// Fetch the settings required by the workload itself and hand them over to native code.
		WorkloadSettings settings = activity.getSettings();
		activity.getNativeWrapper().setSettings(settings);
	}

	/**
	 * The exiting guard makes teardown run at most once. notifyAll wakes any thread blocked in
	 * waitForTearDown.
	 */
	public synchronized void tearDown() {
		if (!exiting) {
			Log.d("tearDown()");
			exiting = true;
			activity.getNativeWrapper().tearDown();
			tornDown = true;
			Log.d("Teared down");
			notifyAll();
		}
	}
	
	/**
	 * Blocks until the GL thread has torn down. This relies on onDrawFrame being called again so
	 * it can see exitRequested.
	 */
	public synchronized void waitForTearDown() {
		exitRequested = true;
		while (!tornDown) {
			try {
				Log.d("Entering wait()");
				// wait releases the monitor, so the synchronized tearDown can run meanwhile.
				wait();
			}
			catch (InterruptedException ie) {
				// Ignore, the while condition decides when to stop waiting
			}
		}
	}
	
	private void clearScreen(GL10 gl) {
		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		gl.glColorMask(true, true, true, true);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
	}
	
	private void dumpImage(GL10 gl) {
		String imageNumber;
		DecimalFormat formatter = new DecimalFormat("0000");
		// Numbers are zero-padded to four digits, so the eighth dump, count 7, is written as
		// image_0007.png.
		imageNumber = formatter.format(imageDumpCount++);
		String filepath = Environment.getExternalStorageDirectory().getPath() + "/3DMark/image_" + imageNumber + ".png";

		gl.glGetError(); // clear current error
		// Four bytes per RGBA pixel, sized from the last onSurfaceChanged. For example, 1920x1080
		// needs 8,294,400 bytes.
		ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(width*height*4);
		gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
		int error = gl.glGetError();
		if (error != GL10.GL_NO_ERROR) {
			Log.e( "Image dump: GLError " + Integer.toString(error));
		}
		
		// Convert bottom-up OpenGL pixel data to top-down RGBA bitmap
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.copyPixelsFromBuffer(pixelBuffer);
		Matrix flip = new Matrix();
		// GL rows start at the bottom, so the bitmap is flipped vertically.
		flip.preScale(1, -1);
		Bitmap topDownBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, flip, false);

		// Save as .png
		try {
			FileOutputStream out = new FileOutputStream(filepath);
			topDownBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		catch(FileNotFoundException fnfe) {
			Log.e("Image dump: Can't write to file "+filepath+": "+fnfe.getMessage());
		}
		catch(IOException ioe) {
			Log.e("Image dump: "+filepath+": "+ioe.getMessage());
		}
	}
}
