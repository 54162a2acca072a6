/*
 * Gives TaskClickHandler its service action: call passes the carried task to IMiShareService.send
 * and lets any RemoteException reach its caller.
 */
package com.miui.mishare.activity;

import android.content.Context;
import android.os.RemoteException;

import com.miui.mishare.IMiShareService;
import com.miui.mishare.MiShareTask;

/** A click that sends the task it carries. */
public class SendClickHandler extends TaskClickHandler {
    public SendClickHandler(Context context, IMiShareService service) {
        super(context, service);
    }

    @Override
    void call(IMiShareService service, MiShareTask task) throws RemoteException {
        service.send(task);
    }
}
