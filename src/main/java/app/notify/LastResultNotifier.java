/*
 * Posts one ongoing notification that pages through recent recognized texts, one item at a time,
 * with copy, share, history and previous/next controls. postLastResult stores the newest trimmed
 * text in sPendingText and calls show at position 0. show rebuilds the list through recentTexts,
 * clamps the requested position, builds the PendingIntents and fills a collapsed and an expanded
 * RemoteViews layout. Every call posts under the same NOTIF_ID, so each one replaces the previous
 * block instead of adding another. Title, icon and alerting come from NotifyStateMapper.optionsFor
 * for the given state.
 */
package app.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.braritec.asrkb.store.AsrHistoryStore;
import com.braritec.asrkb.store.AsrSettings;
import com.braritec.asrkb.ui.history.AsrHistoryActivity;
import com.braritec.asrkb.ui.transcribe.LastResultCopyReceiver;

import com.braritec.asrkb.R;

import kotlin.ranges.RangesKt;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;

import analytics.Analytics;

import kotlin.TuplesKt;
import kotlin.Unit;

public final class LastResultNotifier {
    public static final LastResultNotifier INSTANCE = new LastResultNotifier();

    private static final String CHANNEL_ID = NotifyChannel.BLOK_POSLEDNEGO.getChannelId();
    private static final int NOTIF_ID = NotifyChannel.BLOK_POSLEDNEGO.getNotifId();

    /**
     * Last text handed to postLastResult, which recentTexts puts in front of the stored history.
     * It is private and only postLastResult writes it, so once set it stays in effect for every
     * later show call until it is replaced. volatile makes a write from one thread visible to a
     * show running on another.
     */
    private static volatile String sPendingText = null;

    private LastResultNotifier() {}

    /**
     * Builds a broadcast to LastResultCopyReceiver with the given action, and block adds the
     * extras. PendingIntent matching ignores extras, so two buttons with the same action (previous
     * and next) stay distinct only through different reqCode values. FLAG_UPDATE_CURRENT replaces
     * the extras of an existing match, so the text and index from the latest show call win.
     */
    private final PendingIntent buildBroadcast(Context ctx, int reqCode, String action,
                                               Function1<Intent, Unit> block) {
        Intent intent = new Intent(ctx, LastResultCopyReceiver.class);
        intent.setAction(action);
        block.invoke(intent);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, reqCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intrinsics.checkNotNullExpressionValue(pi, "getBroadcast(...)");
        return pi;
    }

    /**
     * List for paging: history texts trimmed with blanks dropped, then the pending text prepended
     * unless it already heads the list, capped at 30 items. Example: history ["b", "a"] with
     * pending "c" gives ["c", "b", "a"]; history ["c", "b"] with pending "c" stays ["c", "b"].
     */
    private final List<String> recentTexts(Context ctx) {
        List<String> items;
        try {
            Iterable<AsrHistoryStore.AsrHistoryRecord> recs = new AsrHistoryStore(ctx).listAll();
            List<String> allRaw = new ArrayList<>();
            for (AsrHistoryStore.AsrHistoryRecord r : recs) {
                allRaw.add(StringsKt.trim(r.getText()).toString());
            }
            List<String> all = new ArrayList<>();
            for (String s : allRaw) {
                if (s.length() > 0) all.add(s);
            }
            items = all;
        } catch (Throwable t) {
            // A failure reading history leaves only the pending text, if there is one, so the
            // block can still show.
            Log.w("LastResultNotifier", "Failed to read history for nav", t);
            items = CollectionsKt.emptyList();
        }
        String pending = sPendingText;
        if (pending != null) {
            boolean addPending = items.isEmpty() || !Intrinsics.areEqual(items.get(0), pending);
            if (addPending) items = CollectionsKt.plus(CollectionsKt.listOf(pending), items);
        }
        // Не более 30 элементов
        return CollectionsKt.take(items, 30);
    }

