/*
 * Builds the text for the screen shown when an app is restricted, makes two yes/no decisions
 * around it, and draws it with Compose. restrictionScreenContent turns a RestrictionScreenReason,
 * an optional app name and an optional detail into a title and a message.
 * restrictionAllowsPurchase and devicePauseRestrictionResolved are pure checks that a caller can
 * use before or while the screen is shown. LimitReachedScreen only renders a prepared
 * RestrictionScreenContent and sends both the back gesture and its button to the same onClose
 * callback. LimitReachedActivity is the screen the soft-control service opens over a restricted
 * app: the purchase screen where the reason allows buying time, LimitReachedScreen otherwise.
 */
package ru.fentaro.kids.agent

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import java.time.Instant

import ru.fentaro.kids.agent.integration.ChildFeltColors
import ru.fentaro.kids.agent.integration.FeltCard
import ru.fentaro.kids.agent.integration.FeltLinkButton
import ru.fentaro.kids.agent.integration.RestrictedApplicationPurchaseScreen
import ru.fentaro.kids.agent.integration.childFeltTypography
import ru.fentaro.kids.agent.integration.feltTexture
import ru.fentaro.kids.agent.persistence.DigitalTimeAvailabilityStore
import ru.fentaro.kids.agent.platform.applications.InstalledApplicationsRepository
import ru.fentaro.kids.domain.DigitalTimeAvailabilityPolicy
import ru.fentaro.kids.domain.DigitalTimeEventRestriction
import ru.fentaro.kids.domain.ForegroundAccessDenialReason

private const val EXTRA_REASON = "restriction_reason"
private const val EXTRA_APPLICATION_ID = "restriction_application_id"
private const val EXTRA_APPLICATION_NAME = "restriction_application_name"
private const val EXTRA_DETAIL = "restriction_detail"

/**
 * Why the restriction screen is shown. The five reasons ForegroundApplicationAccessPolicy gives
 * are the same things here and point at it; TIME_EXPIRED comes from the foreground budget, and
 * QUIET_HOURS has no counterpart there.
 */
internal enum class RestrictionScreenReason(val denialReason: ForegroundAccessDenialReason? = null) {
    TIME_EXPIRED,
    BLOCKED_BY_FAMILY(ForegroundAccessDenialReason.BLOCKED_BY_FAMILY),
    ACTIVE_SESSION_REQUIRED(ForegroundAccessDenialReason.ACTIVE_SESSION_REQUIRED),
    DIGITAL_TIME_SCHEDULE(ForegroundAccessDenialReason.DIGITAL_TIME_SCHEDULE),
    QUIET_HOURS,
    FOCUS_EVENT(ForegroundAccessDenialReason.FOCUS_EVENT),
    DEVICE_PAUSE(ForegroundAccessDenialReason.DEVICE_PAUSE),
    ;

    companion object {
        fun of(denialReason: ForegroundAccessDenialReason): RestrictionScreenReason =
            entries.first { it.denialReason == denialReason }
    }
}

/**
 * The intent the soft-control service starts from outside an activity, hence NEW_TASK; a new
 * restriction replaces the one on screen through onNewIntent.
 */
internal fun limitReachedIntent(
    context: Context,
    reason: RestrictionScreenReason,
    applicationId: String?,
    applicationName: String?,
    restrictionDetail: String?,
): Intent = Intent(context, LimitReachedActivity::class.java)
    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    .putExtra(EXTRA_REASON, reason.name)
    .putExtra(EXTRA_APPLICATION_ID, applicationId)
    .putExtra(EXTRA_APPLICATION_NAME, applicationName)
    .putExtra(EXTRA_DETAIL, restrictionDetail)

/**
 * Covers a restricted app. Leaving always goes to the home screen, never back to the app; a
 * session bought or an app allowed by an adult opens the app itself.
 */
