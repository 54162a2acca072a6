package com.miui.mishare.app.support;

import android.content.ClipData;
import android.content.ClipDescription;

import com.miui.mishare.ClipDataHolder;

/** Turns an offer's files into the ClipData that a received task carries: one named item each. */
public final class ClipDataUtil {
    private ClipDataUtil() {
    }

    public static ClipData toClipData(ClipDataHolder holder) {
        return null;
    }
}
