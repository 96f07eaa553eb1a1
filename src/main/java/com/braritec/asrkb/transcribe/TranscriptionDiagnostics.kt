/*
 * Keeps a persisted retry table for transcription records whose failures look like network or
 * service problems, and re-submits those records later. noteFailure and recordFailure store a
 * per-record round count in one SharedPreferences file and, for refusal failures, first and latest
 * failure times in a second one. onFailure then picks a backoff timer, a refusal cooldown, or a
 * wait for a validated network. processPending, serialized by @Synchronized, walks the stored ids
 * oldest first, drops stale entries, bumps the count and hands a rebuilt job to
 * TranscriptionService. A timeout on that attempt flows back into noteFailure, and the network
 * callback is removed once the table drains.
 */
package com.braritec.asrkb.transcribe

import analytics.Analytics
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import asr.Provider
import asr.SttErrors
import asr.TimeoutPolicy
import asr.history.edit.RecordEditor
import com.braritec.asrkb.store.AsrHistoryStore
import com.braritec.asrkb.store.AsrHistoryStore.AsrHistoryRecord
import com.braritec.asrkb.store.AsrHistoryStore.TranscriptionStatus
import com.braritec.asrkb.store.AudioCatalog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.talravan.NetworkStateProbe
import app.queue.TranscriptionJob
import com.braritec.asrkb.R
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

internal object TranscriptionDiagnostics {

  // 退避记录：recordId -> attempt 累计次数（持久化）
  private const val PREFS = "pending_net_retry"

  // 重试首次失败时间戳：recordId -> firstFailMs（持久化）；"$recordId|n" 存最近一次失败时间
  private const val PREFS_REFUSAL = "pending_net_retry_otkaz"

  // 拒绝类失败：自最近一次失败起至少等待的时长
  private const val REFUSAL_OPT_OUT_MS = 10L * 60L * 1000L

  // 拒绝类失败：自首次失败起超过该时长即放弃
  private const val REFUSAL_GIVE_UP_MS = 24L * 60L * 60L * 1000L

  // 达到该轮数后只在网络恢复或拒绝冷却到期时再试
  private const val MAX_RETRIES = 8
  /**
   * Set when the device is seen offline or a network is lost; onAvailable consumes it with
   * getAndSet, so only the first pass after an offline spell lifts the MAX_RETRIES cap.
   */
  private val offlineFlag = AtomicBoolean(false)
  /**
   * Ensures that at most one network callback is registered; it is reset whenever registration
   * fails or the callback is removed, so a later failure can register again.
   */
  private val networkArmed = AtomicBoolean(false)
  @Volatile private var networkCallback: ConnectivityManager.NetworkCallback? = null
  /**
   * isRetryable compares these localized strings with the whole failure message, not with a
   * substring.
   */
  private val errorResIds = intArrayOf(
    R.string.error_network_connection,
    R.string.error_network_timeout,
    R.string.error_network_dns,
    R.string.error_network_ssl,
  )

  /**
   * SupervisorJob keeps one failed delayed block or network pass from cancelling the other
   * coroutines in this scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  /**
   * Clock for refusal tracking and timer targets; processPending still stamps lastAttemptAt with
   * System.currentTimeMillis.
   */
  @Volatile private var nowMillis: () -> Long = { System.currentTimeMillis() }

  // 延迟执行 block，返回取消函数
  @Volatile private var scheduler: (Long, () -> Unit) -> () -> Unit = { delayMs, block -> launchDelayed(delayMs, block) }

  /** 按已失败轮数取的重试延迟，超出表长取最后一档 */
  @Volatile private var backoffMs: LongArray = longArrayOf(0L, 30_000L, 60_000L, 120_000L)

  /** 单次重试尝试的超时基数，按排队深度成倍放大 */
  @Volatile private var attemptTimeoutMs: Long = 300_000L

