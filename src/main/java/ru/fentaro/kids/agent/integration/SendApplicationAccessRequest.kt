/*
 * Asks the controller to request access to one application and returns the resulting assistance
 * request.
 */
package ru.fentaro.kids.agent.integration

internal suspend fun sendApplicationAccessRequest(
    controller: RestrictedApplicationPurchaseController,
    applicationId: String,
): DeviceChildAssistanceRequest =
    controller.requestApplicationAccess(applicationId)
