/*
 * Shows the result of pairing this device with an account, using the "code" query parameter of the
 * launching intent's data. onCreate restores a saved result, reports a missing code, or starts the
 * pairing request through SingleFlight. It then awaits the request in lifecycleScope and turns
 * success or failure into a message. showStatus hides the progress bar and reveals Done, and
 * onSaveInstanceState relies on that visibility to know a result is final.
 */
package com.braritec.asrkb.ui.account

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import account.AccountManager
import account.PairDeviceLimitException
import com.braritec.asrkb.R.layout as LayoutIds
import com.braritec.asrkb.R.string as ThemeResIds
import com.braritec.asrkb.R.id as ViewIds
import com.braritec.asrkb.store.AsrSettings
import com.braritec.asrkb.ui.BaseActivity
import com.braritec.asrkb.ui.SettingsActivity
import kotlinx.coroutines.launch
import util.ErrorMessages
import util.SingleFlight

class DimmiPairActivity : BaseActivity() {

  private lateinit var tv: TextView
  private lateinit var pb: ProgressBar
  private lateinit var btnDone: Button

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(LayoutIds.activity_dimmi_pair)

    tv = findViewById(ViewIds.pairStatus)
    pb = findViewById(ViewIds.pairProgress)
    btnDone = findViewById(ViewIds.pairDone)
    btnDone.setOnClickListener { onDone(it) }

    // A saved result means pairing already finished, so recreation shows it again without a new
    // request.
    val savedText = savedInstanceState?.getCharSequence(KEY_RESULT)
    if (savedText != null) {
      showStatus(savedText)
      return
    }

    val code = intent?.data?.getQueryParameter("code")
    if (code.isNullOrBlank()) {
      showStatus(getString(ThemeResIds.pairMissingCode))
      return
    }

    // The pairing request is keyed by the code so a recreated activity can pick up the same request
    val deferred = SingleFlight.start(code) {
      val prefs = AsrSettings(applicationContext)
      AccountManager.INSTANCE.pairDevice(prefs, code)
    }
    lifecycleScope.launch {
      val result = deferred.await()
      val message = result.fold(
        onSuccess = { email ->
          if (email.isNotBlank()) {
            getString(ThemeResIds.pairSuccessNamed, email)
          } else {
            getString(ThemeResIds.pairSuccess)
          }
        },
        onFailure = {
          val limit = (it as? PairDeviceLimitException)?.limit
          if (limit != null) getString(ThemeResIds.pairErrorDeviceLimit, limit) else ErrorMessages.describe(
            it,
            getString(ThemeResIds.pairErrorNetwork),
            getString(ThemeResIds.pairErrorServer),
            getString(ThemeResIds.pairErrorInvalid),
            getString(ThemeResIds.pairErrorGeneric)
          )
        }
      )
      showStatus(message)
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Done is visible only after showStatus, so text is saved only once a result is shown, never
    // while pairing is pending.
    if (btnDone.visibility == View.VISIBLE) {
      outState.putCharSequence(KEY_RESULT, tv.text)
    }
  }

  private fun showStatus(text: CharSequence) {
    pb.visibility = View.GONE
    tv.text = text
    btnDone.visibility = View.VISIBLE
  }

  private fun onDone(view: View) {
    // finish() removes this screen, so Back from settings does not return here.
    startActivity(Intent(this, SettingsActivity::class.java))
    finish()
  }

  private companion object {
    private const val KEY_RESULT = "pair_itog"
  }
}
