package com.miui.mishare;

parcelable MiShareTask;
