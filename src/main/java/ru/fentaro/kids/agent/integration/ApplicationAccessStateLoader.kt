/*
 * Asks the purchase controller for the access request state of one application.
 */
package ru.fentaro.kids.agent.integration

internal suspend fun loadApplicationAccessState(
    controller: RestrictedApplicationPurchaseController,
    applicationId: String,
): ApplicationAccessRequestState =
    controller.applicationAccessRequestState(applicationId)
