/*
 * Loads an application's restricted offer by delegating straight to the controller.
 */
package ru.fentaro.kids.agent.integration

suspend fun loadRestrictedOffer(
    controller: RestrictedApplicationPurchaseController,
    applicationId: String,
): RestrictedApplicationOffer {
    return controller.loadOffer(applicationId)
}
