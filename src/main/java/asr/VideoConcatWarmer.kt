/*
 * Sends a health GET to a video concatenation service at most once per cooldown window, using one
 * process-wide AtomicLong timestamp. The timestamp is claimed before the request, so failures also
 * start the cooldown. The outcome goes only to a warning log and an analytics event.
 */
package asr

import android.util.Log
import analytics.Analytics
import app.network.HttpClients
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Request
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * 動画連結サービス用のウォームアップ。/v2/health へ ping する。
 * fire-and-forget: 非同期・クールダウン付きで重複発火を抑止。失敗してもUIは止めない。
 */
object VideoConcatWarmer {
    /** ウォーム発火のクールダウン。 */
    private const val COOLDOWN_MS = 90_000L

    /**
     * Zero means never warmed, which skips the cooldown check on the first call.
     */
    private val lastWarmAt = AtomicLong(0)

    // 現在時刻の供給元。
    @Volatile private var clock: () -> Long = System::currentTimeMillis

    /**
     * fire-and-forget でウォームアップを発火する。クールダウン中なら何もしない。
     *
     * @param scope 発火処理を走らせるコルーチンスコープ（呼び出し側のライフサイクルに連動）
     * @param baseUrl ベース URL（空なら何もしない）
     */
    fun warm(scope: CoroutineScope, baseUrl: String) {
        val base = baseUrl.trim()
        if (base.isBlank()) return
        // The swappable clock is used only for the cooldown; the logged duration uses the system
        // clock.
        val now = clock()
        val last = lastWarmAt.get()
        // クールダウン内なら重複発火しない
        if (last != 0L && now - last < COOLDOWN_MS) return
        // Only the caller whose compare-and-set wins launches the ping; for example, a call 30 s
        // after the last warm has already returned above.
        if (!lastWarmAt.compareAndSet(last, now)) return
        scope.launch(Dispatchers.IO) {
            val t0 = System.currentTimeMillis()
            val code = try {
                // Trailing slashes are trimmed, so a base ending in '/' yields a single slash
                // before v2/health.
                val req = Request.Builder().url(base.trimEnd('/') + "/v2/health").get().build()
                val call = HttpClients.INSTANCE.client.newCall(req)
                // health ping なので呼び出し全体に短いタイムアウトを設定する。
                call.timeout().timeout(15, TimeUnit.SECONDS)
                // ステータスコードだけを読み、接続は .use で解放する。
                call.execute().use { it.code }
            } catch (t: Throwable) {
                // 失敗は警告ログのみ。
                Log.w("VideoConcatWarmer", "warm failed: ${t.message}")
                -1
            }
            // A failed call is logged with code -1 and ok=false, and any status outside 200 to 299
            // is also logged with ok=false.
            try {
                Analytics.logEvent(
                    "warm", "video_warm",
                    mapOf("ok" to (code in 200..299), "code" to code,
                        "ms" to (System.currentTimeMillis() - t0))
                )
            } catch (_: Throwable) {}
        }
    }
}
