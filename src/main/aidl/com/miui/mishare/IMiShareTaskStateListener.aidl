package com.miui.mishare;

import com.miui.mishare.MiShareTask;

interface IMiShareTaskStateListener {
    void onTaskIdChanged(in MiShareTask task);
}
