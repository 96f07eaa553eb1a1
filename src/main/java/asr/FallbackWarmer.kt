/*
 * Runs background HTTP requests that fetch the mode catalog and ping a health endpoint. Each
 * request has its own cooldown, kept as a timestamp in an AtomicLong that all callers share.
 * warmHealth tries warmModes first and then pings health. Both record the attempt time before
 * launching on the IO dispatcher, so a failed request still counts against the cooldown. Results
 * go out only through analytics events, warning logs and the optional onChanged callback, and
 * every exception is swallowed.
 */
package asr

import android.content.Context
import android.util.Log
import analytics.Analytics
import app.modes.ModeCatalog
import app.network.HttpClients
import com.braritec.asrkb.store.AsrSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Request
import java.util.concurrent.atomic.AtomicLong

/**
 * fallback endpoint のウォームアップ＋モードカタログの取得。
 */
object FallbackWarmer {
    /**
     * Epoch millis of the last launched health ping; zero means none yet, so the first call passes
     * the 90-second check.
     */
    private val healthLastMs = AtomicLong(0)
    /**
     * Epoch millis of the last launched catalog fetch; zero means none yet.
     */
    private val warmLastMs = AtomicLong(0)

    // モード一覧を取得し、カタログ本文が変わっていれば onChanged を呼ぶ。
    fun warmModes(context: Context, scope: CoroutineScope, prefs: AsrSettings, onChanged: (() -> Unit)? = null) {
        // A settings read that throws counts as no cache, which selects the 60-second cooldown.
        val cached = try { prefs.modesRaw } catch (_: Throwable) { "" }
        val langNow = ModeCatalog.INSTANCE.currentLanguage(context)
        val langMatch = try { prefs.modesLang == langNow } catch (_: Throwable) { false }
        // キャッシュがあり同一言語なら 6 時間に 1 回。空 / 言語不一致なら 60 秒クールダウン。
        val cooldownMs = if (cached.isNotBlank() && langMatch) 6 * 3600_000L else 60_000L
        val url = try {
            val base = prefs.modesBaseUrl().trim()
            if (base.isBlank()) "" else ModeCatalog.INSTANCE.buildModesUrl(base, langNow)
        } catch (_: Throwable) { "" }
        // Returning here, before the timestamp is set, leaves the cooldown untouched when no base
        // URL is configured.
        if (url.isBlank()) return
        val now0 = System.currentTimeMillis()
        val lastAt = warmLastMs.get()
        // Example: with a cached catalog in the same language and a fetch 2 hours ago, 2 h is
        // under 6 h, so nothing is sent; after a language switch the cooldown drops to 60 s and
        // the fetch goes out.
        if (lastAt != 0L && now0 - lastAt < cooldownMs) return
        // Only the caller whose compare-and-set succeeds launches the request; concurrent callers
        // that read the same lastAt return here.
        if (!warmLastMs.compareAndSet(lastAt, now0)) return
        scope.launch(Dispatchers.IO) {
            val t0 = System.currentTimeMillis()
            val bodyText: String? = try {
                val request = Request.Builder().url(url).get().build()
                // Only successful responses count, and at most 64 KiB of the body is read.
                HttpClients.INSTANCE.client.newCall(request).execute().use { resp ->
                    if (resp.isSuccessful) resp.peekBody(64 * 1024).string() else null
                }
            } catch (t: Throwable) {
                Log.w("FallbackWarmer", "modes failed: ${t.message}")
                null
            }
            // 取得できた本文だけを解析する。言語はウォーム開始時のものを使う。
            val parsed = if (bodyText != null) {
                // A parse or store exception yields null, which is logged as ok=false with n=0 and
                // suppresses onChanged.
                runCatching { ModeCatalog.INSTANCE.storeModes(prefs, bodyText, langNow) }.getOrNull()
            } else null
            // カタログ本文がキャッシュ済みの本文から変わったか。
            val changed = parsed != null && bodyText?.trim() != cached.trim()
            try {
                Analytics.logEvent(context, "warm", "modes_catalog", mapOf(
                    "ok" to (parsed != null),
                    "n" to (parsed?.size ?: 0),
                    "changed" to changed,
                    "ms" to (System.currentTimeMillis() - t0)
                ))
            } catch (_: Throwable) {}
            if (changed) {
                // Callback exceptions are swallowed so they cannot escape the IO coroutine.
                try { onChanged?.invoke() } catch (_: Throwable) {}
            }
        }
    }

    /**
     * Triggers the catalog warm without a change callback, then pings the health endpoint at most
     * once per 90 seconds.
     */
    fun warmHealth(context: Context, scope: CoroutineScope, prefs: AsrSettings) {
        // モード一覧の事前同期（クールダウン制）
        runCatching { warmModes(context, scope, prefs) }
        val url = try { prefs.healthBaseUrl() } catch (_: Throwable) { "" }
        if (url.isBlank()) return
        val now = System.currentTimeMillis()
        val last = healthLastMs.get()
        if (now - last < 90_000) return
        if (!healthLastMs.compareAndSet(last, now)) return
        scope.launch(Dispatchers.IO) {
            val t0 = System.currentTimeMillis()
            val ok = try {
                // Trailing slashes are trimmed so a base ending in '/' does not produce a double
                // slash before health.
                val req = Request.Builder().url(url.trimEnd('/') + "/health").get().build()
                // Only the status matters; use closes the response without reading the body.
                HttpClients.INSTANCE.client.newCall(req).execute().use { it.isSuccessful }
            } catch (t: Throwable) { Log.w("FallbackWarmer", "warm failed: ${t.message}"); false }
            try {
                Analytics.logEvent(context, "warm", "fallback_warm", mapOf(
                    "ok" to ok, "ms" to (System.currentTimeMillis() - t0)
                ))
            } catch (_: Throwable) {}
        }
    }
}
