/*
 * Runs a child device's flow for getting into a restricted application, either by spending wallet
 * points on a timed session or by asking an adult to unlock it. A caller uses prepareAttempt to
 * get a stored attempt, loadOffer to show prices and limits, and then purchaseAndStart. The unlock
 * path goes through requestApplicationAccess and is polled with applicationAccessRequestState.
 * Every method that calls the server loads credentials on demand, and failures surface as
 * exceptions from check, require and error.
 */
package ru.fentaro.kids.agent.integration

import android.content.Context
import ru.fentaro.kids.agent.accessibility.AccessibilitySettingsManager
import ru.fentaro.kids.agent.accessibility.SoftControlRuntime
import ru.fentaro.kids.agent.persistence.ActiveDeviceSessionStore
import ru.fentaro.kids.agent.persistence.DeviceApplicationPolicyStore
import ru.fentaro.kids.agent.persistence.DeviceCredentialStore
import ru.fentaro.kids.agent.platform.usage.UsageAccessManager

class RestrictedApplicationPurchaseController(
    context: Context,
    private val api: DeviceApiClient = DeviceApiClient(),
) {
    /**
     * The stores are built from the application context, so the controller never holds the
     * caller's shorter-lived context.
     */
    private val applicationContext = context.applicationContext
    private val credentialStore = DeviceCredentialStore(applicationContext)
    private val activeSessionStore = ActiveDeviceSessionStore(applicationContext)
    private val attemptStore = RestrictedPurchaseAttemptStore(applicationContext)
    private val applicationPolicyStore = DeviceApplicationPolicyStore(applicationContext)

    /**
     * Only purchaseAndStart clears the stored attempt, and only after it succeeds, so after a
     * failure this call can return the stored attempt and its operation ids again.
     */
    fun prepareAttempt(applicationId: String, durationSeconds: Int): PurchaseAttempt =
        attemptStore.getOrCreate(applicationId = applicationId, durationSeconds = durationSeconds)

    /**
     * Reads the application's policy, the wallet, any open session for this device and
     * application, and the first open unlock request. It throws if no rule exists, the mode is not
     * PAID, or a tariff field is null, and these checks run before the wallet is read.
     */
    fun loadOffer(applicationId: String): RestrictedApplicationOffer {
        val credentials = requireCredentials()
        val policy = api.listApplicationPolicies(credentials)
            .firstOrNull { it.applicationId == applicationId }
            ?: error("Для приложения ещё не настроено правило")
        check(policy.mode == "PAID") { "Покупка времени для этого приложения недоступна" }
        val tariffPoints = requireNotNull(policy.tariffPoints) { "Не настроена стоимость времени" }
        val tariffUnitSeconds = requireNotNull(policy.tariffUnitSeconds) { "Не настроен шаг цифрового времени" }
        val wallet = api.readWallet(credentials)
        val openSession = api.listOpenGameSessions(credentials)
            .firstOrNull { it.deviceId == credentials.deviceId && it.applicationId == applicationId }
        val pendingUnlockRequest = api.readChildRequests(credentials).requests.firstOrNull {
            it.kind == "APP_UNLOCK" && it.status == "OPEN" && it.targetApplicationId == applicationId
        }
        // The limit comes from the tariff together with the balance, today's spend allowance and
        // today's remaining entertainment seconds. Only its minute value reaches the offer,
        // through selectableChildPurchaseMaximum.
        val purchaseLimits = calculateChildTimePurchaseLimits(
            tariffPoints = tariffPoints,
            tariffUnitSeconds = tariffUnitSeconds,
            availableBalance = wallet.available,
            remainingSpendAllowance = wallet.remainingSpendToday,
            remainingDigitalSeconds = wallet.remainingEntertainmentSecondsToday,
        )
        return RestrictedApplicationOffer(
            policy = policy,
            availableStars = wallet.available,
            remainingSpendToday = wallet.remainingSpendToday,
            remainingEntertainmentSecondsToday = wallet.remainingEntertainmentSecondsToday,
            maximumMinutes = selectableChildPurchaseMaximum(purchaseLimits.maximumMinutes),
            openSession = openSession,
            digitalTimeBlocked = wallet.digitalTimeBlocked,
            digitalTimeBlockedUntil = wallet.digitalTimeBlockedUntil,
            openAccessRequest = pendingUnlockRequest,
        )
    }

    /**
     * The request is sent with no message, and applicationAccessRequestState later finds it by
     * kind and target.
     */
    fun requestApplicationAccess(applicationId: String): DeviceChildAssistanceRequest =
        api.createChildRequest(
            credentials = requireCredentials(),
            kind = "APP_UNLOCK",
            message = null,
            targetApplicationId = applicationId,
        )

    /**
     * Returns ALLOWED as soon as fresh policies allow the app. Otherwise it looks at the first
     * APP_UNLOCK request for this app: OPEN gives WAITING, an ALLOW_APPLICATION response triggers
     * a second policy read, and anything else, including no request, gives CLOSED.
     */
    fun applicationAccessRequestState(applicationId: String): ApplicationAccessRequestState {
        val credentials = requireCredentials()
        val refreshedRestrictions = api.readApplicationPolicies(credentials)
        if (cachePoliciesWhenAllowed(credentials, refreshedRestrictions, applicationId)) {
            return ApplicationAccessRequestState.ALLOWED
        }
        val latestRequest = api.readChildRequests(credentials).requests.firstOrNull {
            it.kind == "APP_UNLOCK" && it.targetApplicationId == applicationId
        }
        if (latestRequest?.status == "OPEN") return ApplicationAccessRequestState.WAITING
        if (latestRequest?.responseKind == "ALLOW_APPLICATION") {
            // A granted response whose policy does not yet show ALLOWED stays WAITING, so polling
            // continues instead of ending as CLOSED.
            if (cachePoliciesWhenAllowed(credentials, api.readApplicationPolicies(credentials), applicationId)) {
                return ApplicationAccessRequestState.ALLOWED
            }
            return ApplicationAccessRequestState.WAITING
        }
        return ApplicationAccessRequestState.CLOSED
    }

    /**
     * The cache is written only when the app is ALLOWED and not focus-blocked, so a read that
     * still restricts the app never replaces it. A missing policy counts as not allowed.
     */
    private fun cachePoliciesWhenAllowed(
        credentials: DeviceCredentials,
        read: DeviceApplicationPolicyRead,
        applicationId: String,
    ): Boolean {
        val policy = read.policies.firstOrNull { it.applicationId == applicationId }
        if (policy != null && policy.mode == "ALLOWED" && !policy.focusBlocked) {
            api.savePolicyCache(credentials, read, applicationPolicyStore)
            return true
        }
        return false
    }

    /**
     * Both permission checks run before any server call, so nothing is bought or started while
     * either permission is missing.
     */
    suspend fun purchaseAndStart(applicationId: String, attempt: PurchaseAttempt) {
        check(UsageAccessManager(applicationContext).isGranted()) {
            "Сначала взрослому нужно включить доступ к статистике использования"
        }
        check(AccessibilitySettingsManager(applicationContext).isGranted()) {
            "Сначала взрослому нужно включить контроль приложений"
        }
        val credentials = requireCredentials()
        val openSessions = api.listOpenGameSessions(credentials)
        val existingSession = openSessions.firstOrNull {
            it.deviceId == credentials.deviceId && it.applicationId == applicationId
        }
        // An already running or reserved session for this application is reused instead of buying a new one.
        val session = when (existingSession?.status) {
            "ACTIVE" -> requireNotNull(existingSession)
            "RESERVED" -> requireNotNull(existingSession)
            else -> api.purchaseGameSession(
                credentials,
                QueuedSessionPurchase(
                    applicationId = applicationId,
                    durationSeconds = attempt.durationSeconds,
                    operationId = attempt.purchaseOperationId,
                    createdAtEpochMillis = System.currentTimeMillis(),
                ),
            )
        }
        // This runs after the session is chosen and before it starts, and it receives the same
        // open-session list read above.
        settleOtherActiveSessionBeforeStart(applicationContext, api, credentials, openSessions, applicationId)
        // A reused ACTIVE session is not started again. A RESERVED or newly bought session is
        // started with the attempt's startOperationId.
        val readySession = if (session.status == "ACTIVE") {
            session
        } else {
            api.startGameSession(credentials, session.id, attempt.startOperationId)
        }
        check(readySession.status == "ACTIVE") { "Сервер не подтвердил запуск времени" }
        // The remaining time comes from the locally synchronized session, not from the server
        // object, and it feeds both the check and SoftControlRuntime.
        val localSession = activeSessionStore.synchronize(readySession)
        check(canOpenRestrictedApplication(localSession.remainingMillis)) { "Купленное время уже закончилось" }
        SoftControlRuntime.configure(localSession.applicationId, localSession.remainingMillis)
        // This runs only after every check has passed, so any earlier exception leaves the attempt
        // stored.
        attemptStore.clear(attempt.purchaseOperationId)
    }

    /**
     * All server-calling methods use this, and it throws IllegalStateException when the store
     * holds no credentials.
     */
    private fun requireCredentials(): DeviceCredentials =
        checkNotNull(credentialStore.load().credentials) { "Устройство ещё не привязано к ребёнку" }
}
