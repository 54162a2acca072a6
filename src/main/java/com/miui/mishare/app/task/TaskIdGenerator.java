package com.miui.mishare.app.task;

import java.util.UUID;

/** Makes task ids that are unique across devices. */
public final class TaskIdGenerator {
    private TaskIdGenerator() {
    }

    public static String next() {
        return UUID.randomUUID().toString();
    }
}