    /**
     * Creates the low-importance channel, silent and without vibration or badge, only when it does
     * not exist yet. An existing channel is left unchanged, so these settings take effect only
     * when the channel is first created.
     */
    private final void ensureChannel(Context ctx) {
        Object svc = ctx.getSystemService("notification");
        NotificationManager nm = svc instanceof NotificationManager ? (NotificationManager) svc : null;
        if (nm == null) return;
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                    ctx.getString(R.string.lastResultChannelName), NotificationManager.IMPORTANCE_LOW);
            ch.setDescription(ctx.getString(R.string.lastResultChannelDescription));
            ch.setSound(null, null);
            ch.enableVibration(false);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
    }

    private final boolean canPostNotifications(Context ctx) {
        // Below API 33 no runtime permission is needed. From 33 on, POST_NOTIFICATIONS must be
        // granted (0 is PERMISSION_GRANTED). Whether the user switched notifications off is not
        // checked here.
        if (Build.VERSION.SDK_INT < 33) return true;
        return ContextCompat.checkSelfPermission(ctx, "android.permission.POST_NOTIFICATIONS") == 0;
    }

    /**
     * index is the position to display. state may be null, which optionsFor turns into no sound
     * and the plain header. Returns without posting when the setting is off, the permission is
     * missing or there are no texts.
     */
    public final void show(Context ctx, int index, ResultState state) {
        Intrinsics.checkNotNullParameter(ctx, "context");
        // Respect user's preferences
        boolean enabled;
        try {
            enabled = new AsrSettings(ctx).isLastResultNotifEnabled();
        } catch (Throwable ignore) {
            // If the setting cannot be read, the block is treated as enabled.
            enabled = true;
        }
        if (!enabled) return;
        if (!canPostNotifications(ctx)) return;
        List<String> items = recentTexts(ctx);
        if (items.isEmpty()) return;
        // Clamps into the list: with 3 items, index 5 shows item 2 and index -1 shows item 0.
        int idx = RangesKt.coerceIn(index, 0, items.size() - 1);
        String text = items.get(idx);

        try {
            // A channel failure is only logged, and posting is still attempted.
            ensureChannel(ctx);
        } catch (Throwable t) {
            Log.w("LastResultNotifier", "Failed to ensure channel", t);
        }

        final String itemText = text;
        PendingIntent copyPi = buildBroadcast(ctx, 0, "com.braritec.asrkb.action.LAST_RESULT_COPY",
                e -> putTextForCopy(itemText, e));
        PendingIntent sharePi = buildBroadcast(ctx, 2, "com.braritec.asrkb.action.LAST_RESULT_SHARE",
                e -> putTextForShare(itemText, e));
        // Previous and next carry idx - 1 and idx + 1 in the "index" extra. At idx 0, previous
        // would carry -1, but its button is hidden then.
        PendingIntent prevPi = buildBroadcast(ctx, 10, "com.braritec.asrkb.action.LAST_RESULT_NAV",
                e -> putPrevIndex(idx, e));
        PendingIntent nextPi = buildBroadcast(ctx, 11, "com.braritec.asrkb.action.LAST_RESULT_NAV",
                e -> putNextIndex(idx, e));

        Intent openIntent = new Intent(ctx, AsrHistoryActivity.class);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent openPi = PendingIntent.getActivity(ctx, 1, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Оформление блока по исходу результата.
        NotifyOptions options = NotifyStateMapper.optionsFor(state);

        // With 3 items, idx 0 shows only next and idx 2 shows only previous. INVISIBLE rather than
        // GONE keeps the buttons' space, so the layout does not shift while paging.
        boolean canPrev = idx > 0;
        boolean canNext = idx < items.size() - 1;

        // Свёрнутый макет: текст, копирование и навигация
        RemoteViews collapsed = new RemoteViews(ctx.getPackageName(), R.layout.notification_last_result);
        collapsed.setTextViewText(R.id.lastResultText, text);
        collapsed.setOnClickPendingIntent(R.id.btnCopy, copyPi);
        collapsed.setOnClickPendingIntent(R.id.btnPrev, prevPi);
        collapsed.setOnClickPendingIntent(R.id.btnNext, nextPi);
        collapsed.setViewVisibility(R.id.btnPrev, canPrev ? View.VISIBLE : View.INVISIBLE);
        collapsed.setViewVisibility(R.id.btnNext, canNext ? View.VISIBLE : View.INVISIBLE);

        // Расширенный макет: текст, счётчик, копирование, отправка, история и навигация
        RemoteViews expanded = new RemoteViews(ctx.getPackageName(), R.layout.notification_last_result_expanded);
        expanded.setTextViewText(R.id.lastResultText, text);
        // The counter is one-based: idx 0 of 3 items reads "1/3".
        expanded.setTextViewText(R.id.lastResultCounter, (idx + 1) + "/" + items.size());
        expanded.setOnClickPendingIntent(R.id.btnCopy, copyPi);
        expanded.setOnClickPendingIntent(R.id.btnShare, sharePi);
        expanded.setOnClickPendingIntent(R.id.btnOpen, openPi);
        expanded.setOnClickPendingIntent(R.id.btnPrev, prevPi);
        expanded.setOnClickPendingIntent(R.id.btnNext, nextPi);

        expanded.setViewVisibility(R.id.btnPrev, canPrev ? View.VISIBLE : View.INVISIBLE);
        expanded.setViewVisibility(R.id.btnNext, canNext ? View.VISIBLE : View.INVISIBLE);

        // Title and icon follow headerReady. The flags given to setOnlyAlertOnce and setSilent are
        // the negation of sound, so they flip together with it.
        Notification n = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setContentTitle(ctx.getString(options.getHeaderReady() ? R.string.lastResultTitleReady : R.string.lastResultTitle))
                .setSmallIcon(options.getHeaderReady() ? R.drawable.ic_notification_ready : R.drawable.ic_notification)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(!options.getSound())
                .setSilent(!options.getSound())
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setCategory("msg")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(openPi)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(collapsed)
                .setCustomBigContentView(expanded)
                .build();

        // Analytics runs only after notify returns without throwing. A failure in either step is
        // logged here and does not reach the caller. A null state is logged as "listanie".
        try {
            Object svc = ctx.getSystemService("notification");
            NotificationManager nm = svc instanceof NotificationManager ? (NotificationManager) svc : null;
            if (nm != null) nm.notify(NOTIF_ID, n);

            Analytics a1 = Analytics.INSTANCE;
            a1.logEvent("asr", "last_result_notif_shown", MapsKt.mapOf(
                    TuplesKt.to("textLen", text.length()),
                    TuplesKt.to("pos", idx),
                    TuplesKt.to("count", items.size()),
                    TuplesKt.to("ishod", state != null ? state.name() : "listanie"),
                    TuplesKt.to("zvenit", options.getSound())
            ));
        } catch (Throwable t) {
            Log.e("LastResultNotifier", "Failed to post last-result notification", t);
        }
    }

    // Публикует финальный результат и показывает его первым
    public final void postLastResult(Context ctx, String text, ResultState state) {
        Intrinsics.checkNotNullParameter(ctx, "context");
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(state, "state");
        String t = StringsKt.trim(text).toString();
        if (t.length() == 0) return;
        // Must be set before show, because show reads it through recentTexts to put this text at
        // position 0. Blank input returns before this point and keeps the previous pending text.
        sPendingText = t;
        show(ctx, 0, state);
    }

    /**
     * These helpers fill the broadcasts' extras. Copy and share both carry the full text under
     * "fullText", and navigation carries the target position under "index".
     */
    private static final Unit putTextForCopy(String text, Intent it) { Intrinsics.checkNotNullParameter(it, "$this$broadcastPi"); it.putExtra("fullText", text); return Unit.INSTANCE; }
    private static final Unit putTextForShare(String text, Intent it) { Intrinsics.checkNotNullParameter(it, "$this$broadcastPi"); it.putExtra("fullText", text); return Unit.INSTANCE; }
    private static final Unit putPrevIndex(int idx, Intent it) { Intrinsics.checkNotNullParameter(it, "$this$broadcastPi"); it.putExtra("index", idx - 1); return Unit.INSTANCE; }
    private static final Unit putNextIndex(int idx, Intent it) { Intrinsics.checkNotNullParameter(it, "$this$broadcastPi"); it.putExtra("index", idx + 1); return Unit.INSTANCE; }
}
