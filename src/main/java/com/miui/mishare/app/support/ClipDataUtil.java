package com.miui.mishare.app.support;

import android.content.ClipData;
import android.content.ClipDescription;

import com.miui.mishare.ClipDataHolder;

/** Turns an offer's files into the ClipData that a received task carries: one named item each. */
public final class ClipDataUtil {
    private ClipDataUtil() {
    }

    public static ClipData toClipData(ClipDataHolder holder) {
        if (holder == null || holder.getNames().isEmpty())
            return null;
        ClipDescription description = new ClipDescription("MiShare", holder.getMimeTypes().toArray(new String[0]));
        ClipData clip = new ClipData(description, new ClipData.Item(holder.getNames().get(0)));
        for (int i = 1; i < holder.getNames().size(); i++)
            clip.addItem(new ClipData.Item(holder.getNames().get(i)));
        return clip;
    }
}
