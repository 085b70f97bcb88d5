/*
 * AdultSessionStore: the adult's tokens encrypted under the AndroidKeyStore key, kept for one
 * server, and refresh, which calls the server only when no other caller already has.
 */
package ru.fentaro.kids.agent.persistence

import android.content.Context
import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.fentaro.kids.agent.integration.AdultAuthTokens
import ru.fentaro.kids.agent.integration.DeviceApiClient
import ru.fentaro.kids.agent.integration.DeviceApiException
import ru.fentaro.kids.agent.integration.DeviceHttpRequest
import ru.fentaro.kids.agent.integration.DeviceHttpResponse
import ru.fentaro.kids.agent.integration.DeviceHttpTransport
import stubs.host.AndroidKeyStoreProvider

/**
 * Runs AdultSessionStore with AndroidKeyStoreProvider installed before each test. It checks that a
 * session saved for one server loads back with an access expiry computed from the save time, that
 * other servers load nothing, that a broken stored secret turns into an error message, and how
 * refresh behaves. Refresh goes through a counting fake transport, reaching the server only when
 * the stored access token is the one the caller presents and its owner matches.
 */
@RunWith(RobolectricTestRunner::class)
class AdultSessionStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = "http://127.0.0.1:8080"
    private var refreshCalls = 0
    private val api = DeviceApiClient(
        object : DeviceHttpTransport {
            override fun execute(request: DeviceHttpRequest): DeviceHttpResponse {
                refreshCalls += 1
                // Every request gets the same new pair, with a refresh token owned by adult-1 so
                // that owner checks pass.
                return DeviceHttpResponse(200, """{"access_token":"access-2","refresh_token":"${token("adult-1")}","expires_in":900}""")
            }
        },
    )

    private fun token(owner: String) = "h." +
        Base64.encodeToString(JSONObject().put("sub", owner).toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP) + ".s"

    private val tokens = AdultAuthTokens("access-1", token("adult-1"), 900)

    @Before
    fun installHost() = AndroidKeyStoreProvider.install()

    @Test
    fun sessionIsKeptForItsServerOnly() {
        // The trailing slash and space are normalized away, so load(server) finds this entry. The
        // expiry is 1 000 000 + 900 × 1000 = 1 900 000.
        AdultSessionStore(context).save("$server/ ", tokens, nowEpochMillis = 1_000_000L)
        val loaded = AdultSessionStore(context).load(server)
        assertEquals(AdultSessionLoadResult(AdultSessionSnapshot(server, tokens, 1_900_000L)), loaded)
        assertEquals(AdultSessionLoadResult(null), AdultSessionStore(context).load("http://127.0.0.2"))
        // A negative lifetime yields an expiry equal to the save time, 7, not 7 − 5000.
        AdultSessionStore(context).save(server, tokens.copy(expiresIn = -5), nowEpochMillis = 7L)
        assertEquals(7L, AdultSessionStore(context).load(server).session!!.accessExpiresAtEpochMillis)

        val preferences = context.getSharedPreferences("adult_session", Context.MODE_PRIVATE)
        // Overwriting the stored IV makes decryption fail, which load reports as an error message.
        preferences.edit().putString("session_iv", Base64.encodeToString(ByteArray(12), Base64.NO_WRAP)).commit()
        assertEquals("Не удалось восстановить защищённую взрослую сессию", AdultSessionStore(context).load(server).errorMessage)
        AdultSessionStore(context).clear()
        assertEquals(AdultSessionLoadResult(null), AdultSessionStore(context).load(server))
    }

    @Test
    fun refreshCallsTheServerOnceAndChecksTheOwner() {
        val store = AdultSessionStore(context)
        assertEquals(401, assertThrows(DeviceApiException::class.java) { store.refresh(server, "access-1", api) }.statusCode)
        store.save(server, tokens)
        // An owner that differs from the token's sub is refused with 409, also without a request.
        assertEquals(409, assertThrows(DeviceApiException::class.java) { store.refresh(server, "access-1", api, "adult-2") }.statusCode)

        val refreshed = store.refresh(server, "access-1", api, portalOwner = "adult-1")
        assertEquals("access-2", refreshed.accessToken)
        assertEquals(refreshed, AdultSessionStore(context).load(server).session!!.tokens)
        // The caller again presents the stale access-1, but the store already holds access-2 and
        // returns it without another call.
        assertEquals(refreshed, store.refresh(server, "access-1", api))
        assertEquals(1, refreshCalls)
        assertNull(adultSessionOwner(tokens.copy(refreshToken = "no-segments")))
    }
}
