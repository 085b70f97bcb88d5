/*
 * Runs a Compose screen where a child buys time for one restricted app with stars, starts or
 * resumes a session already opened for it, or asks an adult to allow the app. Offer data comes
 * from RestrictedApplicationPurchaseController on the IO dispatcher and is kept in state holders
 * keyed on the application id. The purchase button runs startPurchaseAttempt and hands control
 * back through onSessionReady. The access-request button sets a flag, and that flag starts a
 * five-second polling loop for the adult's answer. Plain helpers below map session status,
 * minutes, unavailability reasons and error codes to the labels shown, and
 * settleOtherActiveSessionBeforeStart closes another app's active session before a new one starts.
 */
package ru.fentaro.kids.agent.integration

import android.content.Context
import android.util.Log

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.fentaro.kids.agent.accessibility.SoftControlRuntime
import ru.fentaro.kids.agent.persistence.ActiveDeviceSessionStore

/**
 * Log tag used only when a poll for the adult's answer fails.
 */
private const val ACCESS_REQUEST_TAG = "ApplicationAccessRequest"

@Composable
fun RestrictedApplicationPurchaseScreen(
    applicationId: String,
    applicationName: String,
    onClose: () -> Unit,
    onSessionReady: () -> Unit
) {
    val context = LocalContext.current
    // One controller per context, so recompositions reuse it instead of building a new one each
    // frame.
    val controller = remember(context) { RestrictedApplicationPurchaseController(context) }
    val scope = rememberCoroutineScope()
    // All screen state below is keyed on applicationId, so opening the screen for a different app
    // resets the offer, flags, error and minutes together.
    val offer = remember(applicationId) { mutableStateOf<RestrictedApplicationOffer?>(null) }
    val loading = remember(applicationId) { mutableStateOf(true) }
    val buying = remember(applicationId) { mutableStateOf(false) }
    val sendingAccessRequest = remember(applicationId) { mutableStateOf(false) }
    val accessRequestSent = remember(applicationId) { mutableStateOf(false) }
    val error = remember(applicationId) { mutableStateOf<String?>(null) }
    val minutes = remember(applicationId) { mutableIntStateOf(0) }
    // Derived again on every recomposition; while no offer is loaded the null session maps to
    // PURCHASE.
    val action = restrictedApplicationAction(offer.value?.openSession)

    // Marks the screen as loading, clears the error and fetches the offer off the main thread (see
    // load below).
    val load = restrictedApplicationLoadAction(scope, loading, error, controller, applicationId, offer, accessRequestSent, minutes)

    // Loads once on first composition and again whenever the app id changes.
    LaunchedEffect(applicationId) {
        load()
    }
    // Keyed on the flag as well, so setting it to true starts the loop, and setting it to false
    // cancels a running loop and restarts the effect, which then exits at once.
    LaunchedEffect(applicationId, accessRequestSent.value) {
        if (!accessRequestSent.value) return@LaunchedEffect
        // Poll the adult's answer until the request is allowed or closed.
        while (true) {
            // Waits before each check, so the first query happens five seconds after the request
            // is sent.
            delay(5_000L)
            // A failed check is logged and counted as WAITING, so network trouble keeps the loop
            // going instead of ending it.
            val requestState = runCatching {
                loadApplicationAccessState(controller, applicationId)
            }.getOrElse {
                Log.w(ACCESS_REQUEST_TAG, "Не удалось проверить ответ взрослого", it)
                ApplicationAccessRequestState.WAITING
            }
            when (requestState) {
                ApplicationAccessRequestState.ALLOWED -> {
                    // The adult allowed the app, so the caller takes over and polling stops.
                    onSessionReady()
                    return@LaunchedEffect
                }
                ApplicationAccessRequestState.CLOSED -> {
                    // Clearing the flag turns the request button back on and ends polling; the
                    // message tells the child the adult has not allowed the app yet.
                    accessRequestSent.value = false
                    error.value = "Взрослый пока не разрешил приложение"
                    return@LaunchedEffect
                }
                ApplicationAccessRequestState.WAITING -> Unit
            }
        }
    }

    MaterialTheme(typography = childFeltTypography) {
        Box(modifier = Modifier.fillMaxSize().feltTexture(), contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    InstalledApplicationIcon(applicationId, applicationName, size = 64.dp)
                    Spacer(Modifier.width(14.dp))
                    Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                        Text(restrictedApplicationHeadline(action), color = Color.White.copy(alpha = 0.82f), style = MaterialTheme.typography.titleMedium)
                        Text(applicationName, color = Color.White, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.headlineMedium)
                    }
                }
                Spacer(Modifier.height(20.dp))
                FeltCard(modifier = Modifier.fillMaxWidth()) {
                    // Three states: a spinner while loading, the offer content once an offer
                    // exists, or an error text with a retry button when the load left no offer.
                    if (loading.value) {
                        Box(modifier = Modifier.fillMaxWidth().padding(28.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = ChildFeltColors.ink)
                        }
                    } else offer.value?.let { value ->
                        if (value.openSession == null) {
                            // The purchase picker is shown only when no session is open; changing
                            // the minutes also clears an old error.
                            PurchaseOfferContent(
                                offer = value,
                                selectedMinutes = minutes.intValue,
                                enabled = !buying.value,
                                onMinutesChange = {
                                    minutes.intValue = it
                                    error.value = null
                                }
                            )
                        } else {
                            // With a reserved or active session the card shows the time left, and
                            // no picker.
                            ExistingSessionContent(value.openSession)
                        }
                    } ?: Column(
                        modifier = Modifier.padding(10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Generic load-failure text is used when no specific error message is set.
                        Text(error.value ?: "Не удалось загрузить покупку", color = ChildFeltColors.ink, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
                        // Retry runs the same load() path as the first load.
                        OutlinedButton(onClick = load) { Text("Повторить") }
                    }
                }
                // Messages and action buttons appear only once an offer exists, so a failed first
                // load shows only the retry card.
                offer.value?.let { value ->
                    val cost = if (action == RestrictedApplicationAction.PURCHASE && minutes.intValue > 0) {
                        // The price is computed only for a new purchase of a positive number of
                        // minutes. requireNotNull means the policy must carry both tariff fields
                        // whenever that price is shown.
                        calculateChildSessionCost(
                            requireNotNull(value.policy.tariffPoints),
                            requireNotNull(value.policy.tariffUnitSeconds),
                            minutes.intValue * 60
                        )
                    } else 0
                    // Purchase and request errors are shown here, under the card, while an offer
                    // is on screen.
                    error.value?.let {
                        Text(it, modifier = Modifier.padding(top = 14.dp), color = Color.White, textAlign = TextAlign.Center)
                    }
                    // Explains either that the purchase waits for the family schedule or that the
                    // time counts only for this app from launch.
                    Text(
                        if (value.digitalTimeBlocked) {
                            "Покупка откроется после семейного расписания · время не пропадёт"
                        } else {
                            "Только для $applicationName · время начнётся после запуска"
                        },
                        modifier = Modifier.padding(top = 14.dp).padding(horizontal = 4.dp),
                        color = Color.White.copy(alpha = 0.88f),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(Modifier.height(16.dp))
                    // The main button is on only when the family schedule does not block apps, no
                    // purchase is in flight, and there is either an open session to start or
                    // resume (no new stars) or at least one minute chosen.
                    val canPurchase = !value.digitalTimeBlocked &&
                        (value.openSession != null || minutes.intValue > 0) &&
                        !buying.value
                    // For an open session it sends that session's full purchasedSeconds, for
                    // example 900 for a 15-minute reservation, not the time remaining. Otherwise
                    // it sends the chosen minutes times 60, so 10 minutes gives 600.
                    Button(
                        onClick = {
                            val purchaseSeconds = value.openSession?.purchasedSeconds ?: minutes.intValue * 60
                            buying.value = true
                            error.value = null
                            scope.launch {
                                // Success hands off to onSessionReady. On failure the code maps to
                                // a child-facing message. The purchase calls the server, so it runs
                                // on IO.
                                runCatching {
                                    withContext(Dispatchers.IO) { startPurchaseAttempt(controller, applicationId, purchaseSeconds) }
                                }
                                    .onSuccess { onSessionReady() }
                                    .onFailure { failure ->
                                        error.value = restrictionPurchaseError(failure)
                                        // These two server codes mean the offer on screen is out
                                        // of date, so it is fetched again and the minutes are
                                        // reset by the same rule load() uses. If that reload
                                        // fails, the purchase error stays and the old offer
                                        // remains.
                                        if (restrictionPurchaseNeedsOfferRefresh(failure)) {
                                            runCatching { withContext(Dispatchers.IO) { loadRestrictedOffer(controller, applicationId) } }
                                                .onSuccess {
                                                    offer.value = it
                                                    minutes.intValue = if (it.openSession == null) {
                                                        min(15, it.maximumMinutes).coerceAtLeast(0)
                                                    } else {
                                                        restrictedApplicationSessionMinutes(it.openSession)
                                                    }
                                                }
                                        }
                                    }
                                // Cleared after both outcomes, which turns the button back on
                                // after a failure.
                                buying.value = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth().stitchedBorder(Color.White.copy(alpha = 0.75f), 12.dp),
                        enabled = canPurchase,
                        shape = RoundedCornerShape(15.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ChildFeltColors.coral,
                            contentColor = Color.White,
                            disabledContainerColor = ChildFeltColors.coral.copy(alpha = 0.45f)
                        ),
                        contentPadding = PaddingValues(vertical = 13.dp)
                    ) {
                        // The spinner takes priority, then the schedule block, then a label chosen
                        // by the action.
                        if (buying.value) CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
                        else if (value.digitalTimeBlocked) Text("Сейчас время без приложений")
                        else when (action) {
                            // With zero minutes chosen there is nothing to buy today, so the
                            // button shows that time is unavailable instead of a price.
                            RestrictedApplicationAction.PURCHASE -> if (minutes.intValue > 0) {
                                Text("Купить ${minutes.intValue} мин. за ")
                                StarAmount(cost, size = 25.dp)
                            } else Text("Сегодня время недоступно")
                            RestrictedApplicationAction.START_RESERVED -> Text("Запустить ${minutes.intValue} мин.")
                            RestrictedApplicationAction.RESUME_ACTIVE -> Text("Продолжить")
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    // Sends one access request. It stays off while a purchase or a request is in
                    // flight, and once a request is pending, so the child cannot send duplicates.
                    OutlinedButton(
                        onClick = {
                            sendingAccessRequest.value = true
                            error.value = null
                            scope.launch {
                                runCatching { withContext(Dispatchers.IO) { sendApplicationAccessRequest(controller, applicationId) } }
                                    .onSuccess {
                                        // Setting the flag is what starts the polling effect
                                        // above.
                                        accessRequestSent.value = true
                                        error.value = null
                                    }
                                    .onFailure { error.value = restrictionPurchaseError(it) }
                                // Cleared after both outcomes so the spinner always goes away.
                                sendingAccessRequest.value = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !buying.value && !sendingAccessRequest.value && !accessRequestSent.value,
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = Color.White,
                            disabledContentColor = Color.White.copy(alpha = 0.72f)
                        ),
                        shape = RoundedCornerShape(15.dp),
                        contentPadding = PaddingValues(vertical = 12.dp)
                    ) {
                        if (sendingAccessRequest.value) CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        ) else Text(
                            text = if (accessRequestSent.value) {
                                "Просьба отправлена взрослым"
                            } else {
                                "Попросить разрешить приложение"
                            },
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // Shown while a request is pending, telling the child the screen opens by
                    // itself after the adult answers.
                    if (accessRequestSent.value) {
                        Text(
                            text = "Экран откроется сам после ответа взрослого · просьба действует 3 дня",
                            modifier = Modifier.padding(start = 8.dp, top = 8.dp, end = 8.dp),
                            color = Color.White.copy(alpha = 0.82f),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                Spacer(Modifier.height(6.dp))
                // Leaves through onClose, whatever the loading or purchase state.
                FeltLinkButton(onClick = onClose) { Text("Назад к приложениям") }
            }
        }
    }
}

// Marks the screen as loading, clears the error and fetches the offer off the main thread. On
// success it restores the "request sent" flag from any open access request, which restarts
// polling after a reload. On failure only the error is set and any earlier offer value is
// kept. Either way loading ends afterwards.
internal fun loadRestrictedApplicationOffer(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    controller: RestrictedApplicationPurchaseController,
    applicationId: String,
    offer: MutableState<RestrictedApplicationOffer?>,
    accessRequestSent: MutableState<Boolean>,
    selectedMinutes: MutableIntState,
) {
    loading.value = true
    errorMessage.value = null
    scope.launch {
        runCatching { withContext(Dispatchers.IO) { controller.loadOffer(applicationId) } }
            .onSuccess {
                offer.value = it
                accessRequestSent.value = it.openAccessRequest != null
                selectedMinutes.intValue = if (it.openSession == null) {
                    // Default choice is 15 minutes, capped by the day's maximum and floored at
                    // zero: a maximum of 10 gives 10, 40 gives 15, and -5 gives 0.
                    min(15, it.maximumMinutes).coerceAtLeast(0)
                } else {
                    // With a session already open, the minutes show what is left on it rather
                    // than a new purchase amount.
                    restrictedApplicationSessionMinutes(it.openSession)
                }
            }
            .onFailure { errorMessage.value = restrictionPurchaseError(it) }
        loading.value = false
    }
}

/**
 * Only the exact statuses RESERVED and ACTIVE count; a null session or any other status falls back
 * to a new purchase.
 */
fun restrictedApplicationAction(openSession: DeviceGameSession?): RestrictedApplicationAction = when (openSession?.status) {
    "RESERVED" -> RestrictedApplicationAction.START_RESERVED
    "ACTIVE" -> RestrictedApplicationAction.RESUME_ACTIVE
    else -> RestrictedApplicationAction.PURCHASE
}

/**
 * Headline above the app name, chosen one-to-one from the action.
 */
fun restrictedApplicationHeadline(action: RestrictedApplicationAction): String = when (action) {
    RestrictedApplicationAction.PURCHASE -> "Время для приложения"
    RestrictedApplicationAction.START_RESERVED -> "Время уже куплено"
    RestrictedApplicationAction.RESUME_ACTIVE -> "Можно продолжить"
}

// Remaining seconds rounded up to whole minutes.
fun restrictedApplicationSessionMinutes(session: DeviceGameSession): Int =
    ((session.purchasedSeconds - session.usedSeconds).coerceAtLeast(0) + 59) / 60

/**
 * Returns the first ACTIVE session on this device for a different app. The target app's own
 * session is excluded, so resuming it does not count as a switch.
 */
fun findOtherActiveSession(
    sessions: List<DeviceGameSession>,
    deviceId: String,
    applicationId: String
): DeviceGameSession? = sessions.firstOrNull {
    it.deviceId == deviceId && it.applicationId != applicationId && it.status == "ACTIVE"
}

/**
 * Returns null when no other app holds an active session on this device. If the local session
 * store does not track that session, the server settles it from its own usedSeconds and local
 * state is wiped. If the store does track it, it is settled from the live remaining time. Failures
 * from either path reach the caller as exceptions.
 */
suspend fun settleOtherActiveSessionBeforeStart(
    context: Context,
    api: DeviceApiClient,
    credentials: DeviceCredentials,
    sessions: List<DeviceGameSession>,
    targetApplicationId: String
): DeviceGameSession? {
    val activeSession = findOtherActiveSession(sessions, credentials.deviceId, targetApplicationId)
        ?: return null
    val applicationContext = context.applicationContext
    val store = ActiveDeviceSessionStore(applicationContext)
    val runtimeState = store.load()
    if (runtimeState?.sessionId != activeSession.id) {
        // The operation id is built from "switch", the session id and its used seconds, so
        // retrying the same switch reuses the same id.
        val settledSession = api.settleGameSession(
            credentials,
            activeSession.id,
            activeSession.usedSeconds,
            DeviceSessionRuntimeCoordinator.stableOperationId(
                "switch",
                activeSession.id,
                activeSession.usedSeconds
            )
        )
        // Local state is cleared only after the server call returns; if settling throws, the store
        // and the accessibility runtime are left as they were.
        store.clear()
        SoftControlRuntime.clear()
        return settledSession
    }

    // Reaching here means the stored state belongs to this session. The accessibility snapshot is
    // used only if it watches the same app package; otherwise the stored remaining time is used.
    val accessibilitySnapshot = SoftControlRuntime.snapshot()
        .takeIf { it.targetPackageName == activeSession.applicationId }
    val runtimeRemainingMillis = accessibilitySnapshot
        ?.remainingMillis
        ?: runtimeState.remainingMillis
    // getOrThrow rethrows a failed settle, and requireNotNull then demands that the result carries
    // a session.
    val result = DeviceSessionRuntimeCoordinator.settleNow(applicationContext, runtimeRemainingMillis).getOrThrow()
    val settledSession = requireNotNull(result.session)
    SoftControlRuntime.clear()
    return settledSession
}

/**
 * Shows remaining minutes rounded up. For example, 900 purchased and 840 used gives (60 + 59) / 60
 * = 1 minute, and 900 used gives 0. It also says no new stars will be spent.
 */
@Composable
private fun ExistingSessionContent(session: DeviceGameSession) {
    val minutes = restrictedApplicationSessionMinutes(session)
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(
            "$minutes минут уже готовы",
            color = ChildFeltColors.ink,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineSmall
        )
        Text(
            "Новые звёзды списываться не будут",
            color = ChildFeltColors.softInk,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Splits the preset minutes into a row of quick choices plus at most one wide "maximum" button. It
 * prices the current choice and shows the balance left after it, or a reason text when nothing can
 * be bought today.
 */
@Composable
private fun PurchaseOfferContent(
    offer: RestrictedApplicationOffer,
    selectedMinutes: Int,
    enabled: Boolean,
    onMinutesChange: (Int) -> Unit
) {
    // Presets are rebuilt only when the day's maximum changes.
    val presets = remember(offer.maximumMinutes) { childPurchasePresetMinutes(offer.maximumMinutes) }
    val quickPresets = presets.filter { it in QUICK_PRESET_MINUTES }
    // The wide button takes the first preset outside the quick set. If the presets were 5, 10, 15,
    // 30 and 45, the row shows the first four and the wide button shows 45.
    val maximumPreset = presets.firstOrNull { it !in quickPresets }
    // Zero minutes costs nothing and skips the tariff fields, which are required only for a real
    // price.
    val selectedCost = if (selectedMinutes > 0) {
        calculateChildSessionCost(
            requireNotNull(offer.policy.tariffPoints),
            requireNotNull(offer.policy.tariffUnitSeconds),
            selectedMinutes * 60
        )
    } else 0
    // Floored at zero, so a price above the balance shows 0 left rather than a negative number: 3
    // stars and a cost of 5 give 0.
    val starsAfter = (offer.availableStars - selectedCost).coerceAtLeast(0)

    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                Text(
                    "Сколько времени?",
                    color = ChildFeltColors.ink,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    "Можно купить до ${offer.maximumMinutes} мин. сегодня",
                    color = ChildFeltColors.softInk,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            StarAmount(offer.availableStars, size = 24.dp)
        }
        // A maximum of zero or less replaces the picker with the first matching reason from
        // unavailablePurchaseMessage.
        if (offer.maximumMinutes <= 0) {
            Text(
                unavailablePurchaseMessage(offer),
                modifier = Modifier.padding(vertical = 18.dp),
                color = ChildFeltColors.ink,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge
            )
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                quickPresets.forEach { minutes ->
                    val selected = minutes == selectedMinutes
                    // The chosen preset is highlighted by exact match; a chosen value that is not
                    // a preset highlights no button.
                    Button(
                        onClick = { onMinutesChange(minutes) },
                        modifier = Modifier.weight(1f),
                        enabled = enabled,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (selected) ChildFeltColors.today else ChildFeltColors.paperLight,
                            contentColor = ChildFeltColors.ink
                        ),
                        contentPadding = PaddingValues(horizontal = 4.dp)
                    ) {
                        Text("$minutes мин", fontWeight = FontWeight.Bold, maxLines = 1)
                    }
                }
            }
            // Shown only when some preset falls outside the quick set.
            if (maximumPreset != null) {
                val selected = maximumPreset == selectedMinutes
                Button(
                    onClick = { onMinutesChange(maximumPreset) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (selected) ChildFeltColors.today else ChildFeltColors.paperLight,
                        contentColor = ChildFeltColors.ink
                    )
                ) {
                    Text(
                        "Максимум · $maximumPreset мин",
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Live summary of the current choice and its price in stars.
                Text(
                    "$selectedMinutes мин. = $selectedCost ★",
                    color = ChildFeltColors.ink,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "Останется $starsAfter ★",
                    color = ChildFeltColors.softInk,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/**
 * Checks are ordered and the first match wins: schedule block, then no stars, then a spend limit
 * of exactly zero, then an entertainment quota that is known and used up. A null quota skips that
 * check. If none of these match, the fallback says there is not enough for 5 minutes.
 */
fun unavailablePurchaseMessage(offer: RestrictedApplicationOffer): String = when {
    offer.digitalTimeBlocked -> "Сейчас время без приложений — купленное время сохранится"
    offer.availableStars <= 0 -> "Сначала заработай звёзды"
    offer.remainingSpendToday == 0 -> "На сегодня покупки закончились"
    offer.remainingEntertainmentSecondsToday != null &&
        offer.remainingEntertainmentSecondsToday <= 0 -> "На сегодня цифровое время закончилось"
    else -> "Пока не хватает на 5 минут"
}

/**
 * Only these two server codes trigger a reload; anything that is not a DeviceApiException has a
 * null code and gives false.
 */
fun restrictionPurchaseNeedsOfferRefresh(error: Throwable): Boolean = when ((error as? DeviceApiException)?.errorCode) {
    "active_game_session_exists", "digital_time_unavailable" -> true
    else -> false
}

/**
 * Strictly positive: exactly 0 ms left does not allow opening.
 */
fun canOpenRestrictedApplication(remainingMillis: Long): Boolean = remainingMillis > 0L

/**
 * Known server codes get specific texts, and any other server error gets the generic network text.
 * IllegalState and IllegalArgument errors, such as those from requireNotNull, check or getOrThrow,
 * show their own message when it is not blank, or a preparation-failure text. All other throwables
 * get the generic network text.
 */
fun restrictionPurchaseError(error: Throwable): String = when {
    error is DeviceApiException && error.errorCode == "active_game_session_exists" ->
        "Не удалось переключить приложение. Попробуй ещё раз."
    error is DeviceApiException && error.errorCode == "insufficient_stars" ->
        "Не хватает звёзд для этой покупки"
    error is DeviceApiException && error.errorCode == "daily_star_spend_limit_exceeded" ->
        "На сегодня покупки закончились"
    error is DeviceApiException && error.errorCode == "daily_entertainment_quota_exceeded" ->
        "На сегодня цифровое время закончилось"
    error is DeviceApiException && error.errorCode == "digital_time_unavailable" ->
        "Сейчас семейное время без приложений. Попробуй позже."
    error is DeviceApiException -> "Не удалось купить время. Проверь интернет и попробуй ещё раз"
    error is IllegalStateException || error is IllegalArgumentException ->
        error.message?.takeIf { it.isNotBlank() } ?: "Не удалось подготовить покупку"
    else -> "Не удалось купить время. Проверь интернет и попробуй ещё раз"
}
