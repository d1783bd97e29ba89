/*
 * Replaces NativeActivity.onCreate in the sandbox. It reads the library name from the activity's
 * manifest meta-data and loads that library. It then runs Activity.onCreate directly, skipping
 * NativeActivity's own body. Last, it passes the created activity to
 * NativeActivityWorkload.onCreate.
 */
package com.nornetec.dmandroid.application;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.nornetec.booga.stub.NativeActivityWorkload;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host has neither a dex class loader nor the native-activity glue that NativeActivity.onCreate
 * needs: this stands for that glue. It loads the library the manifest names for the activity, runs
 * Activity.onCreate and hands the activity to the library's native part (the stand-in
 * NativeActivityWorkload). Registered for every test in robolectric.properties, so all tests share
 * one sandbox.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {

    /**
     * The NativeActivity instance this shadow is attached to.
     */
    @RealObject
    private NativeActivity realActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) throws PackageManager.NameNotFoundException {
        // GET_META_DATA is required: without it, metaData is null and the lookup below throws.
        ActivityInfo info = realActivity.getPackageManager().getActivityInfo(
                realActivity.getComponentName(), PackageManager.GET_META_DATA);
        // loadLibrary throws UnsatisfiedLinkError if the named library cannot be found on the
        // library path.
        System.loadLibrary(info.metaData.getString(NativeActivity.META_DATA_LIB_NAME));
        // The @Direct call reaches Activity.onCreate itself, past this shadow, so it neither
        // recurses into this method nor runs NativeActivity's native setup.
        reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
        // The workload gets the activity only after Activity.onCreate, so it receives a created
        // activity.
        NativeActivityWorkload.onCreate(realActivity);
    }

    /**
     * Reflector over Activity, used to call the superclass onCreate.
     */
    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
