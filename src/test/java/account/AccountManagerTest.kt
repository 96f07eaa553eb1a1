package account

import com.braritec.asrkb.store.AsrSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standins.AccountServer
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class AccountManagerTest {
  private val app = RuntimeEnvironment.getApplication()
  private val accounts = AccountManager.INSTANCE
  private fun now() = System.currentTimeMillis() / 1000

  /**
   * Pairing fills the tokens and the expiry of fresh settings for this server.
   */
  private fun pairedWith(server: AccountServer, code: String) = AsrSettings(app).also {
    it.serverBaseUrl = server.url()
    accounts.pairDevice(it, code)
  }

  @Test
  fun tokenIsRenewedOnlyNearItsExpiry() {
    AccountServer(3).use { server ->
      val s = pairedWith(server, "700001")
      val first = s.accessToken
      val firstRefresh = s.refreshToken
      // An hour left: fresh, nothing asked.
      accounts.ensureFreshToken(app, s)
      assertEquals(first, s.accessToken)
      // One minute left, under the two-minute margin: renewed, the refresh token rotated.
      s.expiresAt = now() + 60
      accounts.ensureFreshToken(app, s)
      assertNotEquals(first, s.accessToken)
      assertNotEquals(firstRefresh, s.refreshToken)
      // A renewed token is valid for about an hour, more than 3500 seconds.
      assertTrue(s.expiresAt - now() > 3500)
      // Unforced refresh renews within its one-hour window too.
      val second = s.accessToken
      s.expiresAt = now() + 1800
      accounts.refreshToken(s, false, app)
      assertNotEquals(second, s.accessToken)
    }
  }

  @Test
  fun offlineKeepsSessionAndRejectedRefreshSignsOut() {
    AccountServer(3).use { server ->
      val s = pairedWith(server, "700002")
      val token = s.accessToken
      val used = s.refreshToken
      // The port is closed as soon as it is bound, so the refresh fails with a refused connection.
      s.serverBaseUrl = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { "http://127.0.0.1:${it.localPort}" }
      accounts.refreshToken(s, true, app)
      // A connection failure keeps both tokens, so the session survives being offline.
      assertEquals(token, s.accessToken)
      assertEquals(used, s.refreshToken)

      // Back online: one renewal, then the used refresh token is replayed and refused (401).
      s.serverBaseUrl = server.url()
      accounts.refreshToken(s, true, app)
      assertTrue(s.isConnected)
      s.refreshToken = used
      // The refusal signs the device out: the refresh token, email and expiry are cleared.
      accounts.refreshToken(s, true, app)
      assertFalse(s.isConnected)
      assertEquals("", s.refreshToken)
      assertEquals("", s.email)
      assertEquals(0L, s.expiresAt)
    }
  }

  @Test
  fun manualTokenIsTrimmedAndNeverRenewed() {
    AccountServer(3).use { server ->
      val s = AsrSettings(app)
      s.serverBaseUrl = server.url()
      s.refreshToken = "refresh-old"
      // Surrounding spaces and the newline are stripped, and the stored refresh token is dropped.
      accounts.applyManualToken(s, "  eyJ.manual.jwt \n")
      assertEquals("eyJ.manual.jwt", s.accessToken)
      assertEquals("", s.refreshToken)
      // Already "expired", yet without a refresh token nothing is asked (a refresh would get 401
      // from this server and sign out).
      accounts.ensureFreshToken(app, s)
      assertEquals("eyJ.manual.jwt", s.accessToken)
    }
  }
}
