package com.miui.mishare.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.RemoteException;

import com.miui.mishare.IMiShareService;
import com.miui.mishare.activity.MiSharePermissionActivity;
import com.miui.mishare.connectivity.MiShareService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/**
 * Android's part, done under Robolectric: creates MiShareService, binds it, hands the start
 * intents it sends itself to onStartCommand, and launches the permission screen it opens,
 * answering it as a user who allows (or denies, when allow is false).
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final MiShareService service;
    public final IMiShareService binder;
    public boolean allow = true;
    public ActivityController<MiSharePermissionActivity> lastActivity;
    private int startId;

    public Host() {
        // Android grants the app its own signature permission when it is installed.
        shadowOf(app).grantPermissions("com.miui.mishare.PERMISSION.ALL");
        service = Robolectric.buildService(MiShareService.class).create().get();
        binder = IMiShareService.Stub.asInterface(service.onBind(new Intent(app, MiShareService.class)));
    }

    /** The system's boot-completed broadcast, delivered to the receivers the manifest declares. */
    public void bootCompleted() throws ReflectiveOperationException {
        Intent intent = new Intent(Intent.ACTION_BOOT_COMPLETED);
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0))
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
    }

    public int state() {
        try {
            return binder.getState();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper and the host's part until the condition holds; false on time-out. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            step();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > deadline)
                return false;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    private void step() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (new ComponentName(app, MiShareService.class).equals(intent.getComponent()))
                service.onStartCommand(intent, 0, ++startId);
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && MiSharePermissionActivity.class.getName().equals(intent.getComponent().getClassName()))
                answer(Robolectric.buildActivity(MiSharePermissionActivity.class, intent).setup());
        }
    }

    private void answer(ActivityController<MiSharePermissionActivity> controller) {
        lastActivity = controller;
        ShadowActivity activity = shadowOf(controller.get());
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        if (request != null) {
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                if (allow)
                    shadowOf(app).grantPermissions(request.requestedPermissions[i]);
                results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        } else {
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            dialog.getButton(allow ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        }
    }
}