  /**
   * Cancels the one pending timed pass; read and written together with scheduledAtMs only under
   * synchronized(this).
   */
  private var cancelDelayed: (() -> Unit)? = null
  /**
   * Absolute due time of the pending timed pass; 0 means no timer is pending.
   */
  private var scheduledAtMs = 0L

  private val attemptSupervisor = AttemptSupervisor(AttemptSupervisor.defaultExecutor())

  /**
   * 正在排队/执行中的重试 job 句柄；key=历史记录 id（与 [enqueueRetry] 一一对应）。
   */
  private val jobsByRecord = ConcurrentHashMap<String, RetryJobHolder>()

  /**
   * Answers true when no validated network is present, when the message matches a network pattern,
   * or when it equals one of the error strings; e.g. "HTTP_503" lowercases to contain "http_5".
   */
  fun isRetryable(
    context: Context,
    message: String,
  ): Boolean {
    // A probe that throws counts as online, so the decision then rests on the message alone.
    val online = runCatching { NetworkStateProbe.hasValidatedNetwork(context) }.getOrDefault(true)
    if (!online) {
      return true
    }
    if (isNetworkMessage(message)) {
      return true
    }
    return errorResIds.any { resId ->
      runCatching { context.getString(resId) }.getOrNull() == message
    }
  }

  /**
   * Non-retryable failures leave no entry in either table and schedule nothing.
   */
  fun noteFailure(
    context: Context,
    recordId: String,
    errorMessage: String,
  ) {
    if (!isRetryable(context, errorMessage)) {
      return
    }
    recordFailure(context, recordId, errorMessage)
  }

  /**
   * 解除 [job] 的重试登记并取消其尝试监视；[job] 不是当前登记的那个时返回 false，未登记时返回 true。
   */
  fun releaseJob(job: TranscriptionJob): Boolean {
    // With no holder there is nothing to undo, and the job is reported as released.
    val holder = jobsByRecord[job.id] ?: return true
    // Identity check through the weak reference: if a newer job now owns this id, or the job was
    // collected, false is returned and the newer registration stays.
    if (holder.getJobRef().get() !== job) {
      return false
    }
    // The two-argument remove only deletes the entry while it still maps to this holder, so a
    // concurrent replacement survives.
    jobsByRecord.remove(job.id, holder)
    PendingTaskRegistry.getInstance().unregister(holder.getCancelHandle())
    return holder.getAttemptAction().cancel()
  }

  /** 下次重试延迟：按 [attempt]（该条已累计失败轮数）查退避表，超出表长取最后一档 */
  fun retryDelayMs(attempt: Int): Long = backoffMs.let { it[attempt.coerceIn(0, it.size - 1)] }

  /** 重试尝试的超时：随排队深度线性增长 */
  fun attemptTimeoutFor(queueDepth: Int): Long = attemptTimeoutMs * (queueDepth.coerceAtLeast(0) + 1)

  /**
   * 将 [ids] 按记录时间升序排列。
   */
  fun sortIds(
    ids: List<String>,
    byId: Map<String, AsrHistoryRecord>,
  ): List<String> = ids.sortedBy { byId[it]?.timestamp ?: 0L }

  /**
   * Starts a timed attempt for the job, registers it in PendingTaskRegistry and records the holder
   * under the job id, replacing any earlier holder. With queueDepth 2, attemptTimeoutFor gives
   * 300000 × 3 = 900000 ms.
   */
  fun enqueueRetry(
    ctx: Context,
    store: AsrHistoryStore,
    job: TranscriptionJob,
    timeoutMs: Long,
  ): AttemptSupervisor.AttemptAction {
    val listener = TimeoutListener(store, ctx, timeoutMs)
    // The listener marks the record failed on timeout; the lambda builds a status text from the
    // network state at the time it is called.
    val attempt = attemptSupervisor.begin(job.id, listener, timeoutMs) { ctx.networkStatusText() }
    val holder = RetryJobHolder(job, attempt)
    // 登记到进程级待办注册表，按 recordId 撤销时一并取消本次尝试
    val reg =
      PendingTaskRegistry.getInstance().register(
        job.id,
        "avto_doretray",
      ) {
        attempt.cancel()
      }
    // releaseJob later unregisters with this handle, so it must be set before the holder is
    // published.
    holder.setCancelHandle(reg)
    jobsByRecord[job.id] = holder
    return attempt
  }

