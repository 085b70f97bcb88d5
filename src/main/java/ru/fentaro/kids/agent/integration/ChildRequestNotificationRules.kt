/*
 * Turns a resolved child request into notification text and selects which fetched requests still
 * need one. detectResolvedChildRequests relies on childRequestNotificationContent, so it only ever
 * reports requests that function can render.
 */
package ru.fentaro.kids.agent.integration

internal fun childRequestNotificationContent(request: DeviceChildAssistanceRequest): ChildRequestNotificationContent? {
    // A null name, or one that is blank after trimming, becomes the generic adult label; a missing
    // responseAmount is shown as 0.
    val adultName = request.resolvedByName?.trim().orEmpty().ifBlank { "Взрослый" }
    return when {
        request.status == "FULFILLED" && request.responseKind == "GRANT_STARS" -> ChildRequestNotificationContent(
            title = (request.responseAmount ?: 0).let { "+$it ${starWord(it)}" },
            body = "$adultName ответил на твою просьбу",
        )
        request.status == "FULFILLED" && request.responseKind == "GRANT_TIME" -> ChildRequestNotificationContent(
            title = "Можно ещё немного",
            body = "$adultName добавил ${request.responseAmount ?: 0} минут",
        )
        request.status == "FULFILLED" && request.responseKind == "TASK_CREATED" -> ChildRequestNotificationContent(
            title = "Новое дело добавлено",
            body = "$adultName ответил на твою просьбу",
        )
        // A decline shows the adult's trimmed comment, or, if there is none, a default message
        // naming the adult.
        request.status == "DECLINED" -> {
            val comment = request.responseDetail?.trim().orEmpty().ifBlank {
                "$adultName увидел просьбу, но сейчас не может её выполнить"
            }
            ChildRequestNotificationContent(
                title = "Ответ на просьбу",
                body = comment,
            )
        }
        else -> null
    }
}

/**
 * Keeps requests that were being tracked as open and have not yet been announced, in their
 * incoming order. A FULFILLED request with an unrecognised responseKind is dropped because it has
 * no content.
 */
internal fun detectResolvedChildRequests(
    trackedOpenRequestIds: Set<String>,
    seenResolvedRequestIds: Set<String>,
    requests: List<DeviceChildAssistanceRequest>,
): List<DeviceChildAssistanceRequest> = requests.filter { request ->
    request.id in trackedOpenRequestIds &&
        request.id !in seenResolvedRequestIds &&
        request.status in setOf("FULFILLED", "DECLINED") &&
        childRequestNotificationContent(request) != null
}
