/*
 * Holds one child assistance request with its status and any resolution details, which stay null
 * until the request is resolved.
 */
package ru.fentaro.kids.agent.integration

data class DeviceChildAssistanceRequest(
    val id: String,
    val kind: String,
    val message: String?,
    val status: String,
    val createdAt: String,
    val resolvedAt: String?,
    val resolvedByName: String?,
    val responseKind: String?,
    val responseAmount: Int?,
    val responseDetail: String?,
    val targetApplicationId: String? = null,
    val targetApplicationName: String? = null,
)