  /**
   * 记录已终结：移出持久化重试表并清除拒绝追踪。
   */
  fun cancelRecord(
    context: Context,
    recordId: String,
  ) {
    // Failures to edit are swallowed; the refusal track is cleared either way.
    runCatching { context.pendingNetPrefs().edit().remove(recordId).apply() }
    clearRefusalTrack(context, recordId)
  }

  /**
   * 服务重启后：有拒绝追踪记录时，立即强制处理一轮持久化重试队列。
   */
  fun resumePending(context: Context) {
    // Runs only when some refusal track exists; the forced pass then handles only records whose
    // track is still under 24 h and skips their cooldown.
    try {
      val ctx = context.applicationContext
      if (ctx.pendingNetRefusalPrefs().all.isNotEmpty()) {
        track(ctx, "retry_servis_ozhil", emptyMap())
        scheduler(0L) {
          processPending(
            context = ctx,
            ignoreMaxAttempts = false,
            force = true,
          )
        }
      }
    } catch (_: Throwable) {
    }
  }

  /**
   * 记下一次失败：写入持久化重试表，拒绝类失败同时记入拒绝追踪，再安排下一次重试。
   */
  fun recordFailure(
    context: Context,
    recordId: String,
    errorMessage: String,
  ) {
    // Blank ids are ignored, so no empty key is ever written.
    if (recordId.isBlank()) return
    val appContext = context.applicationContext
    val attempts: Int
    try {
      val prefs = appContext.pendingNetPrefs()
      // -1 marks an absent entry. A first failure writes 0, and attempts is the stored count; only
      // processPending increments it. First failure: 0 → backoffMs[0] = 0, immediate pass writes
      // 1; next failure: 1 → 30000 ms.
      val current = prefs.getInt(recordId, -1)
      if (current < 0) {
        prefs.edit().putInt(recordId, 0).apply()
      }
      attempts = current.coerceAtLeast(0)
    } catch (t: Throwable) {
      Log.w("PendingRetrySched", "noteFailure persist failed", t)
      return
    }

    // The first-failure time is written only once per record, while the "|n" key is overwritten on
    // every refusal.
    val refusal = isRefusalMessage(appContext, errorMessage)
    if (refusal) {
      runCatching {
        val prefs = appContext.pendingNetRefusalPrefs()
        val now = nowMillis()
        val editor = prefs.edit()
        if (prefs.getLong(recordId, -1L) < 0L) {
          editor.putLong(recordId, now)
        }
        editor.putLong("$recordId|n", now).apply()
      }
    } else {
      // A non-refusal failure ends the refusal cooldown for this record, so later rounds use the
      // plain backoff path.
      clearRefusalTrack(appContext, recordId)
    }

    track(
      appContext,
      "retry_scheduled",
      mapOf(
        "recordId" to recordId,
        "error" to errorMessage.take(120),
        "sdelano" to attempts,
      ),
    )

    // The record id is passed only for refusals, which enables the cooldown branch in onFailure.
    onFailure(appContext, attempts, if (refusal) recordId else null)
  }

  /** 是否为服务不可用类失败（此类失败记入拒绝追踪） */
  fun isRefusalMessage(
    context: Context,
    message: String,
  ): Boolean {
    // A substring check for the raw code, but an exact match for the localized message.
    if (message.contains("stt_unavailable")) return true
    return runCatching {
      context.getString(SttErrors.INSTANCE.messageId) == message
    }.getOrDefault(false)
  }

