/*
 * Headless activity that builds a minimal EGL setup just long enough to query the GL strings. The
 * setup is the default display, an ES 2 config that can make pbuffers, a context and a 1×1
 * pbuffer. It tears the setup down in reverse order, then finishes with RESULT_OK and both strings
 * under MainActivity's extra keys. It shows no layout, and any failed step only leaves the strings
 * null.
 */
package com.nornetec.dmandroid.application.util.opengl;

import android.app.Activity;
import android.content.Intent;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Bundle;

import com.nornetec.dmandroid.application.activity.MainActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the OpenGL ES driver version and extension strings from an off-screen OpenGL ES 2
 * context and returns them to the caller. A string the driver does not give is returned empty.
 */
public class OpenGLTestActivity extends Activity {
    private static final Logger logger = LoggerFactory.getLogger(OpenGLTestActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String driverVersion = null;
        String extensions = null;
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        // eglInitialize writes the major version to index 0 and the minor version to index 1.
        // Neither is used further.
        int[] version = new int[2];
        if (EGL14.eglInitialize(display, version, 0, version, 1)) {
            EGLConfig[] configs = new EGLConfig[1];
            int[] configCount = new int[1];
            // Key/value pairs ended by EGL_NONE. The config must render OpenGL ES 2 and support
            // pbuffer surfaces, since there is no window to draw to.
            int[] configAttributes = { EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE };
            // At most one config is requested. The count is checked because a call that succeeds
            // with no match leaves configs[0] unset.
            if (EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, configCount, 0)
                    && configCount[0] > 0) {
                // EGL_CONTEXT_CLIENT_VERSION 2 is needed because EGL defaults to client version 1,
                // which would not match the GLES20 calls below.
                EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                        new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
                EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                        new int[] { EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE }, 0);
                // glGetString needs a current context. If making it current fails, both strings
                // stay null.
                if (EGL14.eglMakeCurrent(display, surface, surface, context)) {
                    driverVersion = GLES20.glGetString(GLES20.GL_VERSION);
                    extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
                    // Releases the context from this thread before it is destroyed.
                    EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                            EGL14.EGL_NO_CONTEXT);
                }
                // Destroyed whether or not making them current succeeded.
                EGL14.eglDestroySurface(display, surface);
                EGL14.eglDestroyContext(display, context);
            }
            // Runs whenever eglInitialize succeeded, including when no config matched.
            EGL14.eglTerminate(display);
        }
        // Logged before the null-to-empty mapping, so a failed query shows as null in the log.
        logger.info("OpenGL ES driver: {}, extensions: {}", driverVersion, extensions);

        Intent result = new Intent();
        result.putExtra(MainActivity.OPENGL_DRIVER_VERSION, driverVersion == null ? "" : driverVersion);
        result.putExtra(MainActivity.OPENGL_EXTENSIONS, extensions == null ? "" : extensions);
        // RESULT_OK is sent even when nothing was read. An empty driver string is the caller's
        // only sign of failure.
        setResult(RESULT_OK, result);
        finish();
    }
}
