/*
 * Holds fixed Compose UI fragments for the app shell: mostly single Text labels for buttons,
 * dialogs and text fields, plus a two-line heading and a saved-login progress panel. Each fragment
 * is built once as a private lambda value and handed out through a public getter. None of the
 * lambdas captures any state, so every call to a getter returns the same instance, and callers can
 * pass it straight into a slot parameter. Lambdas with a RowScope receiver fit button content
 * slots, while the plain and ColumnScope ones fit titles, labels and column bodies.
 */
package ru.fentaro.kids.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Every lambda is created once, when the object is first accessed, and no field is reassigned
 * afterwards, so each one keeps the same identity for the life of the process.
 */
object `ComposableSingletons$AppShellKt` {
    /**
     * The body never uses its RowScope receiver; the receiver is there so the value matches the
     * content parameter type of Material3 buttons.
     */
    private val connectWithAdultButton: @Composable RowScope.() -> Unit = {
        Text("Подключить вместе со взрослым")
    }

    private val understoodButton: @Composable RowScope.() -> Unit = {
        Text("Понятно")
    }

    private val moreDetailsTextButton: @Composable RowScope.() -> Unit = {
        Text("Подробнее")
    }

    /**
     * Stacks a heading over a dimmer version line with 4dp between them; FontWeight.Black is the
     * heaviest standard weight, which sets the heading apart from the line below.
     */
    private val whatsNewTitle: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Что нового", fontWeight = FontWeight.Black)
            // The version line is tinted with ShellInk at 0.64 alpha and uses the small body
            // style, so it reads as secondary to the heading.
            Text("Версия 0.2.4", color = ShellInk.copy(alpha = 0.64f), style = MaterialTheme.typography.bodySmall)
        }
    }

    private val yesOpenProfileButton: @Composable RowScope.() -> Unit = {
        Text("Да, открыть профиль", fontWeight = FontWeight.Bold)
    }

    private val loginAsAdultOutlinedButton: @Composable RowScope.() -> Unit = {
        Text("Войти как взрослый", fontWeight = FontWeight.Bold)
    }

    /**
     * Shows the adult-entry heading above a spinner row while a stored login is checked; the
     * indicator gets no progress value, so it spins with no end until the caller stops showing
     * this panel.
     */
    private val savedLoginCheckPanel: @Composable ColumnScope.() -> Unit = {
        AdultEntryTitle("Вход для взрослых")
        Row(modifier = Modifier.padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The spinner is 20dp with a 2dp stroke and coloured LoginInk, while the message
            // beside it uses LoginMuted; the row pads 12dp above and below and keeps 12dp between
            // the two.
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = LoginInk, strokeWidth = 2.dp)
            Text("Проверяем сохранённый вход…", color = LoginMuted, style = MaterialTheme.typography.bodyMedium)
        }
    }

    private val tryAgainButton: @Composable RowScope.() -> Unit = {
        Text("Попробовать снова")
    }

    private val allowButton: @Composable RowScope.() -> Unit = {
        Text("Разрешить")
    }

    private val laterTextButton: @Composable RowScope.() -> Unit = {
        Text("Позже")
    }

    private val notificationsDialogTitle: @Composable () -> Unit = {
        Text("Разрешить уведомления?")
    }

    /**
     * The whole explanation is one literal with no manual breaks, so any wrapping comes from the
     * layout width.
     */
    private val notificationsDialogText: @Composable () -> Unit = {
        Text("Без разрешения Android не покажет просьбы ребёнка, важные напоминания и ответы других взрослых. Настройку всегда можно изменить в разделе «Ещё».")
    }

    private val cancelTextButton: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    private val disableChildProfileTitle: @Composable () -> Unit = {
        Text("Отключить детский профиль?")
    }

    private val privacyPolicyTextButton: @Composable RowScope.() -> Unit = {
        Text("Политика конфиденциальности")
    }

    private val nameFieldLabel: @Composable () -> Unit = {
        Text("Как вас называть")
    }

    private val continueButton: @Composable RowScope.() -> Unit = {
        Text("Продолжить", fontWeight = FontWeight.Bold)
    }

    /**
     * The colour is set on the Text itself, so it overrides whatever content colour the
     * surrounding button would supply.
     */
    private val openBrowserLoginTextButton: @Composable RowScope.() -> Unit = {
        Text("Открыть вход в браузере", color = LoginMuted)
    }

    /**
     * Uses LoginInk rather than the LoginMuted of the browser-login label, so this choice stands
     * out more.
     */
    private val otherEmailTextButton: @Composable RowScope.() -> Unit = {
        Text("Указать другую почту", color = LoginInk)
    }

    private val continueEmailOnlyTextButton: @Composable RowScope.() -> Unit = {
        Text("Продолжить только по почте", color = LoginInk)
    }

    /**
     * Draws nothing; it fills a slot that needs a composable when nothing should appear there.
     */
    private val emptyContent: @Composable () -> Unit = {}

    private val scanQrCodeOutlinedButton: @Composable RowScope.() -> Unit = {
        Text("Сканировать QR-код", fontWeight = FontWeight.Bold)
    }

    private val manualCodeLabel: @Composable () -> Unit = {
        Text("Или введите код вручную")
    }

    /**
     * The example shows six digits in two groups of three, separated by a space.
     */
    private val manualCodePlaceholder: @Composable () -> Unit = {
        Text("Например, 123 456")
    }

    private val repeatOutlinedButton: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }

    /**
     * Has the same empty body as emptyContent but is a separate instance, so the two are not equal
     * by reference.
     */
    private val emptyContent2: @Composable () -> Unit = {}

    /**
     * Renders the same label as tryAgainButton but is a distinct object, and each one is returned
     * by its own getter.
     */
    private val tryAgainButton2: @Composable RowScope.() -> Unit = {
        Text("Попробовать снова")
    }

    /**
     * Each getter returns the stored field instead of building a new lambda, so repeated calls
     * yield one object. A getter's name does not show which label it returns, so check the
     * returned field when wiring a call site.
     */
    public fun `getLambda$_101691049$fentaro_kids_app_release`(): @Composable RowScope.() -> Unit {
        return openBrowserLoginTextButton
    }

    public fun `getLambda$_1081080869$fentaro_kids_app_release`(): @Composable RowScope.() -> Unit {
        return moreDetailsTextButton
    }

    public fun `getLambda$_1118794937$fentaro_kids_app_release`(): @Composable () -> Unit {
        return notificationsDialogText
    }

    public fun `getLambda$_1169623303$fentaro_kids_app_release`(): @Composable RowScope.() -> Unit {
        return connectWithAdultButton
    }

    public fun `getLambda$_1298029966$fentaro_kids_app_release`(): @Composable () -> Unit {
        return nameFieldLabel
    }

    public fun `getLambda$_1489927916$fentaro_kids_app_release`(): @Composable RowScope.() -> Unit {
        return loginAsAdultOutlinedButton
    }

    public fun `getLambda$_1699613565$fentaro_kids_app_release`(): @Composable RowScope.() -> Unit {
        return otherEmailTextButton
    }

    public fun `getLambda$_2081261839$fentaro_kids_app_release`(): @Composable () -> Unit {
        return whatsNewTitle
    }

    public fun `getLambda$_310426349$fentaro_kids_app_release`(): @Composable RowScope.() -> Unit {
        return privacyPolicyTextButton
    }

    public fun `getLambda$_315830907$fentaro_kids_app_release`(): @Composable () -> Unit {
        return emptyContent
    }

    public fun `getLambda$_603276135$fentaro_kids_app_release`(): @Composable RowScope.() -> Unit {
        return repeatOutlinedButton
    }

    public fun `getLambda$_769716462$fentaro_kids_app_release`(): @Composable RowScope.() -> Unit {
        return yesOpenProfileButton
    }

    public fun `getLambda$_872378269$fentaro_kids_app_release`(): @Composable RowScope.() -> Unit {
        return scanQrCodeOutlinedButton
    }

    /**
     * Returns tryAgainButton; the getter for tryAgainButton2 returns the other instance with
     * identical output.
     */
    public fun `getLambda$100539418$fentaro_kids_app_release`(): @Composable RowScope.() -> Unit {
        return tryAgainButton
    }

    public fun `getLambda$1093859237$fentaro_kids_app_release`(): @Composable () -> Unit {
        return disableChildProfileTitle
    }

    public fun `getLambda$1130776684$fentaro_kids_app_release`(): @Composable RowScope.() -> Unit {
        return continueEmailOnlyTextButton
    }

    public fun `getLambda$1199517883$fentaro_kids_app_release`(): @Composable () -> Unit {
        return manualCodeLabel
    }

    public fun `getLambda$1228441926$fentaro_kids_app_release`(): @Composable () -> Unit {
        return notificationsDialogTitle
    }

    public fun `getLambda$1536306482$fentaro_kids_app_release`(): @Composable RowScope.() -> Unit {
        return allowButton
    }

    public fun `getLambda$1955234080$fentaro_kids_app_release`(): @Composable RowScope.() -> Unit {
        return cancelTextButton
    }

    public fun `getLambda$2079054725$fentaro_kids_app_release`(): @Composable RowScope.() -> Unit {
        return understoodButton
    }

    public fun `getLambda$2089816769$fentaro_kids_app_release`(): @Composable RowScope.() -> Unit {
        return laterTextButton
    }

    public fun `getLambda$38273471$fentaro_kids_app_release`(): @Composable RowScope.() -> Unit {
        return continueButton
    }

    /**
     * Returns tryAgainButton2, the second of the two identical retry labels.
     */
    public fun `getLambda$699449812$fentaro_kids_app_release`(): @Composable RowScope.() -> Unit {
        return tryAgainButton2
    }

    public fun `getLambda$740882364$fentaro_kids_app_release`(): @Composable () -> Unit {
        return manualCodePlaceholder
    }

    public fun `getLambda$745573322$fentaro_kids_app_release`(): @Composable () -> Unit {
        // Returns emptyContent2, not emptyContent; both draw nothing.
        return emptyContent2
    }

    /**
     * This is the only getter whose lambda has a ColumnScope receiver, so its result fits
     * column-shaped content rather than a button row.
     */
    public fun `getLambda$986277216$fentaro_kids_app_release`(): @Composable ColumnScope.() -> Unit {
        return savedLoginCheckPanel
    }
}
