/*
 * Announces a final recognition result that arrived late. It posts a high-priority ongoing
 * notification with insert and copy actions for LateResultActionReceiver, and tapping it opens the
 * history screen. showLateResult derives a per-record id from the state's channel base and
 * recordId through notifIdFor. That id serves as both the notification id and the request-code
 * base, so each record gets its own notification and a repeat for the same record replaces it.
 * When notifications are not allowed, or posting throws, the full text goes to the clipboard with
 * a toast instead. cancel removes a notification by that id.
 */
package app.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.braritec.asrkb.ui.history.AsrHistoryActivity;
import com.braritec.asrkb.ui.transcribe.LateResultActionReceiver;

import com.braritec.asrkb.R;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import analytics.Analytics;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

/**
 * Уведомление о позднем финальном результате ASR.
 * Две кнопки действий: «Вставить» и «Скопировать».
 * Тап открывает историю.
 * Если уведомления недоступны — текст в буфер обмена + тост.
 */
public final class LateResultNotifier {
    /**
     * Every late-result notification uses the POZDNIY_REZULTAT channel. state changes only the id
     * base, never the channel.
     */
    public static final LateResultNotifier INSTANCE = new LateResultNotifier();

    private static final String CHANNEL_ID = NotifyChannel.POZDNIY_REZULTAT.getChannelId();
    private static final int NOTIF_ID = NotifyChannel.POZDNIY_REZULTAT.getNotifId();

    private LateResultNotifier() {}