  /** 按异常消息模式匹配网络/超时类错误（与厂商无关） */
  fun isNetworkMessage(message: String): Boolean {
    // Locale.ROOT keeps the lowercasing independent of the device language.
    // "SocketTimeoutException" matches "timeout", and "HTTP_429" matches "http_429".
    val lower = message.lowercase(Locale.ROOT)
    return lower.contains("net_") ||
      lower.contains("timeout") ||
      lower.contains("unknownhost") ||
      lower.contains("http_5") ||
      lower.contains("http_429")
  }

  /** 启动时在后台检查持久化重试表，有记录即纳入常规补发流程。 */
  fun scheduleStartup(context: Context) {
    // attempts = 0 gives a zero backoff, so an online start runs a pass at once; an offline start
    // sets offlineFlag and arms the callback.
    val appContext = context.applicationContext
    scope.launch {
      try {
        val all = appContext.pendingNetPrefs().all
        if (all.isNotEmpty()) {
          onFailure(appContext, 0, null)
        }
      } catch (_: Throwable) {
      }
    }
  }

  /** 决议重试后的"下一步"：在线时按退避安排，离线时等待网络恢复 */
  private fun onFailure(
    context: Context,
    attempts: Int,
    refusalRecordId: String?,
  ) {
    // Before MAX_RETRIES rounds, the backoff table decides. From round 8 on, refusal records
    // follow the cooldown, and other records wait for the network callback.
    if (NetworkStateProbe.hasValidatedNetwork(context)) {
      val delay = retryDelayMs(attempts)
      // Example: attempts 8 and last refusal 4 min ago gives refusalLeft = 6 min. Once 24 h have
      // passed since the first failure, this yields null and the wait-for-network branch applies.
      val refusalLeft =
        if (refusalRecordId != null && attempts >= MAX_RETRIES) {
          refusalRemainingDelay(
            context = context,
            recordId = refusalRecordId,
            now = nowMillis(),
            force = false,
          )
        } else {
          null
        }
      when {
        refusalLeft != null -> {
          track(
            context,
            "retry_otkaz_redko",
            mapOf("sdelano" to attempts, "ms" to refusalLeft),
          )
          scheduleDelay(context, refusalLeft)
        }
        // No timer is set here; only a network callback pass with the cap lifted, or a timer from
        // another record, processes this record.
        attempts >= MAX_RETRIES -> {
          track(context, "retry_zhdyot_seti", mapOf("sdelano" to attempts))
        }
        delay <= 0L -> {
          // A zero delay goes straight to the scheduler and bypasses scheduleDelay, so
          // scheduledAtMs is left alone.
          scheduler(0L) { runNow(context) }
        }
        else -> {
          scheduleDelay(context, delay)
        }
      }
    } else {
      // The next onAvailable pass reads this flag and resets the counts of capped records.
      offlineFlag.set(true)
    }
    // The callback is armed on every path, online or offline.
    registerNetwork(context)
  }

  /** 立即执行 */
  private fun runNow(context: Context) {
    processPending(
      context = context,
      ignoreMaxAttempts = false,
      force = false,
    )
  }

  private fun registerNetwork(context: Context) {
    // compareAndSet lets exactly one caller proceed to registration.
    if (!networkArmed.compareAndSet(false, true)) return
    val cm = runCatching { context.getSystemService(ConnectivityManager::class.java) }.getOrNull()
    if (cm == null) {
      networkArmed.set(false)
      return
    }
    val request =
      NetworkRequest
        .Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        .build()
    val callback =
      object : ConnectivityManager.NetworkCallback() {
        // Waits 2 s before the pass. The platform may also call this right after registration when
        // a matching network already exists.
        override fun onAvailable(network: Network) {
          scope.launch {
            delay(2000L)
            processPending(
              context = context,
              ignoreMaxAttempts = offlineFlag.getAndSet(false),
              force = false,
            )
          }
        }

        override fun onLost(network: Network) {
          // Marks the next onAvailable pass as a reconnection, so that pass lifts the cap.
          offlineFlag.set(true)
        }
      }
    // networkCallback is stored only when registration succeeded; on failure the armed flag drops
    // so a later attempt can retry.
    runCatching {
      cm.registerNetworkCallback(request, callback)
      networkCallback = callback
      track(context, "retry_armed", emptyMap())
    }.onFailure { t ->
      Log.w("PendingRetrySched", "registerNetworkCallback failed", t)
      networkArmed.set(false)
    }
  }

