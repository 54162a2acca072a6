package com.miui.mishare;

parcelable RemoteDevice;
