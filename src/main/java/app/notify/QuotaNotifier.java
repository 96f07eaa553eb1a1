/*
 * Shows a notice that the recognition quota is used up. showIfLimit acts only on the reason
 * "http_429" and passes show the tier from AsrSettings, or "anon" when not connected. show checks
 * the notification permission, makes sure the "quota_limit" channel exists and posts under the
 * fixed id 7600, so a repeat replaces the earlier notice. Tapping opens the settings screen. The
 * single action button opens settings for the "anon" tier and a web page for any other tier.
 */
package app.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.braritec.asrkb.store.AsrSettings;
import com.braritec.asrkb.ui.SettingsActivity;

import com.braritec.asrkb.R;

import kotlin.jvm.internal.Intrinsics;

import analytics.Analytics;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

/**
 * Уведомление об исчерпании квоты.
 * Для анонимного тарифа кнопка ведёт в настройки, для остальных — на сайт.
 */
public final class QuotaNotifier {
    public static final QuotaNotifier INSTANCE = new QuotaNotifier();

    private QuotaNotifier() {
    }

    /**
     * Created once with default importance, but silent and without vibration or badge. An existing
     * channel is left unchanged.
     */
    private final void ensureChannel(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        String id = "quota_limit";
        if (nm.getNotificationChannel(id) != null) return;
        NotificationChannel ch = new NotificationChannel(id,
                ctx.getString(R.string.quotaChannelName),
                NotificationManager.IMPORTANCE_DEFAULT);
        ch.setSound(null, null);
        ch.enableVibration(false);
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    /**
     * Only the runtime permission is checked, and only on API 33 and later. Earlier versions
     * always pass.
     */
    private final boolean canNotify(Context ctx) {
        if (Build.VERSION.SDK_INT >= 33) {
            return ContextCompat.checkSelfPermission(ctx, "android.permission.POST_NOTIFICATIONS")
                    == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    public final void show(Context ctx, String tier, String message) {
        Intrinsics.checkNotNullParameter(ctx, "context");
        Intrinsics.checkNotNullParameter(tier, "tier");
        Intrinsics.checkNotNullParameter(message, "message");
        if (!canNotify(ctx)) return;
        // Everything after the permission check is in one try. A failure in the channel, the
        // intents or notify is logged as a warning, and show returns normally.
        try {
            ensureChannel(ctx);

            Intent settingsIntent = new Intent(ctx, SettingsActivity.class);
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent openPi = PendingIntent.getActivity(
                    ctx, 0, settingsIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Текст и действие кнопки зависят от тарифа
            String actionLabel;
            PendingIntent actionPi;
            // Exact comparison: only "anon" takes the settings branch. Any other value, including
            // an empty tier, gets the paid action.
            if (Intrinsics.areEqual(tier, "anon")) {
                actionLabel = ctx.getString(R.string.quotaAnonAction);
                // Для анонимного тарифа кнопка открывает настройки
                actionPi = openPi;
            } else {
                actionLabel = ctx.getString(R.string.quotaPaidAction);
                Intent siteIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://service.example"));
                siteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Request codes 0 and 1 keep the settings and web PendingIntents apart.
                actionPi = PendingIntent.getActivity(
                        ctx, 1, siteIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }

            // Auto-cancel lets a tap dismiss this notice, unlike the ongoing result blocks.
            // setOnlyAlertOnce keeps repeats under 7600 from alerting again.
            Notification notification = new NotificationCompat.Builder(ctx, "quota_limit")
                    .setContentTitle(ctx.getString(R.string.quotaTitle))
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setCategory("status")
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(openPi)
                    .addAction(0, actionLabel, actionPi)
                    .build();

            NotificationManager nm = (NotificationManager) ctx.getSystemService(NotificationManager.class);
            if (nm != null) nm.notify(7600, notification);
            // Analytics has its own try, so an analytics error is not reported as a failed show.
            try {
                Analytics.INSTANCE.logEvent(ctx, "quota", "limit_notif_shown",
                        MapsKt.mapOf(TuplesKt.to("tier", tier)));
            } catch (Throwable ignore) {
                // ignore analytics errors
            }
        } catch (Throwable e) {
            Log.w("QuotaLimitNotifier", "show failed", e);
        }
    }

    /**
     * Shows the notice when a recognition failed on the speech server's limit answer (HTTP 429),
     * with the account's tier, or "anon" when no account is connected.
     */
    public final void showIfLimit(Context ctx, String reason) {
        // Any other reason, including null, returns here. Calling equals on the constant avoids a
        // NullPointerException when reason is null.
        if (!"http_429".equals(reason)) return;
        AsrSettings settings = new AsrSettings(ctx);
        show(ctx, settings.isConnected() ? settings.getTier() : "anon", ctx.getString(R.string.quotaMessage));
    }
}