  /**
   * The callback field is cleared before unregistering, and the armed flag drops even if
   * unregistering throws.
   */
  private fun unregisterNetwork(context: Context) {
    val callback = networkCallback
    if (callback == null) {
      networkArmed.set(false)
      return
    }
    networkCallback = null
    runCatching {
      context.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(callback)
    }
    networkArmed.set(false)
  }

  /**
   * 处理持久化重试队列：
   * - 对 jobsByRecord 中已在处理中的任务跳过
   * - 清理已成功/最终失败的残留
   * - 超过最大轮次后在网络恢复时重置
   */
  @Synchronized
  private fun processPending(
    context: Context,
    ignoreMaxAttempts: Boolean,
    force: Boolean,
  ) {
    // Ids that cannot be read count as an empty table, which disarms the callback.
    val prefs = context.pendingNetPrefs()
    val ids =
      try {
        prefs.all.keys.toList()
      } catch (_: Throwable) {
        emptyList()
      }
    if (ids.isEmpty()) {
      unregisterNetwork(context)
      return
    }
    // The callback stays armed while offline; the next onAvailable repeats the pass.
    if (!NetworkStateProbe.hasValidatedNetwork(context)) return
    val store = AsrHistoryStore(context)
    // A history that cannot be read ends this pass: records that only failed to load must not
    // look missing and lose their persisted entries.
    val records =
      try {
        store.listAll().associateBy { it.id }
      } catch (_: Throwable) {
        return
      }

    val now = nowMillis()
    // Smallest remaining cooldown among capped refusal records; a single timer is set for it after
    // the loop.
    var earliestDelay = Long.MAX_VALUE
    // A forced pass touches only ids whose refusal track is under 24 h; other passes touch every
    // id.
    sortIds(ids, records).forEach { id ->
      if (!force || refusalRemainingDelay(context, id, now, true) != null) {
        var failCount = prefs.getInt(id, 0)
        val r = records[id]
        // A record already running under a registered retry job is left for that job to finish.
        if (r != null && r.status == TranscriptionStatus.PROCESSING && jobsByRecord.containsKey(id)) {
          return@forEach
        }
        // Records that are missing, or no longer FAILED, lose both their count and their refusal
        // track.
        if (r == null || r.status != TranscriptionStatus.FAILED) {
          prefs.edit().remove(id).apply()
          clearRefusalTrack(context, id)
          return@forEach
        }
        // With the cap lifted, the count restarts so the retry is stored as round 1. Otherwise a
        // capped record proceeds only when its cooldown has run out or the pass is forced; one
        // without a refusal track is skipped.
        if (failCount >= MAX_RETRIES) {
          if (ignoreMaxAttempts) {
            track(context, "retry_sbros_po_seti", mapOf("recordId" to id))
            failCount = 0
          } else {
            val left = refusalRemainingDelay(context, id, now, force) ?: return@forEach
            if (left > 0) {
              earliestDelay = minOf(earliestDelay, left)
              return@forEach
            }
          }
        }

        // Records without readable audio cannot be retried and are dropped for good.
        val pcm = AudioCatalog.readAudio(r.audioFilePath)
        if (pcm == null || pcm.isEmpty()) {
          prefs.edit().remove(id).apply()
          clearRefusalTrack(context, id)
          track(context, "retry_dropped", mapOf("recordId" to id, "why" to "no_audio"))
          return@forEach
        }
        // Revokes earlier registrations under this id; the count is only logged.
        val revoked = PendingTaskRegistry.getInstance().cancelRecord(id)
        if (revoked > 0) {
          track(context, "retry_sbros", mapOf("recordId" to id, "pogasheno" to revoked))
        }
        // The count is raised before the job is enqueued, so a failure of this attempt backs off
        // from the new value.
        prefs.edit().putInt(id, failCount + 1).apply()
        val createdAtMs = System.currentTimeMillis()
        val job =
          TranscriptionJob(
            id,
            r.audioFilePath,
            pcm,
            Provider.Gemini,
            r.audioMs,
            r.timestamp,
            null,
            pcm.size.toLong(),
            r.modelName,
            AsrHistoryStore.AiPostStatus.NONE,
          )

        // Registration comes before the enqueue call, so a rejected job can be undone with
        // releaseJob.
        enqueueRetry(
          ctx = context,
          store = store,
          job = job,
          timeoutMs = attemptTimeoutFor(TranscriptionService.queueDepth()),
        )
        // An exception from enqueue is treated as a rejection.
        val accepted =
          try {
            TranscriptionService.enqueue(context, job)
          } catch (t: Throwable) {
            Log.w("PendingRetrySched", "enqueue threw for $id", t)
            false
          }
        // 未被接收且本次登记已撤销：把记录标回失败
        if (!accepted && releaseJob(job)) {
          try {
            store.updateRecord(id) { old ->
              old.copy(status = TranscriptionStatus.FAILED, lastAttemptAt = createdAtMs)
            }
          } catch (_: Throwable) {
          }
        }
        track(
          context,
          "retry_enqueued",
          mapOf("recordId" to id, "attempt" to failCount + 1, "accepted" to accepted),
        )
      }
    }

    if (earliestDelay != Long.MAX_VALUE) {
      scheduleDelay(context, earliestDelay)
    }
    // A table that cannot be read counts as not drained, so the callback stays armed.
    val drained =
      try {
        prefs.all.isEmpty()
      } catch (_: Throwable) {
        false
      }
    if (drained) unregisterNetwork(context)
  }

