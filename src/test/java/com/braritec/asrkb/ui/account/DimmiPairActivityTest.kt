package com.braritec.asrkb.ui.account

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import account.AccountManager
import com.braritec.asrkb.R
import com.braritec.asrkb.store.AsrSettings
import com.braritec.asrkb.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standins.AccountServer
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class DimmiPairActivityTest {
  private val app = RuntimeEnvironment.getApplication()

  private fun useServer(url: String) =
    app.getSharedPreferences("asr_settings", 0).edit().putString("server_base_url", url).commit()

  /** Opens the link as Android does and waits until the screen shows its outcome. */
  private fun open(link: String?): ActivityController<DimmiPairActivity> {
    // With no link, the intent names the screen directly and carries no data.
    val intent = if (link == null) Intent(app, DimmiPairActivity::class.java) else Intent(Intent.ACTION_VIEW, Uri.parse(link))
    val controller = Robolectric.buildActivity(DimmiPairActivity::class.java, intent).setup()
    // Polls for up to 10 s, idling the main looper each round, until the Done button shows there
    // is an outcome.
    val deadline = System.currentTimeMillis() + 10_000
    while (!controller.get().findViewById<Button>(R.id.pairDone).isShown) {
      check(System.currentTimeMillis() < deadline) { "pairing did not finish" }
      Thread.sleep(10)
      shadowOf(Looper.getMainLooper()).idle()
    }
    return controller
  }

  private fun status(c: ActivityController<DimmiPairActivity>) =
    c.get().findViewById<TextView>(R.id.pairStatus).text.toString()

  @Test
  fun linkPairsDeviceAndShowsAccount() {
    AccountServer(2).use { server ->
      useServer(server.url())
      val link = "asrkb://pair?code=482913"
      // The manifest's filter sends the link to the pairing screen.
      val target = app.packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)), 0)!!
      assertEquals(DimmiPairActivity::class.java.name, target.activityInfo.name)

      val c = open(link)
      assertEquals("This device is now paired with user482913@example.com", status(c))
      val settings = AsrSettings(app)
      // Pairing stores the connection, tier and token in settings.
      assertTrue(settings.isConnected)
      assertEquals("free", settings.tier)
      val token = settings.accessToken

      // Recreated (rotation), the screen shows the outcome again without pairing a second time.
      c.recreate()
      assertEquals("This device is now paired with user482913@example.com", status(c))
      // The same token shows the recreated screen did not pair a second time.
      assertEquals(token, AsrSettings(app).accessToken)

      // Done opens settings and closes the pairing screen.
      c.get().findViewById<Button>(R.id.pairDone).performClick()
      assertEquals(SettingsActivity::class.java.name, shadowOf(c.get()).nextStartedActivity.component!!.className)
      assertTrue(c.get().isFinishing)
    }
  }

  @Test
  fun refusalsShowTheirMessage() {
    AccountServer(1).use { server ->
      useServer(server.url())
      // Another phone holds the account's only device slot.
      app.getSharedPreferences("asr_settings", 0).edit().putString("device_id", "other-phone").commit()
      // Pairs the other phone first, so the account's one slot is taken.
      AccountManager.INSTANCE.pairDevice(AsrSettings(app), "551100")
      // Switches to this phone's id, so the link asks for a second device.
      app.getSharedPreferences("asr_settings", 0).edit().putString("device_id", "this-phone").commit()
      // The message carries the limit, 1, the same count the server was built with.
      assertEquals(app.getString(R.string.pairErrorDeviceLimit, 1), status(open("asrkb://pair?code=551100")))
      // A code with letters is refused as invalid.
      assertEquals(app.getString(R.string.pairErrorInvalid), status(open("asrkb://pair?code=12ab")))
    }
    // use closes the socket before the URL is used, so nothing listens on that port.
    val closed = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { "http://127.0.0.1:${it.localPort}" }
    useServer(closed)
    assertEquals(app.getString(R.string.pairErrorNetwork), status(open("asrkb://pair?code=482913")))
    // With no link at all there is no code to pair with.
    assertEquals(app.getString(R.string.pairMissingCode), status(open(null)))
  }
}
