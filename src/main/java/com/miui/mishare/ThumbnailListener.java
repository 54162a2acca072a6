package com.miui.mishare;

import android.graphics.Bitmap;

/** Gets the thumbnail of an offered task, or null when there is none. */
public interface ThumbnailListener {
    void onThumbnailLoaded(Bitmap thumbnail);
}