  /** 合并延迟：只保留最早的一次定时处理。 */
  private fun scheduleDelay(
    context: Context,
    ms: Long,
  ) {
    // Keeps only the earliest timer. With one due in 60 s, a 30 s request replaces it, while a 120
    // s request is ignored.
    synchronized(this) {
      val target = nowMillis() + ms
      if (scheduledAtMs <= 0 || scheduledAtMs > target) {
        cancelDelayed?.invoke()
        scheduledAtMs = target
        // The target passed in lets runScheduled tell its own timer from a newer one.
        cancelDelayed = scheduler(ms) { runScheduled(context, target) }
        track(context, "retry_otlozhen", mapOf("ms" to ms))
      }
    }
  }

  /** 定时到点：清除定时标记后处理一轮。 */
  private fun runScheduled(
    context: Context,
    target: Long,
  ) {
    synchronized(this) {
      // A newer timer has a different target, so its marker is left in place.
      if (scheduledAtMs == target) {
        scheduledAtMs = 0L
      }
    }
    processPending(
      context = context,
      ignoreMaxAttempts = false,
      force = false,
    )
  }

  /**
   * 拒绝追踪：无记录或自首次失败超过 24h（此时放弃并清除）返回 null；
   * [force] 时返回 0，否则返回距下次可重试的剩余毫秒（≥0）。
   */
  private fun refusalRemainingDelay(
    context: Context,
    recordId: String,
    now: Long,
    force: Boolean,
  ): Long? {
    // Example: first failure at T, last at T+5 min, now T+8 min, not forced: (T+5+10) − (T+8) = 7
    // min. At T+24 h or later, the track is cleared and null is returned.
    val prefs =
      try {
        context.pendingNetRefusalPrefs()
      } catch (_: Throwable) {
        return null
      }
    val failMs = prefs.getLong(recordId, -1L)
    if (failMs < 0L) {
      return null
    }
    if (now - failMs >= REFUSAL_GIVE_UP_MS) {
      clearRefusalTrack(context, recordId)
      track(context, "retry_otkaz_potolok", mapOf("recordId" to recordId))
      return null
    }
    if (force) {
      return 0L
    }
    // Without a "|n" entry, the cooldown counts from the first failure.
    val lastForcedMs = prefs.getLong("$recordId|n", failMs)
    val optOutMs = lastForcedMs + REFUSAL_OPT_OUT_MS
    return (optOutMs - now).coerceAtLeast(0L)
  }