class LimitReachedActivity : ComponentActivity() {
    private val shown = mutableStateOf<Intent?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_FentaRoKids)
        super.onCreate(savedInstanceState)
        shown.value = intent
        setContent {
            val current = shown.value ?: return@setContent
            val reason = RestrictionScreenReason.valueOf(checkNotNull(current.getStringExtra(EXTRA_REASON)))
            val applicationId = current.getStringExtra(EXTRA_APPLICATION_ID)
            val applicationName = current.getStringExtra(EXTRA_APPLICATION_NAME)
            if (applicationId != null && restrictionAllowsPurchase(reason, applicationId)) {
                RestrictedApplicationPurchaseScreen(
                    applicationId = applicationId,
                    applicationName = applicationName ?: applicationId,
                    onClose = ::leave,
                    onSessionReady = {
                        InstalledApplicationsRepository(this).launch(applicationId)
                        finish()
                    },
                )
            } else {
                LimitReachedScreen(
                    content = restrictionScreenContent(reason, applicationName, current.getStringExtra(EXTRA_DETAIL)),
                    onClose = ::leave,
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        shown.value = intent
    }

    /** A pause the family has ended meanwhile no longer holds the child here. */
    override fun onResume() {
        super.onResume()
        val reason = intent.getStringExtra(EXTRA_REASON)?.let(RestrictionScreenReason::valueOf) ?: return
        val restrictions = DigitalTimeAvailabilityStore(this).load()?.eventRestrictions.orEmpty()
        if (devicePauseRestrictionResolved(reason, restrictions)) finish()
    }

    private fun leave() {
        startActivity(
            Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        finish()
    }
}

internal data class RestrictionScreenContent(
    val title: String,
    val message: String,
)

internal fun restrictionScreenContent(
    reason: RestrictionScreenReason,
    applicationName: String?,
    restrictionDetail: String? = null,
): RestrictionScreenContent {
    /**
     * A null or blank name falls back to a generic phrase, so every template that uses appName
     * always has a subject.
     */
    val appName = applicationName?.takeIf { it.isNotBlank() } ?: "Это приложение"
    /**
     * The when has no else branch, so adding a value to RestrictionScreenReason fails to compile
     * until it gets a branch here.
     */
    return when (reason) {
        // TIME_EXPIRED uses neither appName nor restrictionDetail.
        RestrictionScreenReason.TIME_EXPIRED -> RestrictionScreenContent(
            title = "Цифровое время закончилось",
            message = "Всё в порядке — данные приложения сохранятся. Новое время можно получить за семейные задачи.",
        )
        RestrictionScreenReason.BLOCKED_BY_FAMILY -> RestrictionScreenContent(
            title = "$appName пока недоступно",
            message = "Доступ закрыт семейным правилом. Если приложение нужно, попроси взрослого изменить правило.",
        )
        RestrictionScreenReason.ACTIVE_SESSION_REQUIRED -> RestrictionScreenContent(
            title = "Сначала выбери время",
            message = "$appName можно открыть после покупки цифрового времени в приложении «ВремяДел».",
        )
        // The detail is added after a colon only when it is not blank. For example, "19:00" gives
        // "...позже: 19:00.", while null or "  " gives "...позже.".
        RestrictionScreenReason.DIGITAL_TIME_SCHEDULE -> RestrictionScreenContent(
            title = "Сейчас время без приложений",
            message = "$appName откроется позже${restrictionDetail?.takeIf { it.isNotBlank() }?.let { ": $it" }.orEmpty()}. Купленное время сохранится.",
        )
        // A non-blank detail is added after " до ". For example, "21:00" makes the message end in
        // "до 21:00.".
        RestrictionScreenReason.QUIET_HOURS -> RestrictionScreenContent(
            title = "Сейчас тихие часы",
            message = "Пока нельзя открыть $appName${restrictionDetail?.takeIf { it.isNotBlank() }?.let { " до $it" }.orEmpty()}. Купленное время сохранится.",
        )
        RestrictionScreenReason.FOCUS_EVENT -> RestrictionScreenContent(
            title = "Сейчас важно сосредоточиться",
            message = "$appName пока отдохнёт${restrictionDetail?.takeIf { it.isNotBlank() }?.let { ": $it" }.orEmpty()}. Вернуться можно после события.",
        )
        // A non-blank detail becomes the whole message. Otherwise the fixed family-time text is
        // used.
        RestrictionScreenReason.DEVICE_PAUSE -> RestrictionScreenContent(
            title = "Гаджет на паузе",
            message = restrictionDetail?.takeIf { it.isNotBlank() }
                ?: "Сейчас семейное время. Взрослый скоро снова откроет приложения.",
        )
    }
}

/**
 * Only ACTIVE_SESSION_REQUIRED with a non-blank application id allows a purchase. Every other
 * reason returns false even when an id is present.
 */
internal fun restrictionAllowsPurchase(reason: RestrictionScreenReason, applicationId: String?): Boolean =
    reason == RestrictionScreenReason.ACTIVE_SESSION_REQUIRED && !applicationId.isNullOrBlank()

/**
 * Returns true only for DEVICE_PAUSE when the events evaluated at now give a mode other than
 * "PAUSE". Any other reason returns false without evaluating. A new policy is built on each call,
 * and now can be passed in to check a fixed moment.
 */
internal fun devicePauseRestrictionResolved(
    reason: RestrictionScreenReason,
    restrictions: List<DigitalTimeEventRestriction>,
    now: Instant = Instant.now(),
): Boolean =
    reason == RestrictionScreenReason.DEVICE_PAUSE &&
        DigitalTimeAvailabilityPolicy().evaluateEvents(restrictions, now).mode != "PAUSE"

@Composable
private fun LimitReachedScreen(
    content: RestrictionScreenContent,
    onClose: () -> Unit,
) {
    // Back calls onClose just like the button does, so leaving the screen always goes through the
    // caller's handler.
    BackHandler(onBack = onClose)
    MaterialTheme(typography = childFeltTypography) {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .feltTexture(),
            color = ChildFeltColors.background,
        ) {
            // The outer column is centred vertically, with 20dp between the card and the button.
            Column(
                modifier = Modifier.padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Title and message share one card, and only the title is bold, in the darker ink
                // colour.
                FeltCard {
                    Column(
                        modifier = Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            content.title,
                            color = ChildFeltColors.ink,
                            style = MaterialTheme.typography.headlineMedium,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                        )
                        Text(
                            content.message,
                            color = ChildFeltColors.softInk,
                            style = MaterialTheme.typography.bodyLarge,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
                FeltLinkButton(
                    onClick = onClose,
                ) {
                    Text("Понятно")
                }
            }
        }
    }
}
