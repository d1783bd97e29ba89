package com.nornetec.flamenco.util;

import android.app.Activity;

/**
 * The API 27 window call of the workload hosts, kept apart so that only callers that checked the
 * API level reach it.
 */
public final class FHtml$$ExternalSyntheticApiModelOutline0 {

    private FHtml$$ExternalSyntheticApiModelOutline0() {
    }

    public static void m(Activity activity, boolean showWhenLocked) {
        activity.setShowWhenLocked(showWhenLocked);
    }
}
