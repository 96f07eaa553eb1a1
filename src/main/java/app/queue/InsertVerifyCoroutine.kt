/*
 * Checks an insertion about 200 ms after it was made by reading the text back through the
 * connection. It computes a verdict against the expected text or length. It logs the verdict
 * through Analytics and ClientSettings, along with whether the connection is still the service's
 * active one. A verdict judged bad starts uploads for the session's context.
 */
package app.queue

import android.view.inputmethod.InputConnection

import com.braritec.asrkb.ime.AsrKeyboardService
import com.braritec.asrkb.store.ClientSettings

import kotlinx.coroutines.delay

import analytics.Analytics

internal suspend fun insertVerify(
    session: AsrSessionManager,
    connection: InputConnection?,
    snapshotToken: Long,
    expectedText: String?,
    text: String,
    requestId: String?,
    insertedLen: Int,
    expectedLen: Int?,
) {
    delay(200)
    val back = AsrSessionManager.readBack(connection, text)
    val verdict = AsrSessionManager.verifyResult(expectedText, expectedLen, back)
    val connIsActive = connection === AsrKeyboardService.activeConnection()
    val detailedEnabled = AsrKeyboardService.isVerboseLogging()
    Analytics.logEvent(
        "insert",
        "ic_verify",
        mapOf(
            "id" to snapshotToken,
            "phase" to "delayed",
            "verified" to verdict,
            "readBackLen" to (back?.length ?: -1),
        ),
    )
    try {
        ClientSettings.logPhase(
            requestId ?: "null",
            "delayed",
            verdict,
            text.length,
            back?.length ?: -1,
            connIsActive,
            detailedEnabled,
            insertedLen,
        )
        if (VerdictChecker.isBadVerdict(verdict)) {
            ClientSettings.startUploads(session.contextOf())
        }
    } catch (t: Throwable) {
    }
}
