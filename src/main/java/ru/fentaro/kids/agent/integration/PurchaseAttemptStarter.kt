/*
 * Prepares an attempt for the duration, then purchases and starts it through the controller.
 */
package ru.fentaro.kids.agent.integration

internal suspend fun startPurchaseAttempt(
    controller: RestrictedApplicationPurchaseController,
    applicationId: String,
    durationSeconds: Int,
) {
    val attempt = controller.prepareAttempt(
        applicationId = applicationId,
        durationSeconds = durationSeconds,
    )
    // Runs only after prepareAttempt returns, and exceptions from either step reach the caller.
    controller.purchaseAndStart(
        applicationId = applicationId,
        attempt = attempt,
    )
}
