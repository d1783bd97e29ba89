package com.nornetec.booga.workload;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLSurfaceView;
import android.os.Environment;

import com.nornetec.booga.model.SortedFloatListSettingValue;
import com.nornetec.booga.model.WorkloadSetting;
import com.nornetec.booga.model.WorkloadSettingId;
import com.nornetec.booga.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView renderer driving the native workload. Its callbacks run on the GL thread.
 * waitForTearDown is called from the UI thread in onStop.
 */
public class RendererWrapper implements GLSurfaceView.Renderer {
    /**
     * Set by tearDown. After that, every frame only clears the screen.
     */
    private boolean exiting = false;

    private final WorkloadView workloadView;
    private final AbstractWorkloadActivity activity;

    /**
     * Written by the GL thread on native errors and by the UI thread in waitForTearDown. Volatile,
     * so each thread sees the other's write.
     */
    private volatile boolean exitRequested = false;
    private volatile boolean tornDown = false;

    private int width = 0;
    private int height = 0;

    private final LinkedList<Float> imageDumpTimes = new LinkedList<Float>();
    private int imageDumpCount = 0;

    /**
     * C'tor connecting this renderer to an Activity.
     * 
     * @param view the view this renderer draws into
     * @param activity the workload activity owning the view
     */
    public RendererWrapper(WorkloadView view, AbstractWorkloadActivity activity) {
        this.workloadView = view;
        this.activity = activity;

        // Dump times load only when isBdpKey() is true. The list must be ascending, because each
        // frame checks only its head.
        if (activity.getNativeWrapper().isBdpKey()) {
            WorkloadSetting setting = activity.getSettings().getSetting(WorkloadSettingId.IMAGE_DUMP_TIMES);
            imageDumpTimes.addAll(((SortedFloatListSettingValue) setting.getValue()).getList());
        }
    }

    /**
     * Draws frames for at least one 60 fps frame time, or tears down and
     * finishes the workload once it is done.
     */
    public void onDrawFrame(GL10 gl) {
        if (exiting) {
            clearScreen(gl);
        } else if (activity.getNativeWrapper().isWorkloadFinished() || exitRequested) {
            clearScreen(gl);
            tearDown();

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.finishWorkload();
                }
            });
        } else {
            // Draws repeatedly until at least 16,666,666 ns (1/60 s) have passed or the native code
            // reports an error. A 5 ms frame is drawn 4 times (20 ms) before returning. Every extra
            // draw is preceded by glFlush.
            final long beginTime = System.nanoTime();

    		boolean first = true;

            // Keep drawing frames until the target frame time (60 fps) has elapsed.
            do {
                if (!first) {
                    gl.glFlush();
                }

                first = false;
                activity.getNativeWrapper().drawFrame();

                // If the C code detected an error, stop the benchmark.
                if (activity.getNativeWrapper().getErrorMessage() != null) {
                    exitRequested = true;
                }

                activity.logFps();
            } while (!exitRequested && (System.nanoTime() - beginTime) < 16666666);

			final float timelineTime = activity.getNativeWrapper().getPlayerTime();
			// At most one image per call. If two dump times are passed at once, the second is
			// dumped on the next frame.
			if ((imageDumpTimes.size() > 0) && (timelineTime >= imageDumpTimes.getFirst())) {
				imageDumpTimes.remove(0);
				dumpImage(gl);
			}
			
            // enable user input touches after the first frame has been rendered
            workloadView.setTouchEventsEnabled(true);
        }
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        activity.getNativeWrapper().setViewResolution(width, height);
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        activity.getNativeWrapper().passGraphicsSettingsToNative();
    }

    /**
     * Guarded by exiting, so native tearDown runs at most once even if both the GL-thread path and
     * the queued event call it. notifyAll wakes waitForTearDown.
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

    public synchronized void waitForTearDown() {
        // Makes the next frame tear down if the queued tearDown has not run yet. The loop waits
        // through spurious wakeups and interrupts until tornDown is set.
        exitRequested = true;
        while (!tornDown) {
            try {
                Log.d("Entering wait()");
                wait();
            } catch (InterruptedException e) {
                // Deliberately swallow the exception.
            }
        }
    }

	private void clearScreen(GL10 gl) {
        gl.glClearColor(0f, 0f, 0f, 0f);
        gl.glColorMask(true, true, true, true);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
	}

	private void dumpImage(GL10 gl) {
		final DecimalFormat df = new DecimalFormat("0000");
		// Four-digit numbering gives image_0000.png, image_0001.png and so on.
		final String imageNumber = df.format(imageDumpCount++);
		final String filepath = Environment.getExternalStorageDirectory().getPath() + "/3DMark/image_" + imageNumber + ".png";
		// Clears any earlier GL error, so the check below reflects only glReadPixels.
		gl.glGetError();
		
		// 4 bytes per RGBA pixel. For example, 1920x1080 needs 8,294,400 bytes.
		final ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);
		gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
		final int glError = gl.glGetError();
		if (glError != 0) {
			Log.e("Image dump: GLError " + Integer.toString(glError));
		}
		
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.copyPixelsFromBuffer(buffer);

		// glReadPixels returns rows bottom-up, so the image is flipped to top-down before saving.
		final Matrix verticalFlip = new Matrix();
		verticalFlip.preScale(1.0f, -1.0f);
		final Bitmap flippedBitmap = Bitmap.createBitmap(bitmap,
				0, 0, width, height,
				verticalFlip, false);
		
		try {
			final FileOutputStream fos = new FileOutputStream(filepath);
			flippedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		}
		catch (FileNotFoundException fnfe) {
			Log.e("Image dump: Can't write to file " + filepath + ": " + fnfe.getMessage());
		}
		catch (IOException ioe) {
			Log.e("Image dump: " + filepath + ": " + ioe.getMessage());
		}
	}
}
