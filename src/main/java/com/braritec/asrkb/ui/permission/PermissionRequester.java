/*
 * Decides how to ask for a runtime permission by combining its grant state, a per-permission flag
 * kept in private preferences, and the platform's rationale hint. A caller checks with
 * checkPermission and acts on the returned PermissionAction. It calls markRequested after
 * launching a request, so that a later refusal without rationale maps to V_NASTROYKI. For that
 * case it calls openSettings to send the user to the system settings page.
 */
package com.braritec.asrkb.ui.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

import com.braritec.asrkb.R;

/**
 * Единый помощник для запроса runtime-разрешений из Activity.
 * - Хранит флаг "запрашивали ли раньше" в SharedPreferences.
 * - При повторном запросе, когда система больше не показывает объяснение, направляет в настройки приложения.
 * - Для уведомлений дополнительно может открыть страницу настроек уведомлений приложения.
 */
public final class PermissionRequester {

    public static final PermissionRequester INSTANCE = new PermissionRequester();

    public enum PermissionAction { ZAPROSIT, V_NASTROYKI, NICHEGO }

    private PermissionRequester() {}

    private final SharedPreferences getPrefs(@NonNull Context context) {
        // Each permission string is its own key holding a boolean, which reads false until
        // markRequested sets it for that permission.
        return context.getApplicationContext().getSharedPreferences("zapros_razresheniy", Context.MODE_PRIVATE);
    }

    public PermissionAction checkPermission(@NonNull Activity activity, @NonNull String permission) {
        boolean granted = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        boolean requestedBefore = getPrefs(activity).getBoolean(permission, false);
        boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        return resolveState(granted, requestedBefore, shouldShow);
    }

    public PermissionAction resolveState(boolean granted, boolean requestedBefore, boolean shouldShowRationale) {
        if (granted) return PermissionAction.NICHEGO;
        // Only the pair "asked before" and "no rationale" sends the user to settings. Example:
        // denied, asked before and rationale false gives V_NASTROYKI. Denied, never asked and
        // rationale false gives ZAPROSIT, because before the first request the platform also
        // reports no rationale.
        if (requestedBefore && !shouldShowRationale) return PermissionAction.V_NASTROYKI;
        return PermissionAction.ZAPROSIT;
    }

    public void markRequested(@NonNull Context context, @NonNull String permission) {
        getPrefs(context).edit().putBoolean(permission, true).apply();
    }

    public void openSettings(@NonNull Context context, boolean prefNotifications) {
        String pkg = context.getPackageName();
        Intent intent;
        if (prefNotifications) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, pkg);
        } else {
            // The app details page is addressed by a package: URI, while the notification page
            // receives the package name as an extra.
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg));
        }
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            if (!prefNotifications) {
                // The tip toast appears only for the app details page, and only after
                // startActivity returned without throwing.
                Toast.makeText(context, R.string.tip_enable_audio_permission, Toast.LENGTH_LONG).show();
            }
        } catch (Throwable t) {
            // Any failure to start the settings activity is logged and shown as a short toast
            // instead of propagating to the caller.
            Log.e("ZaprosRazresheniya", "Failed to open settings (uvedomleniya=" + prefNotifications + ")", t);
            Toast.makeText(context, R.string.error_open_settings, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Static entry point that fills in prefNotifications when the mask marks it as omitted; the
     * other mask bits and obj are not read.
     */
    public static void openSettings$default(PermissionRequester permissionRequester, Context context, boolean prefNotifications, int mask, Object obj) {
        // Mask bit 2 marks prefNotifications as omitted, so it defaults to false and the app
        // details page opens.
        if ((mask & 2) != 0) {
            prefNotifications = false;
        }
        permissionRequester.openSettings(context, prefNotifications);
    }
}
