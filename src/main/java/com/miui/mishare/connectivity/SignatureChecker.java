package com.miui.mishare.connectivity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.LocationManager;
import android.provider.Settings;

import java.util.Arrays;

/** Who may call the service, and what scanning for Wi-Fi peers needs (Android 10+: location on). */
public final class SignatureChecker {
    private SignatureChecker() {
    }

    /** Whether the package is signed like this app. */
    @SuppressWarnings("deprecation")
    public static boolean isTrusted(Context context, PackageInfo info) throws PackageManager.NameNotFoundException {
        PackageInfo own = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        Signature[] mine = own.signatures;
        return info != null && info.signatures != null && info.signatures.length > 0 && mine != null
                && Arrays.equals(mine, info.signatures);
    }

    /** Opens the location settings when location is off, since Wi-Fi scanning needs it on. */
    public static void ensureWifiAccess(Context context) {
        if (!isLocationEnabled(context)) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /** Whether the app may scan for peers: location permission granted and location on. */
    public static boolean hasPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && isLocationEnabled(context);
    }

    /** Whether the user should be told to turn location on: the permission is there, location is off. */
    public static boolean shouldShowRationale(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && !isLocationEnabled(context);
    }

    private static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isLocationEnabled();
    }
}
