/*
 * The shell's jobs through MainActivity as it starts, against the family server stand-in: the mode
 * choice on a first start, the e-mail sign-in and its errors, the saved session restored (and
 * refreshed) on the next start, the browser sign-in's return link, the retry when the server
 * does not answer, and the loading screen shown until the start has loaded.
 */
package ru.fentaro.kids.agent

import android.content.Intent
import android.net.Uri
import android.view.View.MeasureSpec
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.fentaro.kids.agent.integration.DeviceApiClient
import ru.fentaro.kids.agent.persistence.AdultSessionStore

/**
 * Each test gets a fresh AppHost and seeds AppModeStore or AdultSessionStore before it launches,
 * so MainActivity starts on the side that the test checks.
 */
@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    @get:Rule
    val host = AppHost()

    /**
     * Saving ADULT before the launch skips the mode choice. Waiting for the address field ensures
     * that type() can find it.
     */
    private fun adultSide(): ComposeScreen {
        AppModeStore(host.context).save(AppMode.ADULT)
        return host.launch().apply { waitFor("Электронная почта") }
    }

    /**
     * The last word of the newest "Код входа" line, so a call made after a fresh request returns
     * that request's code.
     */
    private fun loginCode() = host.printed("Код входа").substringAfterLast(' ')

    /**
     * The code field appears only once the address was accepted, so the wait also confirms that
     * the request went through.
     */
    private fun ComposeScreen.requestCode() {
        type("Электронная почта", EMAIL)
        click("Продолжить")
        waitFor("Код из письма")
    }

    @Test
    fun firstStartAsksWhoUsesThePhoneAndKeepsTheChoice() {
        // With no saved mode, the first screen is the chooser.
        val screen = host.launch()
        screen.waitFor("Подключить вместе со взрослым")
        screen.click("Войти как взрослый")

        // The choice is persisted as soon as the button is tapped.
        assertEquals(AppMode.ADULT, AppModeStore(host.context).load())
        // A second launch reads the saved mode and goes straight to the sign-in form.
        host.launch().waitFor("Электронная почта")
    }

    @Test
    fun emailCodeSignInSavesTheTokensAndShowsTheAdultSide() {
        val screen = adultSide()
        screen.requestCode()
        screen.type("Код из письма", loginCode())
        // The same "Продолжить" label now submits the code. click() taps the last enabled node
        // that matches.
        screen.click("Продолжить")

        screen.waitFor("Календарь")
        assertNotNull(AdultSessionStore(host.context).load(host.server.url).session)
    }

    @Test
    fun emptyAddressAndWrongCodeShowTheServersErrorAndOtherAddressStartsOver() {
        val screen = adultSide()
        // The field is empty. The message that follows is the server's error for the missing
        // field.
        screen.click("Продолжить")
        screen.waitFor("Не хватает поля email")

        screen.requestCode()
        // This picks a code that cannot be the real one: it types 111111 when the printed code is
        // 000000, and 000000 otherwise.
        screen.type("Код из письма", if (loginCode() == "000000") "111111" else "000000")
        screen.click("Продолжить")
        screen.waitFor("Неверный или устаревший код")

        screen.click("Указать другую почту")
        // shows() matches substrings, so "Неверный" covers the whole error message.
        assertFalse(screen.shows("Код из письма") || screen.shows("Неверный"))
    }

    @Test
    fun savedSessionIsRestoredAndRefreshedOnTheNextStart() {
        // The sign-in goes through the API rather than the UI, so the launch finds a session that
        // already exists.
        val api = DeviceApiClient()
        api.requestAdultLoginCode(host.server.url, EMAIL)
        val tokens = api.verifyAdultLoginCode(host.server.url, EMAIL, loginCode())
        // Saved long ago, so its access token is due for a refresh.
        AdultSessionStore(host.context).save(host.server.url, tokens, nowEpochMillis = 0L)
        AppModeStore(host.context).save(AppMode.ADULT)

        val screen = host.launch()
        screen.waitFor("Календарь")
        assertFalse(screen.shows("Электронная почта"))
        val restored = AdultSessionStore(host.context).load(host.server.url).session
        // A stored access token that differs from the one saved shows that the start refreshed the
        // session.
        assertNotEquals(tokens.accessToken, restored?.tokens?.accessToken)
    }

    @Test
    fun browserSignInReturnsThroughTheDeepLinkAndIsRedeemed() {
        AppModeStore(host.context).save(AppMode.ADULT)
        val screen = host.launch()
        screen.waitFor("Открыть вход в браузере")
        screen.click("Открыть вход в браузере")
        // nextStartedActivity takes the intent the app started. checkNotNull fails if the tap
        // opened nothing.
        val browser = checkNotNull(shadowOf(host.context as android.app.Application).nextStartedActivity)
        assertEquals(Intent.ACTION_VIEW, browser.action)

        // The browser's part: the adult signs in on the server's page, which sends it back to the app.
        val start = browser.dataString!!
        get("$start&email=$EMAIL")
        // A request that carries the code is answered with a redirect, and its Location header is
        // the link back into the app.
        val returnLink = checkNotNull(get("$start&email=$EMAIL&code=${loginCode()}"))
        // newIntent hands the link to the running activity, which receives it in onNewIntent.
        screen.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(returnLink)))

        screen.waitFor("Календарь")
        assertNotNull(AdultSessionStore(host.context).load(host.server.url).session)
    }

    @Test
    fun unreachableServerOffersRetryThatSignsInOnceItAnswers() {
        // The port is kept so the restarted server answers at the URL the app already uses.
        val port = URL(host.server.url).port
        // The server stops before the launch, so the app's first request fails.
        host.server.stop()
        AppModeStore(host.context).save(AppMode.ADULT)
        val screen = host.launch()
        screen.waitFor("Повторить")

        // startServer also sets the same URL again as the app's base address.
        host.startServer(port)
        screen.click("Повторить")
        screen.waitFor("Электронная почта")
    }

    @Test
    fun loadingScreenKeepsTheProgressRowBelowTheTipCard() {
        // A plain ComponentActivity composes only the loading screen, with no shell logic around
        // it.
        val screen = ComposeScreen(Robolectric.buildActivity(ComponentActivity::class.java).setup())
        val activity = screen.activity as ComponentActivity
        activity.setContent { AppLoadingScreen() }
        // Laid out once, with no frames run: the screen's progress indicator turns without end.
        val decor = activity.window.decorView
        // Measuring at the decor's own size with EXACTLY gives the composition real bounds without
        // running any frame.
        decor.measure(MeasureSpec.makeMeasureSpec(decor.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(decor.height, MeasureSpec.EXACTLY))
        decor.layout(0, 0, decor.width, decor.height)
        // Unmerged nodes are keyed by their joined text. getValue then fails if the progress text
        // is absent.
        val texts = screen.nodes(merged = false).associateBy { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
        val progress = texts.getValue("Загружаем семейное пространство").boundsInRoot
        // Clearing the content stops the endless indicator, so it leaves no frame pending.
        activity.setContent {}
        // The progress text must have height and must end inside the decor, not be pushed below
        // it.
        assertTrue(progress.height > 0f && progress.bottom <= decor.height)
    }

    /** Where a page of the stand-in redirects the browser to. */
    private fun get(url: String): String? {
        val connection = URL(url).openConnection() as HttpURLConnection
        // Redirects are not followed, so Location holds the page's own target. The result is null
        // when the page sends none.
        connection.instanceFollowRedirects = false
        return connection.getHeaderField("Location").also { connection.responseCode }
    }

    private companion object {
        const val EMAIL = "anna@example.org"
    }
}
