/*
 * Decides whether an upload attempt is worth retrying and runs attempt loops for single items or a
 * whole set. filterWithRetry calls retryWithDecision once per item; the decide callback can use
 * decideRetry to turn an HTTP status into a RetryDecision. segmentFile builds the file path for a
 * numbered segment.
 */
package com.braritec.asrkb.ui.screenrecord

import java.io.File

/**
 * 录屏视频分段上传的重试策略：按状态码判定是否值得重试，并按次数逐项重试。
 */
object RetryPolicy {

  /**
   * 对单个项最多尝试 [maxAttempts] 次。
   * [onAction] 返回 DOLETEL 表示成功（返回 true）；返回 BROSIT 表示放弃（返回 false）；
   * 返回 POVTORIT 表示需要重试，此时若还有剩余次数，先调用 [onRetry] 再进行下一次尝试。
   * 次数用尽仍未成功时返回 false。
   */
  suspend fun retryWithDecision(
    maxAttempts: Int = 3,
    onRetry: suspend (attempt: Int) -> Unit,
    onAction: suspend (attempt: Int) -> RetryDecision,
  ): Boolean {
    // If maxAttempts is zero or negative, the range is empty, onAction never runs and the result
    // is false.
    for (attempt in 1..maxAttempts) {
      val decision = onAction(attempt)
      when (decision) {
        RetryDecision.DOLETEL -> return true
        RetryDecision.BROSIT -> return false
        RetryDecision.POVTORIT -> {
          // onRetry is skipped after the last attempt. With maxAttempts 3 and POVTORIT every time,
          // onRetry gets 1 and 2, then the loop ends with false.
          if (attempt < maxAttempts) onRetry(attempt)
        }
      }
    }
    return false
  }

  /**
   * 按升序逐项调用 [retryWithDecision]，各项互不影响；返回最终未成功的项。
   */
  suspend fun filterWithRetry(
    items: Collection<Int>,
    maxAttempts: Int = 3,
    onRetry: suspend (item: Int, attempt: Int) -> Unit,
    decide: suspend (item: Int, attempt: Int) -> RetryDecision,
  ): List<Int> {
    val needRetry = mutableListOf<Int>()
    // Items are tried in ascending order, one at a time. A duplicate is tried again and can appear
    // again in the result.
    for (item in items.sorted()) {
      val ok = retryWithDecision(maxAttempts, { attempt -> onRetry(item, attempt) }) { attempt -> decide(item, attempt) }
      if (!ok) needRetry.add(item)
    }
    return needRetry
  }

  /**
   * 根据 HTTP 状态码判定是否值得重试。
   *
   * `status <= 0`（没有拿到响应）、408 以及 5xx 视为可重试；其余状态码直接放弃。
   */
  fun decideRetry(status: Int): RetryDecision {
    // For example, -1, 408 and 503 give POVTORIT, while 200, 404 and 600 give BROSIT.
    return when {
      status <= 0 -> RetryDecision.POVTORIT
      status == 408 -> RetryDecision.POVTORIT
      status in 500..599 -> RetryDecision.POVTORIT
      else -> RetryDecision.BROSIT
    }
  }

  /**
   * Index 7 gives seg_0007.mp4. Indexes above 9999 keep all their digits, because padStart only
   * adds zeros and never cuts.
   */
  fun segmentFile(dir: File, index: Int): File =
    File(dir, "seg_" + index.toString().padStart(4, '0') + ".mp4")

  enum class RetryDecision {
    /** 已成功 */
    DOLETEL,

    /** 值得再试一次 */
    POVTORIT,

    /** 放弃 */
    BROSIT,
  }
}
