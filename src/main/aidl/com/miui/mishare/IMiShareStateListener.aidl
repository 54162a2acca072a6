package com.miui.mishare;

interface IMiShareStateListener {
    void onStateChanged(int state);
}