    // Показывает / обновляет уведомление о новом финальном результате.
    // Возвращает true, если уведомление успешно опубликовано.
    // Без разрешения или при ошибке публикации копирует текст в буфер и показывает тост.
    // fullText — полный текст результата, используемый для действий.
    // state задаёт базовый идентификатор уведомления.
    public final boolean showLateResult(Context ctx, String recordId, String fullText, ResultState state) {
        Intrinsics.checkNotNullParameter(ctx, "context");
        Intrinsics.checkNotNullParameter(fullText, "fullText");
        Intrinsics.checkNotNullParameter(state, "state");

        // Only a zero-length text is rejected here. A whitespace-only text passes and gets an
        // empty preview.
        if (fullText.length() == 0) return false;

        NotifyChannel channel = NotifyStateMapper.toChannel(state);
        // For ZHDYOT_OCHEREDI the channel is NET with id -1, which notifIdFor replaces with
        // NOTIF_ID. Example: POZDNIY gives base 7400, VSTAVLEN_SAM gives 7300 and VIDEO gives
        // 5002.
        int effectiveNotifId = channel.getNotifId();

        // The preview is only displayed. The actions and the clipboard get the untrimmed full
        // text.
        String preview = trimPreview(fullText);

        if (!canNotify(ctx)) {
            // Fallback: копируем в буфер обмена и показываем тост.
            Log.w("LateResultNotifier", "POST_NOTIFICATIONS not granted — clipboard fallback");
            copyToClipboard(ctx, fullText);
            // The toast has its own try because showing it can fail, for instance on a thread
            // without a Looper. That must not stop the fallback from logging and returning false.
            try {
                android.widget.Toast.makeText(ctx,
                        ctx.getString(R.string.lateResultCopiedToast),
                        android.widget.Toast.LENGTH_LONG).show();
            } catch (Throwable ignore) {}
            Analytics.INSTANCE.logEvent("asr", "late_result_fallback", MapsKt.mapOf(
                    TuplesKt.to("recordId", recordId != null ? recordId : ""),
                    TuplesKt.to("textLen", fullText.length()),
                    TuplesKt.to("reason", "notif_permission_denied")
            ));
            return false;
        }

        try {
            ensureChannel(ctx);
        } catch (Throwable t) {
            Log.w("LateResultNotifier", "Failed to ensure notification channel", t);
        }

        // Уникальный requestCode на запись, чтобы PendingIntent'ы не слипались.
        int reqCode = notifIdFor(recordId, effectiveNotifId);

        // --- Кнопка «Вставить» ---
        android.content.Intent insertIntent =
                new android.content.Intent(ctx, LateResultActionReceiver.class);
        insertIntent.setAction("com.braritec.asrkb.action.LATE_RESULT_INSERT");
        insertIntent.putExtra("recordId", recordId == null ? "" : recordId);
        insertIntent.putExtra("fullText", fullText);
        // notifId is the id the notification is posted under, which is the value cancel takes to
        // remove it.
        insertIntent.putExtra("notifId", reqCode);
        PendingIntent insertPi = PendingIntent.getBroadcast(ctx, reqCode, insertIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // --- Кнопка «Скопировать» ---
        android.content.Intent copyIntent =
                new android.content.Intent(ctx, LateResultActionReceiver.class);
        copyIntent.setAction("com.braritec.asrkb.action.LATE_RESULT_COPY");
        copyIntent.putExtra("recordId", recordId == null ? "" : recordId);
        copyIntent.putExtra("fullText", fullText);
        copyIntent.putExtra("notifId", reqCode);
        // Offsets 0, 1 and 2 on reqCode give the insert, copy and open intents their own request
        // codes for this record. Insert and copy also differ by action.
        PendingIntent copyPi = PendingIntent.getBroadcast(ctx, reqCode + 1, copyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // --- Тап открывает историю ---
        android.content.Intent openHistoryIntent =
                new android.content.Intent(ctx, AsrHistoryActivity.class);
        openHistoryIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent openPi = PendingIntent.getActivity(ctx, reqCode + 2, openHistoryIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Заголовок — строка ресурса, текст — превью результата
        Notification notification = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setContentTitle(ctx.getString(R.string.lateResultTitle))
                .setContentText(preview)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(preview))
                .setSmallIcon(R.drawable.ic_notification)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setCategory("msg")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(openPi)
                .addAction(0, ctx.getString(R.string.lateResultInsertAction), insertPi)
                .addAction(0, ctx.getString(R.string.lateResultCopyAction), copyPi)
                .build();

        try {
            Object svc = ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationManager nm = svc instanceof NotificationManager ? (NotificationManager) svc : null;
            // Posting again for the same recordId and state reuses this id and updates the
            // existing notification. setOnlyAlertOnce keeps such updates from alerting again.
            if (nm != null) nm.notify(reqCode, notification);
            Analytics.INSTANCE.logEvent("asr", "late_result_notif_shown", MapsKt.mapOf(
                    TuplesKt.to("recordId", recordId != null ? recordId : ""),
                    TuplesKt.to("textLen", fullText.length()),
                    TuplesKt.to("notifId", reqCode)
            ));
            return true;
        } catch (Throwable t) {
            // A posting failure falls back as in the permission case but logs no analytics event.
            Log.e("LateResultNotifier", "Failed to post late-result notification", t);
            copyToClipboard(ctx, fullText);
            try {
                android.widget.Toast.makeText(ctx,
                        ctx.getString(R.string.lateResultCopiedToast),
                        android.widget.Toast.LENGTH_LONG).show();
            } catch (Throwable ignore) {}
            return false;
        }
    }

    // Удаляет уведомление о позднем результате
    public final void cancel(Context ctx, int notifId) {
        Intrinsics.checkNotNullParameter(ctx, "context");
        // Pass the id from notifIdFor, as carried in the notifId extra, not NOTIF_ID itself.
        // showLateResult never posts under the plain base. Failures are only logged.
        try {
            Object svc = ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationManager nm = svc instanceof NotificationManager ? (NotificationManager) svc : null;
            if (nm != null) nm.cancel(notifId);
        } catch (Throwable t) {
            Log.w("LateResultNotifier", "Failed to cancel late-result notification id=" + notifId, t);
        }
    }

    // Строковый ресурс подсказки, если она нужна
    public final Integer lateResultHintRes(boolean show) {
        // A boxed Integer, so null can mean that no hint is shown.
        if (show) {
            return R.string.lateResultHint;
        }
        return null;
    }

    // --- Helpers ---

    private final String trimPreview(String text) {
        // Example: a text of 100 characters after trimming is cut to its first 80, trailing spaces
        // of that cut are removed and "…" is added. A text of 80 or fewer characters is returned
        // trimmed only.
        String trimmed = StringsKt.trim(text).toString();
        if (trimmed.length() <= 80) return trimmed;
        String raw = trimmed.substring(0, 80);
        Intrinsics.checkNotNullExpressionValue(raw, "substring(...)");
        return StringsKt.trimEnd(raw).toString() + "…";
    }

    private final void copyToClipboard(Context ctx, String text) {
        // A missing clipboard service is ignored and errors are only logged, so the fallback paths
        // cannot throw from here.
        try {
            Object svc = ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipboardManager cm = svc instanceof ClipboardManager ? (ClipboardManager) svc : null;
            if (cm == null) return;
            cm.setPrimaryClip(ClipData.newPlainText("ASR Late Result", text));
        } catch (Throwable t) {
            Log.e("LateResultNotifier", "Failed to copy late result to clipboard", t);
        }
    }

    private final void ensureChannel(Context ctx) {
        Object svc = ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationManager nm = svc instanceof NotificationManager ? (NotificationManager) svc : null;
        if (nm == null) return;
        // Created once with high importance but without sound or vibration, and with a badge. An
        // existing channel is left unchanged, so these settings apply only at first creation.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                    ctx.getString(R.string.lateResultChannelName),
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription(ctx.getString(R.string.lateResultChannelDescription));
            ch.setSound(null, null);
            ch.enableVibration(false);
            ch.setShowBadge(true);
            nm.createNotificationChannel(ch);
        }
    }

    private final boolean canNotify(Context ctx) {
        // Requires the runtime permission on API 33 and later, and on every version also the
        // app-level switch reported by areNotificationsEnabled.
        if (Build.VERSION.SDK_INT >= 33) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(ctx, "android.permission.POST_NOTIFICATIONS")
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) return false;
        }
        return NotificationManagerCompat.from(ctx).areNotificationsEnabled();
    }

    // Уникальный notifId на запись: (база << 12) + (hash(первые 8 символов recordId) & 0xFFF)
    // 0xFFF = 4095, чтобы не выходить за диапазон своей базы.
    private final int notifIdFor(String recordId, int baseNotifId) {
        // Each base gets its own block of 4096 ids above every fixed notification id: with base
        // 7400, ids span 7400 << 12 to (7400 << 12) + 4095. A null or empty recordId uses the
        // block's first id.
        int base = (baseNotifId > 0 ? baseNotifId : NOTIF_ID) << 12;
        if (recordId == null || recordId.length() == 0) return base;
        // Хэш первых 8 символов, усечённый до 0xFFF, прибавляется к базе.
        int suffix = StringsKt.take(recordId, 8).hashCode() & 0xFFF;
        return base + suffix;
    }
}
