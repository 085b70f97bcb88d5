/*
 * Fetches the current offer for one application from the purchase controller.
 */
package ru.fentaro.kids.agent.integration

internal suspend fun loadRestrictedOffer(
    controller: RestrictedApplicationPurchaseController,
    applicationId: String,
): RestrictedApplicationOffer = controller.loadOffer(applicationId)
