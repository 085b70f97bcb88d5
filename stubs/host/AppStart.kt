/*
 * The app's start on this host (not the app's code, and not part of the test run): what Android
 * and a device would do to open the app. It starts the family server stand-in on 127.0.0.1 (or
 * uses the one -Dru.fentaro.kids.agent.apiBaseUrl names) and points the app's server setting at
 * it, installs the host stand-ins (AndroidKeyStore provider, HTTP PATCH, BOOT_COUNT, a validated
 * network, Firebase with FCM's registration), launches MainActivity with the launcher intent or
 * the deep link in -Dapp.link, resolved through the manifest as Android resolves it, waits until
 * it has loaded, prints the texts on the screen and saves it as target/app-start.png. Each start
 * is a fresh device. README: "Start".
 */
package stubs.host

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.fentaro.kids.agent.AppRuntimeConfig
import ru.fentaro.kids.agent.ComposeScreen
import ru.fentaro.kids.agent.MainActivity
import stubs.server.FamilyServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        val context: Context = RuntimeEnvironment.getApplication()
        AndroidKeyStoreProvider.install()
        HttpPatchSupport.install()
        BootCount.install(context)
        ValidatedNetwork.install(context)
        FirebasePush.install(context)
        val server = startServerUnlessGiven()

        val link = System.getProperty("app.link")?.takeIf(String::isNotBlank)
        val intent = if (link == null) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        }
        val target = checkNotNull(context.packageManager.resolveActivity(intent, 0)) { "Ни одна activity не открывает $intent" }
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val screen = ComposeScreen(controller)
        screen.waitUntil { screen.texts().isNotEmpty() && LOADING_TEXTS.none(screen::shows) }

        println("Сервер: ${AppRuntimeConfig.serverUrl()}")
        println("На экране: ${screen.texts().joinToString(" | ")}")
        val view = controller.get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Снимок экрана: target/app-start.png")

        controller.pause().stop().destroy()
        server?.stop()
    }

    /** Starts the stand-in unless the server setting already names a running one. */
    private fun startServerUnlessGiven(): FamilyServer? {
        if (!System.getProperty(AppRuntimeConfig.API_BASE_URL_PROPERTY).isNullOrBlank()) return null
        val server = FamilyServer(JSONObject(File("stubs/server/family.json").readText())).start()
        System.setProperty(AppRuntimeConfig.API_BASE_URL_PROPERTY, server.url)
        return server
    }

    private companion object {
        /** Texts of the loading screen and of the saved-login check. */
        val LOADING_TEXTS = listOf("Пока всё готовится…", "Проверяем сохранённый вход…", "Загружаем документы…")
    }
}
