/*
 * Reads the "task" extra of a click intent and passes it to the one binder call each subclass
 * picks in call. An intent without a task does nothing, and a RemoteException from the binder is
 * logged under the subclass's simple name instead of being thrown.
 */
package com.miui.mishare.activity;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.miui.mishare.IMiShareService;
import com.miui.mishare.MiShareTask;
import com.miui.mishare.util.Logger;

/** Takes the "task" extra of a notification click and hands it to the service's binder. */
abstract class TaskClickHandler {
    protected final Context context;
    private final IMiShareService service;

    TaskClickHandler(Context context, IMiShareService service) {
        this.context = context;
        this.service = service;
    }

    public void handle(Intent intent) {
        MiShareTask task = intent.getParcelableExtra("task");
        if (task == null)
            return;
        try {
            call(service, task);
        } catch (RemoteException ex) {
            Logger.error(getClass().getSimpleName(), "", ex);
        }
    }

    abstract void call(IMiShareService service, MiShareTask task) throws RemoteException;
}
