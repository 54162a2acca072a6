package com.miui.mishare;

interface IThumbnailCallback {
    void onThumbnail(in Bitmap thumbnail);
}
