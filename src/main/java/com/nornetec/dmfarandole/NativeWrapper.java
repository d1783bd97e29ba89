/*
 * JNI bridge for the API-overhead workloads; the constructor hands the activity and a true flag to
 * the shared base, and Vulkan support is asked of native code.
 */
package com.nornetec.dmfarandole;

import android.app.Activity;

import com.nornetec.booga.nativewrapper.impl.AbstractNativeWrapperImpl;

/**
 * Native wrapper of the API-overhead workloads: each frame issues a number of draw calls, and the
 * result reports draw calls per second.
 */
public class NativeWrapper extends AbstractNativeWrapperImpl {

    /**
     * The activity may be null when the wrapper is only asked about Vulkan support.
     */
    public NativeWrapper(Activity activity) {
        super(activity, true);
    }

    /**
     * Implemented in the native library, not in Java.
     */
    public native boolean nativeIsVulkanSupported();
}
