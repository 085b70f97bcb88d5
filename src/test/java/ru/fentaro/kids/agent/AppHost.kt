/*
 * Test helper: the app on this host, as Android and a device would give it. AppHost, a JUnit rule,
 * installs the host stand-ins, starts the family server stand-in (keeping what it prints) and
 * points the app's server setting at it, launches MainActivity as Android does and closes every
 * launched activity after the test: a Compose frame left pending by one test stalls the next
 * one's. ComposeScreen reads and drives an activity's Compose UI through its semantics tree, the
 * way ui-test would (that library is not served): the texts on screen, a tap through a node's
 * OnClick action, typing through SetText, and waiting while the main looper runs and background
 * work on real threads finishes.
 */
package ru.fentaro.kids.agent

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.host.AndroidKeyStoreProvider
import stubs.host.BootCount
import stubs.host.FirebasePush
import stubs.host.HttpPatchSupport
import stubs.host.ValidatedNetwork
import stubs.server.FamilyServer

class AppHost : ExternalResource() {
    val context: Context get() = RuntimeEnvironment.getApplication()
    lateinit var server: FamilyServer
        private set
    private val printedLines = mutableListOf<String>()
    private val launched = mutableListOf<ActivityController<*>>()

    override fun before() {
        AndroidKeyStoreProvider.install()
        HttpPatchSupport.install()
        BootCount.install(context)
        ValidatedNetwork.install(context)
        FirebasePush.install(context)
        startServer()
    }

    override fun after() {
        launched.forEach(ActivityController<*>::close)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        server.stop()
        System.clearProperty(AppRuntimeConfig.API_BASE_URL_PROPERTY)
    }

    /** Starts the stand-in from its seed (on [port], e.g. again after a stop) and points the app at it. */
    fun startServer(port: Int = 0) {
        val seed = JSONObject(File("stubs/server/family.json").readText())
        server = FamilyServer(seed, port, console = { line -> synchronized(printedLines) { printedLines += line } }).start()
        System.setProperty(AppRuntimeConfig.API_BASE_URL_PROPERTY, server.url)
    }

    /** The last line the stand-in printed that contains [marker]. */
    fun printed(marker: String): String = synchronized(printedLines) { printedLines.last { marker in it } }

    /** MainActivity created and resumed, with the launcher's (null) or the given intent. */
    fun launch(intent: Intent? = null): ComposeScreen =
        ComposeScreen(Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { launched += it })
}

class ComposeScreen(val controller: ActivityController<out Activity>) {
    val activity: Activity get() = controller.get()

    init {
        // Compose's main dispatcher lives as long as the host's sandbox. A test that ends while it
        // has a dispatch posted leaves it waiting for a message the looper reset dropped, and no
        // later screen would recompose; it is released here, and what it holds runs.
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach { flag ->
            AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(dispatcher, false)
        }
        dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
    }

    /**
     * Every node of the merged tree, as accessibility sees it: a button carries its label. The
     * activity's other windows (dialogs, sheets) come after its own, as they lie above it. Unmerged,
     * each text stands alone, with its own bounds.
     */
    fun nodes(merged: Boolean = true): List<SemanticsNode> {
        val global = WindowManagerGlobal.getInstance()
        val windows = global.viewRootNames.mapNotNull(global::getRootView).filter { it.context.owner() === activity }
        return (listOf(activity.window.decorView) + windows).distinct().mapNotNull(::composeRoot).flatMap { root ->
            root.measureAndLayoutForTest()
            generateSequence(listOf(root.semanticsOwner.run { if (merged) rootSemanticsNode else unmergedRootSemanticsNode })) { level ->
                level.flatMap { node -> node.children }.ifEmpty { null }
            }.flatten()
        }
    }

    private fun Context.owner(): Context? =
        generateSequence(this) { (it as? ContextWrapper)?.baseContext }.firstOrNull { it is Activity }

    fun texts(): List<String> = nodes().flatMap(::textsOf)

    fun shows(text: String): Boolean = texts().any { shown -> text in shown }

    /** Taps the enabled node whose own texts contain [text]. */
    fun click(text: String) {
        val node = nodes().lastOrNull { node ->
            node.config.getOrNull(SemanticsActions.OnClick) != null && textsOf(node).any { text in it }
        } ?: throw AssertionError("Нет кнопки «$text» на экране: ${texts()}")
        check(node.config.getOrNull(SemanticsProperties.Disabled) == null) { "Кнопка «$text» недоступна" }
        node.config[SemanticsActions.OnClick].action?.invoke()
        settle()
    }

    /** Replaces the text of the field labelled [label]. */
    fun type(label: String, value: String) {
        val node = nodes().firstOrNull { node ->
            node.config.getOrNull(SemanticsActions.SetText) != null && textsOf(node).any { label in it }
        } ?: throw AssertionError("Нет поля «$label» на экране: ${texts()}")
        node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        settle()
    }

    /** Runs the main looper (and its frames) until [condition] holds, or fails after [timeout]. */
    fun waitUntil(timeout: Duration = Duration.ofSeconds(15), condition: () -> Boolean) {
        val deadline = System.nanoTime() + timeout.toNanos()
        while (true) {
            settle()
            if (condition()) return
            if (System.nanoTime() > deadline) throw AssertionError("Не дождались; на экране: ${texts()}")
            Thread.sleep(10)
        }
    }

    fun waitFor(text: String, timeout: Duration = Duration.ofSeconds(15)) = waitUntil(timeout) { shows(text) }

    /** Lets posted work and a few frames run. */
    fun settle() {
        repeat(4) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
    }

    private fun textsOf(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)

    private fun composeRoot(view: View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }
}
