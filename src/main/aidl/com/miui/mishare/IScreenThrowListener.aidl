package com.miui.mishare;

interface IScreenThrowListener {
    void onScreenThrowOpened();
    void onScreenThrowClosed();
}
