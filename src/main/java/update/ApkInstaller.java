/*
 * Installs an APK by streaming the file into a PackageInstaller session and committing it. The
 * result of the install arrives later as a broadcast to this app's own package. installViaSession
 * creates the session, copies the file, builds a PendingIntent keyed by the session id and
 * commits. Any failure along the way is logged, reported to Analytics and turned into a false
 * return. installStatusName turns an integer install status into a readable label.
 */
package update;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import kotlin.collections.MapsKt;

import kotlin.TuplesKt;

import analytics.Analytics;

/**
 * Установка APK через сессию {@code PackageInstaller}. Итог установки приходит отдельным
 * broadcast'ом, а не сразу после {@code commit()}.
 */
public final class ApkInstaller {

    private static final String TAG = "ApkInstaller";
    public static final ApkInstaller INSTANCE = new ApkInstaller();

    private ApkInstaller() {}

    /**
     * Записывает APK в PackageInstaller-сессию и коммитит её, отправляя маркеры
     * ({@code update}-канал: {@code install_session_open}, {@code install_committed},
     * {@code install_session_exception}).
     *
     * @return true, если сессия закоммичена; false при любом исключении
     */
    public boolean installViaSession(final Context context, final File apkFile) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(apkFile, "apkFile");
        boolean installed = false;
        try {
            final PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
            Intrinsics.checkNotNullExpressionValue(packageInstaller, "getPackageInstaller(...)");
            final PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            try {
                // Setting the expected package name is best effort; if it throws, the session is
                // still created without it.
                params.setAppPackageName(context.getPackageName());
            } catch (Throwable ignored) {
            }
            final int sessionId = packageInstaller.createSession(params);
            Analytics.INSTANCE.logEvent(
                "update",
                "install_session_open",
                MapsKt.mapOf(
                    TuplesKt.to("sessionId", Integer.valueOf(sessionId)),
                    TuplesKt.to("apkBytes", Long.valueOf(apkFile.length()))
                )
            );
            // try-with-resources closes the session after both commit and failure, and the catch
            // below abandons it on any failure.
            try (PackageInstaller.Session session = packageInstaller.openSession(sessionId)) {
                try (FileInputStream in = new FileInputStream(apkFile)) {
                    // The declared size is the file length, so the installer is told how many
                    // bytes to expect under the entry name base.apk.
                    try (OutputStream out = session.openWrite("base.apk", 0, apkFile.length())) {
                        // Copies with a 64 KiB buffer; fsync then forces the written bytes to
                        // storage before the stream closes and the session is committed.
                        kotlin.io.ByteStreamsKt.copyTo(in, out, 65536);
                        session.fsync(out);
                    }
                }

                // The intent is limited to this app's package, so only this app receives the
                // result broadcast.
                final Intent intent = new Intent("com.braritec.asrkb.action.INSTALL_RESULT")
                    .setPackage(context.getPackageName());
                Intrinsics.checkNotNullExpressionValue(intent, "setPackage(...)");
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                // On Android 12 (S) and later a PendingIntent must declare its mutability; it is
                // made mutable so the installer can add the result extras when it fires.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flags |= PendingIntent.FLAG_MUTABLE;
                }
                // Using the session id as the request code gives each session its own
                // PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite the one for another
                // pending session.
                final PendingIntent pending = PendingIntent.getBroadcast(context, sessionId, intent, flags);
                final IntentSender sender = pending.getIntentSender();
                Intrinsics.checkNotNullExpressionValue(sender, "getIntentSender(...)");
                session.commit(sender);
                Analytics.INSTANCE.logEvent(
                    "update",
                    "install_committed",
                    MapsKt.mapOf(TuplesKt.to("sessionId", Integer.valueOf(sessionId)))
                );
            } catch (Throwable e) {
                // A failed write or commit abandons the session, so neither it nor its partly
                // written APK stays behind in the installer.
                packageInstaller.abandonSession(sessionId);
                // Rethrowing hands the failure to the outer handler, which logs it and returns
                // false.
                throw e;
            }
            // True only means the commit was handed over; whether the install itself succeeds
            // arrives later through the broadcast.
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "installViaSession failed", e);
            // The file size is read again for the error report; if even that throws, -1 is sent
            // instead.
            long apkBytes;
            try {
                apkBytes = apkFile.length();
            } catch (Throwable ignored) {
                apkBytes = -1L;
            }
            Analytics.INSTANCE.logError(
                "update",
                "install_session_exception",
                e,
                MapsKt.mapOf(TuplesKt.to("apkBytes", Long.valueOf(apkBytes)))
            );
            // installed still holds false from its declaration, so this path always returns false.
            return installed;
        }
    }

    /**
     * Values -1 to 7 match the PackageInstaller status codes; any other value keeps its number,
     * e.g. 9 becomes "unknown_9".
     */
    public String installStatusName(final int status) {
        switch (status) {
            case -1:
                return "pending_user_action";
            case 0:
                return "success";
            case 1:
                return "failure";
            case 2:
                return "blocked";
            case 3:
                return "aborted";
            case 4:
                return "invalid";
            case 5:
                return "conflict";
            case 6:
                return "storage";
            case 7:
                return "incompatible";
            default:
                return "unknown_" + status;
        }
    }
}
