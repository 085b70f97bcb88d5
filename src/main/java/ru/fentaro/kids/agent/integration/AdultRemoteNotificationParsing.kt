/*
 * Parses push data maps into AdultRemoteNotification values and limits their open destination to
 * relative paths under /parent.
 */
package ru.fentaro.kids.agent.integration

import java.net.URI

const val DEFAULT_PARENT_NOTIFICATION_URL = "/parent/?notifications=open"

fun adultRemoteNotification(
    data: Map<String, String>
): AdultRemoteNotification? {
    // Any other message type, or a missing or blank delivery_id, subscription_id, title or body,
    // yields null; a rejected url falls back to the default.
    if (data["type"] != "ADULT_NOTIFICATION") {
        return null
    }

    return AdultRemoteNotification(
        deliveryId = data["delivery_id"]?.takeIf(String::isNotBlank) ?: return null,
        subscriptionId = data["subscription_id"]?.takeIf(String::isNotBlank) ?: return null,
        title = data["title"]?.takeIf(String::isNotBlank) ?: return null,
        body = data["body"]?.takeIf(String::isNotBlank) ?: return null,
        url = parentNotificationDestination(data["url"]) ?: DEFAULT_PARENT_NOTIFICATION_URL,
        severity = data["severity"].orEmpty()
    )
}

fun parentNotificationDestination(rawUrl: String?): String? {
    val destination = rawUrl?.trim()?.takeIf(String::isNotEmpty) ?: return null
    if (destination.any(Char::isISOControl) || destination.contains('\\')) return null
    val uri = runCatching { URI(destination) }.getOrNull() ?: return null
    val path = uri.path.orEmpty()
    // Accepted only if relative, without authority and already normalized, so "/parent/../x" and
    // "//host/parent" are rejected while "/parent?x=1" passes.
    val isParentDestination =
        !uri.isAbsolute &&
        uri.rawAuthority == null &&
        uri.normalize().path == path &&
        (path == "/parent" || path.startsWith("/parent/"))
    return destination.takeIf { isParentDestination }
}