  private fun clearRefusalTrack(
    context: Context,
    recordId: String,
  ) {
    runCatching {
      context
        .pendingNetRefusalPrefs()
        .edit()
        .remove(recordId)
        .remove("$recordId|n")
        .apply()
    }
  }

  /**
   * Analytics errors are swallowed, so logging never interrupts scheduling.
   */
  private fun track(
    context: Context,
    event: String,
    data: Map<String, Any?>,
  ) {
    try {
      Analytics.logEvent(context, "net_retry", event, data)
    } catch (_: Throwable) {
    }
  }

  /**
   * Both tables go through applicationContext, so any Context passed in reaches the same files.
   */
  private fun Context.pendingNetPrefs(): SharedPreferences =
    applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  private fun Context.pendingNetRefusalPrefs(): SharedPreferences =
    applicationContext.getSharedPreferences(PREFS_REFUSAL, Context.MODE_PRIVATE)

  /**
   * A probe that throws is treated as connected when the reason text is chosen.
   */
  private fun Context.networkStatusText(): String {
    val isConnected = runCatching { NetworkStateProbe.hasValidatedNetwork(this) }.getOrDefault(true)
    return getString(TimeoutPolicy.reasonTextRes(TimeoutPolicy.reasonOf(isConnected, false)))
  }

  /**
   * The returned function cancels the coroutine; since delay is cancellable, cancelling before it
   * expires skips the block.
   */
  private fun launchDelayed(
    delayMs: Long,
    block: () -> Unit,
  ): () -> Unit {
    val job = scope.launch {
      delay(delayMs)
      block()
    }
    return { job.cancel() }
  }

  /** 重试尝试超时：把记录标回失败，再按失败流程安排下一次 */
  private class TimeoutListener(
    private val store: AsrHistoryStore,
    private val context: Context,
    private val timeoutMs: Long,
  ) : AttemptSupervisor.Listener {
    /**
     * The history update is best-effort; noteFailure then re-checks retryability and schedules the
     * next round.
     */
    override fun onTimeout(
      recordId: String,
      message: String,
    ) {
      runCatching {
        store.updateRecord(recordId) { old -> RecordEditor.markFailed(old, message, true, old.timestamp) }
      }
      noteFailure(context, recordId, message)
    }
  }

  /**
   * Holds the job only weakly, so this map entry does not keep the job reachable; releaseJob
   * compares identity through the reference.
   */
  private class RetryJobHolder(
    jobRef: TranscriptionJob,
    private val attemptAction: AttemptSupervisor.AttemptAction,
  ) {
    private val jobWeak = WeakReference(jobRef)

    /**
     * Written by enqueueRetry after construction and read by releaseJob, possibly on another
     * thread.
     */
    @Volatile
    private var cancelHandle: PendingTaskRegistry.RegistrationKey? = null

    fun getJobRef(): WeakReference<TranscriptionJob> = jobWeak

    fun getAttemptAction(): AttemptSupervisor.AttemptAction = attemptAction

    fun getCancelHandle(): PendingTaskRegistry.RegistrationKey? = cancelHandle

    fun setCancelHandle(value: PendingTaskRegistry.RegistrationKey?) {
      cancelHandle = value
    }
  }
}
