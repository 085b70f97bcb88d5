/*
 * The child's sections through MainActivity against the family server stand-in: a task started
 * and submitted, and one started offline that leaves when the network returns; a shopping item
 * added (a blank one refused), renamed, and one added elsewhere arriving; the add sheet kept open
 * when it is dismissed while an item is being saved; and the
 * task queue's rules: order kept offline, a refused action set aside without holding others back.
 */
package ru.fentaro.kids.agent

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.fentaro.kids.agent.integration.DeviceApiClient
import ru.fentaro.kids.agent.integration.DeviceCredentials
import ru.fentaro.kids.agent.integration.DeviceTaskAction
import ru.fentaro.kids.agent.integration.TaskActionFailureKind
import ru.fentaro.kids.agent.integration.sendQueuedTaskActions
import ru.fentaro.kids.agent.persistence.DeviceCredentialStore
import ru.fentaro.kids.agent.persistence.DeviceTaskActionQueue
import stubs.host.AndroidKeyStoreProvider
import stubs.host.BootCount
import stubs.host.HttpPatchSupport
import stubs.host.ValidatedNetwork
import stubs.server.FamilyServer

/**
 * The host is set up by hand instead of through AppHost, with the same installs except
 * FirebasePush. Each launched activity is paused, stopped and destroyed at teardown.
 */
