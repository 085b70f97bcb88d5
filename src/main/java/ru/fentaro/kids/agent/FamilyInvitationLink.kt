/*
 * Takes a family invitation token from an https link whose host matches the allowed host, ignoring
 * case, and whose path is /invite or lies under it. Both the fragment and the query are split into
 * decoded name-value pairs. token is preferred over family_invite, and values shorter than 20 or
 * longer than 256 characters give null.
 */
package ru.fentaro.kids.agent

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

fun familyInvitationToken(dataUrl: String?, allowedHost: String): String? {
    // Any exception while parsing or decoding becomes null rather than propagating.
    return runCatching {
        if (dataUrl == null) return@runCatching null
        val uri = URI(dataUrl)
        val allowedPath = uri.path == "/invite" || uri.path.startsWith("/invite/")
        if (uri.scheme != "https" || allowedHost.isBlank()) return@runCatching null
        if (!uri.host.equals(allowedHost, ignoreCase = true)) return@runCatching null
        if (!allowedPath) return@runCatching null
        // Parameters may come from both the fragment and the query string
        val parameters =
            sequenceOf(uri.fragment, uri.query)
                .filterNotNull()
                .flatMap { value -> value.split('&').asSequence() }
                .mapNotNull { parameter ->
                    val separator = parameter.indexOf('=')
                    // Drops parts with no '=' or with an empty name, such as "token" or "=abc".
                    if (separator < 1) return@mapNotNull null
                    // Fragment pairs come before query pairs, and toMap keeps the last value for a
                    // name. So with #token=A and ?token=B, the query value B wins.
                    URLDecoder.decode(parameter.substring(0, separator), StandardCharsets.UTF_8) to
                        URLDecoder.decode(parameter.substring(separator + 1), StandardCharsets.UTF_8)
                }
                .toMap()
        (parameters["token"] ?: parameters["family_invite"])
            ?.takeIf { it.length in 20..256 }
    }.getOrNull()
}