@RunWith(RobolectricTestRunner::class)
class ChildSectionsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The server's printed lines. Both writes and reads lock the list, since the server appends
     * from its own threads.
     */
    private val console = mutableListOf<String>()
    private val launched = mutableListOf<ActivityController<MainActivity>>()
    private val api = DeviceApiClient()
    private lateinit var server: FamilyServer
    private lateinit var credentials: DeviceCredentials

    @Before
    fun startPaired() {
        AndroidKeyStoreProvider.install()
        HttpPatchSupport.install()
        BootCount.install(context)
        ValidatedNetwork.install(context)
        // A new server is started from the seed file for each test, and the app's base URL points
        // at it.
        server = FamilyServer(JSONObject(File("stubs/server/family.json").readText()), console = { synchronized(console) { console += it } }).start()
        System.setProperty(AppRuntimeConfig.API_BASE_URL_PROPERTY, server.url)
        AppModeStore(context).save(AppMode.CHILD)
        // The digits after the last colon of the newest pairing-code line printed for Misha.
        val code = synchronized(console) { console.last { "Код привязки для Миша" in it } }.substringAfterLast(':').filter(Char::isDigit)
        // Claiming with this installation's id and saving the result means MainActivity starts
        // already paired.
        credentials = api.claimDevice(server.url, code, DeviceCredentialStore(context).installationId(), "Pixel", "0.2.4")
        DeviceCredentialStore(context).save(credentials)
        // With the intro marked done, the launch lands on the home screen.
        ChildOnboardingStore(context).markIntroCompleted("child-misha")
    }

    @After
    fun stopHost() {
        // Teardown runs each activity down in lifecycle order.
        launched.forEach { it.pause().stop().destroy() }
        // Idling lets work posted during teardown run while the server is still up.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        server.stop()
        System.clearProperty(AppRuntimeConfig.API_BASE_URL_PROPERTY)
    }

    /**
     * Every controller is recorded so teardown can close it.
     */
    private fun start(): ComposeScreen =
        ComposeScreen(Robolectric.buildActivity(MainActivity::class.java).setup().also { launched += it })

    /**
     * Server task ids begin with a prefix and a dash, so "dog" finds "dog-…".
     */
    private fun taskStatus(id: String) = api.listTasks(credentials).first { it.id.startsWith("$id-") }.status

    /** Drops (or restores) the validated network and tells the app's callbacks, as Android does. */
    private fun network(online: Boolean) {
        // Going offline gives the active network empty capabilities, with no validation. Going
        // online reinstalls the validated network.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        if (online) {
            ValidatedNetwork.install(context)
        } else {
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance())
        }
        // Each callback the app registered is called with the new capabilities, so the app sees
        // the change.
        shadowOf(connectivity).networkCallbacks.forEach {
            it.onCapabilitiesChanged(connectivity.activeNetwork!!, connectivity.getNetworkCapabilities(connectivity.activeNetwork)!!)
        }
    }

    @Test
    fun taskIsStartedAndSubmittedAndOneStartedOfflineIsSentOnceBackOnline() {
        val screen = start()
        screen.waitFor("Привет, Миша!")
        screen.click("Дела")
        screen.waitFor("Погулять с собакой")
        screen.click("Начать")
        // The wait checks the server's status, not only the screen.
        screen.waitUntil { taskStatus("dog") == "IN_PROGRESS" }
        // The coach names the button the task card shows.
        screen.waitFor("У дела «Погулять с собакой» нажми «На проверку»")
        screen.click("На проверку")
        screen.waitFor("Ждёт проверки взрослого")
        assertEquals("PENDING_APPROVAL", taskStatus("dog"))

        network(online = false)
        screen.waitFor("Нет интернета")
        // The dog task already awaits approval, so the only "Начать" left belongs to the homework
        // task.
        screen.click("Начать")
        screen.waitFor("Отправим, когда появится интернет")
        // The server still shows ASSIGNED, so the start is only queued on the device.
        assertEquals("ASSIGNED", taskStatus("homework"))
        network(online = true)
        // The queued start is sent once the network callback reports it valid again.
        screen.waitUntil { taskStatus("homework") == "IN_PROGRESS" }
        screen.waitUntil { !screen.shows("Отправим, когда появится интернет") }
    }

    @Test
    fun shoppingItemIsAddedAndRenamedAndTheListFollowsTheServer() {
        val screen = start()
        screen.waitFor("Привет, Миша!")
        screen.click("Покупки")
        screen.waitFor("Молоко")
        screen.click("Добавить покупку")
        screen.waitFor("Добавлено · 0")
        screen.type("Название", "   ")
        // A blank name leaves the add button disabled. ComposeScreen.click's check() then throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { screen.click("Добавить") }
        screen.type("Название", "Сок")
        screen.click("Добавить")
        // The sheet's counter counts items saved while it is open.
        screen.waitFor("Добавлено · 1")
        screen.click("Готово")
        screen.waitFor("✏️")
        // click() takes the last enabled node that shows the pencil.
        screen.click("✏️")
        screen.type("Название", "Яблочный сок")
        screen.click("Сохранить")
        screen.waitFor("Яблочный сок")
        // Only one editable shopping item exists, so the rename replaced the title rather than
        // adding a second item.
        assertEquals(listOf("Яблочный сок"), api.listHousehold(credentials).filter { it.canEdit && it.kind == "shopping" }.map { it.title })

        // Added from another phone of the family: the update stream brings it.
        api.addHouseholdItem(credentials, "item-cheese", "shopping", "Сыр")
        screen.waitFor("Сыр")
    }

    @Test
    fun addSheetDismissedWhileAnItemIsSavingStaysOpen() {
        val screen = start()
        screen.waitFor("Привет, Миша!")
        screen.click("Покупки")
        screen.waitFor("Молоко")
        screen.click("Добавить покупку")
        screen.type("Название", "Сок")
        // The server holds the request while the child swipes the sheet away and it settles.
        synchronized(FamilyServer::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(server)) {
            screen.click("Добавить")
            // The first node with a Dismiss action is the sheet; invoking it is the swipe.
            screen.nodes().first { it.config.getOrNull(SemanticsActions.Dismiss) != null }.config[SemanticsActions.Dismiss].action!!()
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            screen.settle()
        }
        // Once the lock is released the save completes, and the sheet, still open, counts it.
        screen.waitFor("Добавлено · 1")
        // The sheet lies above the list, so its "Готово" comes last in nodes().
        val done = screen.nodes().last { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() == "Готово" }.boundsInWindow
        // The button has height and ends inside the window, so it is not laid out off screen.
        assertTrue(done.height > 0f && done.bottom <= screen.activity.window.decorView.height)
        screen.click("Готово")
        screen.waitUntil { !screen.shows("Добавлено") }
    }

    @Test
    fun queuedTaskActionsWaitInOrderOfflineAndARefusedOneHoldsNoOtherBack() {
        val queue = DeviceTaskActionQueue(context)
        // This turns a prefix into the task's full server id.
        val id = { prefix: String -> api.listTasks(credentials).first { it.id.startsWith("$prefix-") }.id }
        val bed = id("bed")
        val dog = id("dog")
        queue.enqueue(bed, DeviceTaskAction.SUBMIT)
        queue.enqueue(dog, DeviceTaskAction.START)
        // Nothing listens on port 1, so sending fails as offline. The first action is marked
        // OFFLINE and the second is left untried (null), so the order is kept.
        sendQueuedTaskActions(api, credentials.copy(serverUrl = "http://127.0.0.1:1"), queue)
        assertEquals(listOf(TaskActionFailureKind.OFFLINE, null), queue.load().actions.map { it.failureKind })

        // Against the real server both actions go through and the queue empties.
        sendQueuedTaskActions(api, credentials, queue)
        assertEquals(emptyList<Any>(), queue.load().actions)
        assertEquals("IN_PROGRESS", taskStatus("dog"))

        // The bed is done already: the server refuses it again, and the dog's submission still goes.
        queue.enqueue(bed, DeviceTaskAction.SUBMIT)
        queue.enqueue(dog, DeviceTaskAction.SUBMIT)
        sendQueuedTaskActions(api, credentials, queue)
        // Only the refused action stays, marked CONFLICT. The dog's submission was not held back.
        assertEquals(listOf(bed to TaskActionFailureKind.CONFLICT), queue.load().actions.map { it.occurrenceId to it.failureKind })
        assertEquals("PENDING_APPROVAL", taskStatus("dog"))
    }
}
