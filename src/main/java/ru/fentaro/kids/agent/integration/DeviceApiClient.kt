/*
 * Wraps the family server's HTTP JSON API for the device agent. Almost every method follows the
 * same steps: it normalizes the server root, builds a DeviceHttpRequest, sends it through the
 * injected DeviceHttpTransport, passes the response through requireSuccess and parses the JSON
 * body into domain objects. Each endpoint uses one of four authorization styles: no header, a
 * "Bearer" adult access or account token, a "Device" token from DeviceCredentials, or a "Native"
 * push receipt token. A non-2xx status becomes a DeviceApiException carrying the server's error
 * code and message, and a malformed server URL throws before any request is sent. The class keeps
 * no state beyond the transport, so calls do not depend on each other, except that a few pass
 * values that earlier calls returned. The file also declares the response header name for the
 * device policy revision.
 */
package ru.fentaro.kids.agent.integration

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.json.JSONArray
import org.json.JSONObject
import ru.fentaro.kids.domain.DigitalTimeBlockInterval
import ru.fentaro.kids.domain.DigitalTimeEventRestriction

internal const val POLICY_REVISION_HEADER = "X-Device-Policy-Revision"

/**
 * Every method except shoppingUpdates returns whatever transport.execute produces, on the calling
 * thread, so blocking behaviour and threading are decided by the transport and the caller.
 */
class DeviceApiClient(
    private val transport: DeviceHttpTransport
) {
    /**
     * The no-argument constructor wires in UrlConnectionDeviceHttpTransport. The primary
     * constructor accepts any DeviceHttpTransport and is the only way to replace the network I/O
     * used by all methods except shoppingUpdates.
     */
    constructor() : this(UrlConnectionDeviceHttpTransport())

    /**
     * Unauthenticated GET of the profiles for one family, with familyId placed directly in the
     * query string. The body must be a top-level JSON array. Required keys are read with
     * getString, so a single item missing id, family_id, family_name, kind, display_name or role
     * throws JSONException and fails the whole call; the item is not skipped.
     */
    fun listDevProfiles(serverUrl: String, familyId: String): List<DevProfile> {
        val root = normalizeServerUrl(serverUrl)
        val body = requireSuccess(
            transport.execute(
                DeviceHttpRequest(
                    method = "GET",
                    url = "$root/api/v1/dev/profiles?family_id=$familyId"
                )
            )
        ).body
        // JSONArray's constructor throws JSONException when the 2xx body is not an array, for
        // example an object or an empty string.
        val array = JSONArray(body)
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                // The two avatar fields go through optionalString, so an absent key, a JSON null
                // or a blank string all become null, while the other fields are mandatory.
                add(
                    DevProfile(
                        id = item.getString("id"),
                        familyId = item.getString("family_id"),
                        familyName = item.getString("family_name"),
                        kind = item.getString("kind"),
                        displayName = item.getString("display_name"),
                        avatarKey = item.optionalString("avatar_key"),
                        avatarColor = item.optionalString("avatar_color"),
                        role = item.getString("role")
                    )
                )
            }
        }
    }

    /**
     * Posts only the profile id, with no authorization header. The tokens are read from a nested
     * "tokens" object using the same three keys parseAdultTokens reads, so a change to the token
     * format must be made in both places.
     */
    fun createDevAdultSession(serverUrl: String, profileId: String): AdultAuthTokens {
        val root = normalizeServerUrl(serverUrl)
        val body = requireSuccess(
            transport.execute(
                DeviceHttpRequest(
                    method = "POST",
                    url = "$root/api/v1/dev/sessions/adult",
                    headers = mapOf("Content-Type" to "application/json"),
                    body = JSONObject().put("profile_id", profileId).toString()
                )
            )
        ).body
        return JSONObject(body).getJSONObject("tokens").let { tokens ->
            AdultAuthTokens(
                accessToken = tokens.getString("access_token"),
                refreshToken = tokens.getString("refresh_token"),
                expiresIn = tokens.getInt("expires_in")
            )
        }
    }

    /**
     * Dev shortcut for creating child device credentials. It sends the profile, installation,
     * device name, agent version and capability flags, and parses the reply exactly as claimDevice
     * does.
     */
    fun createDevChildSession(
        serverUrl: String,
        profileId: String,
        installationId: String,
        deviceName: String,
        agentVersion: String,
        capabilities: Map<String, Boolean>
    ): DeviceCredentials {
        val root = normalizeServerUrl(serverUrl)
        val request = JSONObject().apply {
            put("profile_id", profileId)
            put("installation_id", installationId)
            put("name", deviceName)
            put("agent_version", agentVersion)
            // JSONObject(Map) turns the capability map into a nested object with one boolean per
            // key. claimDevice and reportStatus build the same shape by putting each entry one at
            // a time.
            put("capabilities", JSONObject(capabilities))
        }
        val response = requireSuccess(
            transport.execute(
                DeviceHttpRequest(
                    method = "POST",
                    url = "$root/api/v1/dev/sessions/child",
                    headers = mapOf("Content-Type" to "application/json"),
                    body = request.toString()
                )
            )
        )
        // The credentials keep the normalized root rather than the raw input. Later device calls
        // re-normalize credentials.serverUrl, which leaves an already clean value unchanged.
        return parseDeviceCredentials(root, response.body)
    }

    /**
     * Only the status matters here: a 2xx returns Unit and anything else throws from
     * requireSuccess, and the response body is never read. The email is trimmed here, as it is in
     * verifyAdultLoginCode and linkNativeIdentity, so all steps send the same address.
     */
    fun requestAdultLoginCode(serverUrl: String, email: String) {
        val root = normalizeServerUrl(serverUrl)
        requireSuccess(
            transport.execute(
                DeviceHttpRequest(
                    method = "POST",
                    url = "$root/api/v1/auth/login-code/request",
                    headers = mapOf("Content-Type" to "application/json"),
                    body = JSONObject().put("email", email.trim()).toString()
                )
            )
        )
    }

    /**
     * Completes the emailed code login and reads the adult tokens from the nested "tokens" object
     * of the response.
     */
    fun verifyAdultLoginCode(serverUrl: String, email: String, code: String): AdultAuthTokens {
        val root = normalizeServerUrl(serverUrl)
        val response = requireSuccess(
            transport.execute(
                DeviceHttpRequest(
                    method = "POST",
                    url = "$root/api/v1/auth/login-code/verify",
                    headers = mapOf("Content-Type" to "application/json"),
                    body = JSONObject().put("email", email.trim())
                        .put("code", code.filter(Char::isDigit))
                        .toString()
                )
            )
        )
        return parseAdultTokens(JSONObject(response.body).getJSONObject("tokens"))
    }

    /**
     * Returns the subset of the three fixed provider keys whose flag is true in the status JSON.
     * optBoolean yields false for a missing or non-boolean value, so {"yandex":true,"vk":false}
     * gives {"yandex"}. A key the server adds beyond these three is ignored.
     */
    internal fun nativeIdentityAvailability(serverUrl: String): Set<String> {
        val root = normalizeServerUrl(serverUrl)
        val json = JSONObject(
            requireSuccess(
                transport.execute(DeviceHttpRequest("GET", "$root/api/v1/auth/android/sdk/status"))
            ).body
        )
        return listOf("yandex", "vk", "vk_email").filter { json.optBoolean(it) }.toSet()
    }

    /**
     * Sign-in through the "yandex" provider key, using the provider access token as the only
     * proof; the result type is decided by verifyNativeProvider.
     */
    internal fun verifyNativeYandex(serverUrl: String, accessToken: String): AndroidNativeAuthResult =
        verifyNativeProvider(serverUrl, "yandex", JSONObject().put("access_token", accessToken))

    /**
     * Sign-in through the "vk" provider key. The four proof values are packed by nativeVkProof and
     * sent unchanged.
     */
    internal fun verifyNativeVk(
        serverUrl: String,
        code: String,
        deviceId: String,
        verifier: String,
        state: String
    ): AndroidNativeAuthResult =
        verifyNativeProvider(serverUrl, "vk", nativeVkProof(code, deviceId, verifier, state))

    /**
     * Attaches a "yandex" identity to an existing account. accountToken authorizes the change, and
     * providerToken is the provider-side access token.
     */
    internal fun connectAccountYandex(serverUrl: String, accountToken: String, providerToken: String) {
        connectAccountIdentity(
            serverUrl,
            "yandex",
            accountToken,
            JSONObject().put("access_token", providerToken)
        )
    }

    /**
     * Attaches a "vk" identity using the same four-field proof as verifyNativeVk, authorized by
     * the account token.
     */
    internal fun connectAccountVk(
        serverUrl: String,
        accountToken: String,
        code: String,
        deviceId: String,
        verifier: String,
        state: String
    ) = connectAccountIdentity(
        serverUrl,
        "vk",
        accountToken,
        nativeVkProof(code, deviceId, verifier, state)
    )

    /**
     * Shared by both connect methods. It POSTs the provider proof to a provider-specific android
     * identity path with a Bearer account token. provider becomes a path segment, and the callers
     * pass only the fixed keys "yandex" and "vk". Success returns Unit; errors throw from
     * requireSuccess.
     */
    private fun connectAccountIdentity(
        serverUrl: String,
        provider: String,
        accountToken: String,
        body: JSONObject
    ) {
        requireSuccess(
            transport.execute(
                DeviceHttpRequest(
                    method = "POST",
                    url = "${normalizeServerUrl(serverUrl)}/api/v1/auth/account/identities/$provider/android",
                    headers = mapOf(
                        "Authorization" to "Bearer $accountToken",
                        "Content-Type" to "application/json"
                    ),
                    body = body.toString()
                )
            )
        )
    }

    /**
     * Builds the object with code, device_id, verifier and state that both the sign-in and the
     * account-connect flows send, so the two always use identical keys.
     */
    private fun nativeVkProof(
        code: String,
        deviceId: String,
        verifier: String,
        state: String
    ) = JSONObject()
        .put("code", code)
        .put("device_id", deviceId)
        .put("verifier", verifier)
        .put("state", state)

    /**
     * Takes the opaque proof string that an EmailRequired result carries, together with the
     * trimmed email and the code, and posts them to the "link" path under the android sdk prefix.
     * Unlike verifyAdultLoginCode, this method sends the code without removing non-digits. The
     * adult tokens are read from the nested "tokens" object.
     */
    internal fun linkNativeIdentity(
        serverUrl: String,
        email: String,
        code: String,
        proof: String
    ): AdultAuthTokens {
        val response = nativeIdentityRequest(
            serverUrl,
            "link",
            JSONObject().put("email", email.trim()).put("code", code).put("proof", proof)
        )
        return parseAdultTokens(response.getJSONObject("tokens"))
    }

    /**
     * One endpoint, two outcomes. If the response contains an "auth" object, its nested tokens
     * give Authenticated. Otherwise the response must contain a "proof" string, which is wrapped
     * in EmailRequired. When neither is present, getString throws JSONException.
     */
    private fun verifyNativeProvider(
        serverUrl: String,
        provider: String,
        body: JSONObject
    ): AndroidNativeAuthResult {
        val json = nativeIdentityRequest(serverUrl, "$provider/verify", body)
        return json.optJSONObject("auth")?.let { auth ->
            AndroidNativeAuthResult.Authenticated(parseAdultTokens(auth.getJSONObject("tokens")))
        } ?: AndroidNativeAuthResult.EmailRequired(json.getString("proof"))
    }

    /**
     * Common POST for every path under /api/v1/auth/android/sdk/. No authorization header is sent.
     * The body is parsed as a JSON object and returned to the caller for interpretation.
     */
    private fun nativeIdentityRequest(
        serverUrl: String,
        path: String,
        body: JSONObject
    ): JSONObject {
        val response = requireSuccess(
            transport.execute(
                DeviceHttpRequest(
                    method = "POST",
                    url = "${normalizeServerUrl(serverUrl)}/api/v1/auth/android/sdk/$path",
                    headers = mapOf("Content-Type" to "application/json"),
                    body = body.toString()
                )
            )
        )
        return JSONObject(response.body)
    }

    /**
     * Reports whether browser login is turned on. A missing or non-boolean "enabled" gives false,
     * but a non-2xx status throws instead of returning false, so callers must catch
     * DeviceApiException to treat a server error as "disabled".
     */
    fun isAndroidBrowserLoginEnabled(serverUrl: String): Boolean {
        val response = requireSuccess(
            transport.execute(
                DeviceHttpRequest(
                    method = "GET",
                    url = "${normalizeServerUrl(serverUrl)}/api/v1/auth/android/browser/status"
                )
            )
        )
        return JSONObject(response.body).optBoolean("enabled")
    }

    /**
     * Exchanges the browser login code and its verifier for adult tokens, which are read from the
     * nested "tokens" object.
     */
    fun redeemAndroidBrowserLogin(serverUrl: String, code: String, verifier: String): AdultAuthTokens {
        val response = requireSuccess(
            transport.execute(
                DeviceHttpRequest(
                    method = "POST",
                    url = "${normalizeServerUrl(serverUrl)}/api/v1/auth/android/browser/redeem",
                    headers = mapOf("Content-Type" to "application/json"),
                    body = JSONObject()
                        .put("code", code)
                        .put("verifier", verifier)
                        .toString()
                )
            )
        )
        return parseAdultTokens(JSONObject(response.body).getJSONObject("tokens"))
    }

    /**
     * Loads the public legal index once, then fetches the content of each required document by its
     * id, in two further unauthenticated GETs. If the index has no "terms" or "privacy" object,
     * the method throws a DeviceApiException with no status and no code, carrying a fixed
     * user-facing message, so callers see it the same way as a server failure.
     */
    internal fun familyInvitationDocuments(serverUrl: String): InvitationLegalDocuments {
        val root = "${normalizeServerUrl(serverUrl)}/api/v1/legal"
        val response = requireSuccess(transport.execute(DeviceHttpRequest("GET", "$root/public")))
        fun load(key: String): InvitationLegalDocument {
            // The load function re-parses the stored index body on every call. The index request
            // itself is made only once, before load runs.
            val document = JSONObject(response.body).optJSONObject(key)
                ?: throw DeviceApiException(null, null, "Документы пока недоступны. Попробуйте позже.")
            val id = document.getString("id")
            val content = JSONObject(
                requireSuccess(transport.execute(DeviceHttpRequest("GET", "$root/documents/$id/content"))).body
            )
            return InvitationLegalDocument(
                id = id,
                title = content.getString("title"),
                version = content.getInt("version"),
                body = content.getString("body")
            )
        }
        // Terms are loaded before privacy. If the terms request fails, privacy is never requested
        // and the whole call throws.
        return InvitationLegalDocuments(load("terms"), load("privacy"))
    }

    /**
     * Accepts an invitation token, optionally naming the accepted legal document. When
     * acceptedDocumentId is null, org.json's put removes the key, so the field is left out of the
     * body rather than sent as null. updateInvitedAdultProfile does the opposite by using
     * JSONObject.NULL.
     */
    fun acceptFamilyInvitation(
        serverUrl: String, token: String, acceptedDocumentId: String? = null
    ): FamilyInvitationAcceptance {
        val root = normalizeServerUrl(serverUrl)
        val response = requireSuccess(
            transport.execute(
                DeviceHttpRequest(
                    method = "POST",
                    url = "$root/api/v1/family-invitations/accept",
                    headers = mapOf("Content-Type" to "application/json"),
                    body = JSONObject()
                        .put("token", token)
                        .put("accepted_document_id", acceptedDocumentId)
                        .toString()
                )
            )
        )
        val json = JSONObject(response.body)
        // All five fields are required. The returned access token, familyId and memberId match the
        // parameters updateInvitedAdultProfile takes.
        return FamilyInvitationAcceptance(
            tokens = parseAdultTokens(json.getJSONObject("tokens")),
            familyId = json.getString("family_id"),
            memberId = json.getString("member_id"),
            relationshipKind = json.getString("relationship_kind"),
            needsProfile = json.getBoolean("needs_profile")
        )
    }

    /**
     * PATCHes the invited member's own profile with Bearer auth. The display name is trimmed. Null
     * avatar values are written as JSONObject.NULL, so avatar_key and avatar_color are always
     * present in the body, either as a string or as an explicit JSON null.
     */
    fun updateInvitedAdultProfile(
        serverUrl: String, accessToken: String, familyId: String, memberId: String,
        displayName: String, avatarKey: String?, avatarColor: String?
    ) {
        val root = normalizeServerUrl(serverUrl)
        requireSuccess(
            transport.execute(
                DeviceHttpRequest(
                    method = "PATCH", url = "$root/api/v1/families/$familyId/members/$memberId",
                    headers = mapOf(
                        "Authorization" to "Bearer $accessToken", "Content-Type" to "application/json"
                    ),
                    body = JSONObject()
                        .put("display_name", displayName.trim())
                        .put("avatar_key", avatarKey ?: JSONObject.NULL)
                        .put("avatar_color", avatarColor ?: JSONObject.NULL).toString()
                )
            )
        )
    }

    /**
     * Revocation is a PATCH that sets status to "revoked" on a path built from the family, child
     * and device ids in the credentials. It is authorized by the adult access token, not the
     * device token, and it uses the explicit serverUrl rather than credentials.serverUrl.
     */
    fun revokeChildDevice(serverUrl: String, accessToken: String, credentials: DeviceCredentials) {
        requireSuccess(
            transport.execute(
                DeviceHttpRequest(
                    method = "PATCH",
                    url = "${normalizeServerUrl(serverUrl)}/api/v1/families/${credentials.familyId}/children/${credentials.childId}/devices/${credentials.deviceId}",
                    headers = mapOf(
                        "Authorization" to "Bearer $accessToken",
                        "Content-Type" to "application/json"
                    ),
                    body = JSONObject().put("status", "revoked").toString()
                )
            )
        )
    }

    /**
     * Unlike the login calls, the refresh response carries access_token, refresh_token and
     * expires_in at the top level, so parseAdultTokens receives the whole body instead of a nested
     * "tokens" object.
     */
    fun refreshAdultSession(serverUrl: String, refreshToken: String): AdultAuthTokens {
        val root = normalizeServerUrl(serverUrl)
        val response = requireSuccess(
            transport.execute(
                DeviceHttpRequest(
                    method = "POST",
                    url = "$root/api/v1/auth/refresh",
                    headers = mapOf("Content-Type" to "application/json"),
                    body = JSONObject().put("refresh_token", refreshToken).toString()
                )
            )
        )
        return parseAdultTokens(JSONObject(response.body))
    }

    /**
     * Sends the refresh token without an authorization header. Only the status is checked.
     */
    fun logoutAdultSession(serverUrl: String, refreshToken: String) {
        val root = normalizeServerUrl(serverUrl)
        requireSuccess(
            transport.execute(
                DeviceHttpRequest(
                    method = "POST",
                    url = "$root/api/v1/auth/logout",
                    headers = mapOf("Content-Type" to "application/json"),
                    body = JSONObject().put("refresh_token", refreshToken).toString()
                )
            )
        )
    }

    /**
     * Redeems a pairing code for device credentials. When the caller passes no capabilities, all
     * four default flags are reported as true.
     */
    fun claimDevice(
        serverUrl: String,
        pairingCode: String,
        installationId: String,
        deviceName: String,
        agentVersion: String,
        capabilities: Map<String, Boolean> = mapOf(
            "usage_access" to true,
            "accessibility_soft_control" to true,
            "task_sync" to true,
            "notifications" to true
        )
    ): DeviceCredentials {
        val root = normalizeServerUrl(serverUrl)
        val request = JSONObject().apply {
            put("code", pairingCode.trim().uppercase(Locale.ROOT))
            put("installation_id", installationId)
            put("platform", "android")
            put("name", deviceName)
            put(
                "capabilities",
                JSONObject().apply { capabilities.forEach { (key, value) -> put(key, value) } }
            )
            put("agent_version", agentVersion)
        }
        val response = requireSuccess(
            transport.execute(
                DeviceHttpRequest(
                    method = "POST",
                    url = "$root/api/v1/device-pairings/claim",
                    headers = mapOf("Content-Type" to "application/json"),
                    body = request.toString()
                )
            )
        )
        // Passes the normalized root, so the stored credentials always have a scheme, a host and
        // no trailing slash.
        return parseDeviceCredentials(root, response.body)
    }

    /**
     * device_id, family_id, child_id and device_token are required and throw if missing. The four
     * child profile fields become null when they are absent, null or blank. serverUrl comes from
     * the caller and is never read from the body.
     */
    private fun parseDeviceCredentials(serverUrl: String, responseBody: String): DeviceCredentials {
        val json = JSONObject(responseBody)
        return DeviceCredentials(
            serverUrl = serverUrl,
            deviceId = json.getString("device_id"),
            familyId = json.getString("family_id"),
            childId = json.getString("child_id"),
            deviceToken = json.getString("device_token"),
            childDisplayName = json.optionalString("child_display_name"),
            childAvatarKey = json.optionalString("child_avatar_key"),
            childAvatarColor = json.optionalString("child_avatar_color"),
            childAgeGroup = json.optionalString("child_age_group")
        )
    }

    /**
     * Shared token parser. expires_in must be a number that fits in an Int, and a missing key
     * throws JSONException.
     */
    private fun parseAdultTokens(tokens: JSONObject) = AdultAuthTokens(
        accessToken = tokens.getString("access_token"),
        refreshToken = tokens.getString("refresh_token"),
        expiresIn = tokens.getInt("expires_in")
    )

    /**
     * Sends the current capability flags and agent version with the device token. A child profile
     * is returned only when the response has a non-blank child_display_name; otherwise the result
     * is null, even if avatar or age fields are present.
     */
    fun reportStatus(
        credentials: DeviceCredentials,
        capabilities: Map<String, Boolean>,
        agentVersion: String
    ): DeviceChildProfile? {
        val request = JSONObject().apply {
            put(
                "capabilities",
                JSONObject().apply { capabilities.forEach { (key, value) -> put(key, value) } }
            )
            put("agent_version", agentVersion)
        }
        val response = requireSuccess(
            transport.execute(
                DeviceHttpRequest(
                    method = "PUT",
                    url = "${normalizeServerUrl(credentials.serverUrl)}/api/v1/device/status",
                    headers = mapOf(
                        "Authorization" to "Device ${credentials.deviceToken}",
                        "Content-Type" to "application/json"
                    ),
                    body = request.toString()
                )
            )
        )
        val json = JSONObject(response.body)
        // The elvis return stops parsing here, so without a display name the other profile fields
        // are never read.
        val displayName = json.optionalString("child_display_name") ?: return null
        return DeviceChildProfile(
            displayName = displayName,
            avatarKey = json.optionalString("child_avatar_key"),
            avatarColor = json.optionalString("child_avatar_color"),
            ageGroup = json.optionalString("child_age_group")
        )
    }

    /**
     * Skips requireSuccess: the status is inspected directly and no exception is raised for HTTP
     * errors. A malformed server URL still throws from normalizeServerUrl. The token is sent with
     * the "Device" scheme, and no body is sent.
     */
    internal fun confirmDeviceErasure(serverUrl: String, token: String): Boolean {
        val response = transport.execute(
            DeviceHttpRequest(
                method = "POST", url = "${normalizeServerUrl(serverUrl)}/api/v1/device/erasure/confirm",
                headers = mapOf("Authorization" to "Device $token")
            )
        )
        // 204, 401 and 404 all give true. Every other status gives false, including 200 and other
        // 2xx codes.
        return response.statusCode in setOf(204, 401, 404)
    }

    /**
     * Reads one opaque revision string for each of profile, tasks, calendar, wallet, policies and
     * sessions. server_date and every revision are required; only server_time and family_timezone
     * have fallbacks.
     */
    fun readSyncRevisions(credentials: DeviceCredentials): DeviceSyncRevisions {
        val response = requireSuccess(
            transport.execute(
                DeviceHttpRequest(
                    method = "GET",
                    url = "${normalizeServerUrl(credentials.serverUrl)}/api/v1/device/sync/revisions",
                    headers = mapOf("Authorization" to "Device ${credentials.deviceToken}")
                )
            )
        )
        val json = JSONObject(response.body)
        // The constructor arguments are positional, so their order must match DeviceSyncRevisions:
        // date, time, timezone, then the six revisions. A missing or blank family_timezone becomes
        // "UTC".
        return DeviceSyncRevisions(
            json.getString("server_date"),
            // Without a server time, midnight UTC of the server date is used.
            json.optionalString("server_time") ?: "${json.getString("server_date")}T00:00:00Z",
            json.optionalString("family_timezone") ?: "UTC",
            json.getString("profile"),
            json.getString("tasks"),
            json.getString("calendar"),
            json.getString("wallet"),
            json.getString("policies"),
            json.getString("sessions")
        )
    }

    /**
     * Registers the device's push token with the device token for auth. The provider is always
     * "FCM", and the response must echo an id, the provider and an enabled flag.
     */
    fun registerPushSubscription(
        credentials: DeviceCredentials,
        registrationId: String,
        appVersion: String,
        platformVersion: String
    ): DevicePushSubscriptionStatus {
        val response = requireSuccess(
            transport.execute(
                DeviceHttpRequest(
                    method = "PUT",
                    url = "${normalizeServerUrl(credentials.serverUrl)}/api/v1/device/push-subscription",
                    headers = mapOf(
                        "Authorization" to "Device ${credentials.deviceToken}",
                        "Content-Type" to "application/json"
                    ),
                    body = JSONObject()
                        .put("provider", "FCM")
                        .put("registration_id", registrationId)
                        .put("app_version", appVersion)
                        .put("platform_version", platformVersion)
                        .toString()
                )
            )
        )
        val json = JSONObject(response.body)
        return DevicePushSubscriptionStatus(
            json.getString("id"),
            json.getString("provider"),
            json.getBoolean("enabled")
        )
    }

    /**
     * Adult-side push registration, authorized with Bearer. On success the server returns a
     * subscription id and a receipt token. acknowledgeAdultPushDelivery later sends that receipt
     * token under the "Native" scheme.
     */
    fun registerAdultPushSubscription(
        serverUrl: String,
        accessToken: String,
        registrationId: String,
        existingReceiptToken: String? = null,
        appVersion: String,
        platformVersion: String
    ): AdultPushReceiptCredentials {
        val body = JSONObject()
            .put("provider", "FCM")
            .put("registration_id", registrationId)
        // receipt_token is added only when a previous token exists, so a first registration leaves
        // the key out entirely.
        if (existingReceiptToken != null) body.put("receipt_token", existingReceiptToken)
        // The version fields are appended after the optional receipt token. Their order in the
        // body has no effect on JSON parsing.
        body.put("app_version", appVersion).put("platform_version", platformVersion)
        val response = requireSuccess(
            transport.execute(
                DeviceHttpRequest(
                    method = "PUT",
                    url = "${normalizeServerUrl(serverUrl)}/api/v1/native-push-subscription",
                    headers = mapOf(
                        "Authorization" to "Bearer $accessToken",
                        "Content-Type" to "application/json"
                    ),
                    body = body.toString()
                )
            )
        )
        val json = JSONObject(response.body)
        return AdultPushReceiptCredentials(
            json.getString("id"),
            json.getString("receipt_token")
        )
    }

    /**
     * Removes the adult push subscription identified by its registration id, with Bearer auth and
     * no body.
     */
    fun unregisterAdultPushSubscription(serverUrl: String, accessToken: String, registrationId: String) {
        // The id is placed in a query parameter, so it is form-encoded first. URLEncoder turns
        // spaces into "+" and reserved characters such as ":" into percent escapes.
        val encodedId = URLEncoder.encode(registrationId, StandardCharsets.UTF_8.toString())
        requireSuccess(
            transport.execute(
                DeviceHttpRequest(
                    method = "DELETE",
                    url = "${normalizeServerUrl(serverUrl)}/api/v1/native-push-subscription?registration_id=$encodedId",
                    headers = mapOf("Authorization" to "Bearer $accessToken")
                )
            )
        )
    }

    /**
     * Authorized only by the receipt token under the "Native" scheme, so it needs no adult access
     * token. deliveryId is placed in the path as it is given, and no body is sent.
     */
    fun acknowledgeAdultPushDelivery(serverUrl: String, deliveryId: String, receiptToken: String) {
        requireSuccess(
            transport.execute(
                DeviceHttpRequest(
                    method = "POST",
                    url = "${normalizeServerUrl(serverUrl)}/api/v1/native-push-deliveries/$deliveryId/received",
                    headers = mapOf("Authorization" to "Native $receiptToken")
                )
            )
        )
    }

    /**
     * GETs the device's task occurrences. Each array element is parsed by parseTaskOccurrence,
     * which transitionTask also uses, so both calls yield the same shape.
     */
    fun listTasks(credentials: DeviceCredentials): List<DeviceTaskOccurrence> {
        val response = requireSuccess(
            transport.execute(
                DeviceHttpRequest(
                    method = "GET",
                    url = "${normalizeServerUrl(credentials.serverUrl)}/api/v1/device/tasks/occurrences",
                    headers = mapOf("Authorization" to "Device ${credentials.deviceToken}")
                )
            )
        )
        val tasks = JSONArray(response.body)
        return buildList {
            for (index in 0 until tasks.length()) {
                add(parseTaskOccurrence(tasks.getJSONObject(index)))
            }
        }
    }

    /**
     * Returns request settings, module flags and existing requests in one snapshot; see
     * parseChildRequestsSnapshot for the defaults.
     */
    fun readChildRequests(credentials: DeviceCredentials): DeviceChildRequestsSnapshot {
        val response = requireSuccess(
            transport.execute(
                DeviceHttpRequest(
                    method = "GET",
                    url = "${normalizeServerUrl(credentials.serverUrl)}/api/v1/device/child-requests",
                    headers = mapOf("Authorization" to "Device ${credentials.deviceToken}")
                )
            )
        )
        return parseChildRequestsSnapshot(JSONObject(response.body))
    }

    /**
     * A call without an explicit operationId sends a new random UUID, so two calls never share an
     * id unless the caller passes the same one. kind is sent as given, with no check on its value.
     */
    fun createChildRequest(
        credentials: DeviceCredentials,
        kind: String,
        message: String?,
        targetApplicationId: String? = null,
        operationId: String = UUID.randomUUID().toString()
    ): DeviceChildAssistanceRequest {
        val body = JSONObject()
            .put("operation_id", operationId)
            .put("kind", kind)
        // Blank or null message and targetApplicationId are left out of the body. Non-blank ones
        // are trimmed, so "  hi " is sent as "hi".
        if (!message.isNullOrBlank()) body.put("message", message.trim())
        if (!targetApplicationId.isNullOrBlank()) body.put("target_application_id", targetApplicationId.trim())
        val response = requireSuccess(
            transport.execute(
                DeviceHttpRequest(
                    method = "POST",
                    url = "${normalizeServerUrl(credentials.serverUrl)}/api/v1/device/child-requests",
                    headers = mapOf(
                        "Authorization" to "Device ${credentials.deviceToken}",
                        "Content-Type" to "application/json"
                    ),
                    body = body.toString()
                )
            )
        )
        return parseChildAssistanceRequest(JSONObject(response.body))
    }

    /**
     * dateTo defaults to dateFrom, which makes the query cover a single day. Both values go
     * straight into the query string, and the response object must contain an "items" array.
     */
    fun listCalendar(
        credentials: DeviceCredentials,
        dateFrom: String,
        dateTo: String = dateFrom
    ): List<DeviceScheduleItem> {
        val response = requireSuccess(transport.execute(DeviceHttpRequest(
            method = "GET",
            url = "${normalizeServerUrl(credentials.serverUrl)}/api/v1/device/schedule/calendar?" +
                "date_from=$dateFrom&date_to=$dateTo",
            headers = mapOf("Authorization" to "Device ${credentials.deviceToken}")
        )))
        val items = JSONObject(response.body).getJSONArray("items")
        return buildList {
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                // Only items whose source_type is exactly "SCHEDULE" are kept. Other sources are
                // skipped silently, so the result can be shorter than the items array.
                if (item.getString("source_type") != "SCHEDULE") continue
                // "reminders" is optional. A missing or non-array value gives null here and then
                // an empty reminder list below.
                val reminders = item.optJSONArray("reminders")
                add(DeviceScheduleItem(
                    id = item.getString("id"),
                    title = item.getString("title"),
                    description = item.optionalString("description"),
                    category = item.getString("category"),
                    mode = item.getString("mode"),
                    occurrenceDate = item.getString("occurrence_date"),
                    allDay = item.getBoolean("all_day"),
                    startsAt = item.optionalString("starts_at"),
                    endsAt = item.optionalString("ends_at"),
                    reminders = buildList {
                        if (reminders != null) {
                            for (reminderIndex in 0 until reminders.length()) {
                                val reminder = reminders.getJSONObject(reminderIndex)
                                // kind, id and lead_minutes are required. Other reminder fields
                                // fall back to fixed defaults: anchor "START", delivery "NORMAL",
                                // a repeat interval of 5 minutes with 0 repeats, no
                                // acknowledgement, and an escalation delay of 10 minutes. When
                                // offset_minutes is missing or null, it is derived as minus the
                                // lead time, so lead_minutes 15 gives offsetMinutes -15.
                                add(DeviceScheduleReminder(
                                    kind = reminder.getString("kind"),
                                    recipientId = reminder.getString("id"),
                                    leadMinutes = reminder.getInt("lead_minutes"),
                                    anchor = reminder.optString("anchor", "START"),
                                    offsetMinutes = if (reminder.has("offset_minutes") &&
                                        !reminder.isNull("offset_minutes")
                                    ) reminder.getInt("offset_minutes") else -reminder.getInt("lead_minutes"),
                                    message = reminder.optionalString("message"),
                                    deliveryMode = reminder.optString("delivery_mode", "NORMAL"),
                                    repeatIntervalMinutes = reminder.optInt("repeat_interval_minutes", 5),
                                    repeatCount = reminder.optInt("repeat_count", 0),
                                    requiresAcknowledgement = reminder.optBoolean("requires_acknowledgement", false),
                                    escalationMemberId = reminder.optionalString("escalation_member_id"),
                                    escalationDelayMinutes = reminder.optInt("escalation_delay_minutes", 10)
                                ))
                            }
                        }
                    }
                ))
            }
        }
    }
    /**
     * Cold flow: each collection opens a new text/event-stream connection with HttpURLConnection
     * directly, bypassing the injected transport. It emits Unit for every line that reads exactly
     * "data: ready" or "data: changed" and ignores all other lines. The flow completes normally
     * when the server closes the stream. flowOn(Dispatchers.IO) keeps the blocking connect and
     * reads off the collector's dispatcher.
     */
    internal fun shoppingUpdates(credentials: DeviceCredentials): Flow<Unit> = flow {
        val connection = URL("${normalizeServerUrl(credentials.serverUrl)}/api/v1/device/household/stream")
            .openConnection() as HttpURLConnection
        // The finally block disconnects on every exit: normal end of stream, an error or
        // cancellation.
        try {
            // Redirects are not followed, so any 3xx response fails the 200 check below instead of
            // being chased to another location.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 5_000
            // If no line arrives within 20 seconds, the read throws SocketTimeoutException and the
            // flow ends with that error. The connection therefore lasts only while the server
            // sends something at least that often, and reconnecting is left to the collector.
            connection.readTimeout = 20_000
            connection.setRequestProperty("Authorization", "Device ${credentials.deviceToken}")
            connection.setRequestProperty("Accept", "text/event-stream")
            // Reading responseCode performs the connection. Any status other than exactly 200,
            // including other 2xx codes, throws IOException instead of DeviceApiException.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("Shopping stream: ${connection.responseCode}")
            connection.inputStream.bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    currentCoroutineContext().ensureActive()
                    if (line == "data: ready" || line == "data: changed") emit(Unit)
                }
            }
        } finally { connection.disconnect() }
    }.flowOn(Dispatchers.IO)

    /**
     * Builds a fixed-size list with one row per array element. can_edit defaults to false, while
     * in_cart and the text fields are required. The author is built positionally from the author
     * name and avatar fields.
     */
    internal fun listHousehold(credentials: DeviceCredentials): List<HouseholdRow> {
        val response = requireSuccess(
            transport.execute(
                DeviceHttpRequest(
                    "GET",
                    "${normalizeServerUrl(credentials.serverUrl)}/api/v1/device/household",
                    mapOf("Authorization" to "Device ${credentials.deviceToken}")
                )
            )
        )
        val array = JSONArray(response.body)
        return List(array.length()) { index ->
            val item = array.getJSONObject(index)
            // Unlike optionalString, these avatar lookups keep a present but blank string as "".
            // Only a missing key or a JSON null gives null, because isNull is true in both cases.
            HouseholdRow(
                id = item.getString("id"),
                canEdit = item.optBoolean("can_edit"),
                kind = item.getString("kind"),
                title = item.getString("title"),
                detail = item.getString("detail"),
                inCart = item.getBoolean("in_cart"),
                author = DeviceChildProfile(
                    item.getString("author_name"),
                    item.optString("author_avatar_key").takeUnless { item.isNull("author_avatar_key") },
                    item.optString("author_avatar_color").takeUnless { item.isNull("author_avatar_color") }
                )
            )
        }
    }

    /**
     * Adding is a PUT to the item's own path, so the caller chooses the id before the server has
     * the item, and kind and title are sent together.
     */
    internal fun addHouseholdItem(credentials: DeviceCredentials, id: String, kind: String, title: String) =
        writeHouseholdItem(credentials, id, "PUT", JSONObject().put("kind", kind).put("title", title))

    /**
     * Editing sends only a new title with PATCH; kind cannot be changed through this client.
     */
    internal fun editHouseholdItem(credentials: DeviceCredentials, id: String, title: String) =
        writeHouseholdItem(credentials, id, "PATCH", JSONObject().put("title", title))

    /**
     * Deletion passes a null body, so the request has no payload.
     */
    internal fun deleteHouseholdItem(credentials: DeviceCredentials, id: String) =
        writeHouseholdItem(credentials, id, "DELETE", null)

    /**
     * Shared writer for the three household mutations. The method is passed through as given, and
     * a null body becomes a null request body through the safe call.
     */
    private fun writeHouseholdItem(
        credentials: DeviceCredentials,
        id: String,
        method: String,
        body: JSONObject?
    ) {
        requireSuccess(
            transport.execute(
                DeviceHttpRequest(
                    method,
                    "${normalizeServerUrl(credentials.serverUrl)}/api/v1/device/household/$id",
                    mapOf("Authorization" to "Device ${credentials.deviceToken}", "Content-Type" to "application/json"),
                    body?.toString()
                )
            )
        )
    }
    /**
     * Reports a user's reaction to a schedule reminder. snoozed_until is added only when it is
     * non-null. Named arguments let the request list the url before the method without changing
     * its meaning.
     */
    fun reportScheduleReminderReaction(credentials: DeviceCredentials, reminderKey: String, action: String, snoozedUntil: String?, operationId: String) {
        val body = JSONObject().put("reminder_key", reminderKey).put("action", action).put("operation_id", operationId)
        if (snoozedUntil != null) body.put("snoozed_until", snoozedUntil)
        requireSuccess(transport.execute(DeviceHttpRequest(url = "${normalizeServerUrl(credentials.serverUrl)}/api/v1/device/schedule/reminder-reactions", method = "POST", headers = mapOf("Authorization" to "Device ${credentials.deviceToken}", "Content-Type" to "application/json"), body = body.toString())))
    }

    /**
     * Builds a full wallet snapshot from a single response. id, balance, reserved, available and
     * the entries array are required; the remaining fields are optional and have the defaults set
     * below.
     */
    fun readWallet(credentials: DeviceCredentials): DeviceWalletSnapshot {
        val response = requireSuccess(
            transport.execute(
                DeviceHttpRequest(
                    method = "GET",
                    url = "${normalizeServerUrl(credentials.serverUrl)}/api/v1/device/wallet",
                    headers = mapOf("Authorization" to "Device ${credentials.deviceToken}")
                )
            )
        )
        val json = JSONObject(response.body)
        val entries = json.getJSONArray("entries")
        // The block schedule is optional. When it is absent, every day below resolves to an empty
        // interval list.
        val blockSchedule = json.optJSONObject("digital_time_block_schedule")
        // Limits read through optNullableInt stay null when missing or null, which callers must
        // tell apart from 0. Counters such as spent_today default to 0. The timezone falls back to
        // "Europe/Moscow" only when the key is missing. For blocked_until, optString yields "" for
        // a missing key and the text "null" for a JSON null, and both are filtered out. The block
        // intervals always have keys "1" through "7", so {"1":[{"start":"08:00","end":"09:00"}]}
        // gives one interval on day "1" and six empty days.
        return DeviceWalletSnapshot(
            id = json.getString("id"),
            balance = json.getInt("balance"),
            reserved = json.getInt("reserved"),
            available = json.getInt("available"),
            dailySpendLimit = json.optNullableInt("daily_spend_limit"),
            spentToday = json.optInt("spent_today", 0),
            remainingSpendToday = json.optNullableInt("remaining_spend_today"),
            dailyEntertainmentLimitSeconds = json.optNullableInt("daily_entertainment_limit_seconds"),
            usedEntertainmentSecondsToday = json.optInt("used_entertainment_seconds_today", 0),
            reservedEntertainmentSecondsToday = json.optInt("reserved_entertainment_seconds_today", 0),
            remainingEntertainmentSecondsToday = json.optNullableInt("remaining_entertainment_seconds_today"),
            timezone = json.optString("timezone", "Europe/Moscow"),
            digitalTimeBlockSchedule = (1..7).map(Int::toString).associateWith { day ->
                val array = blockSchedule?.optJSONArray(day) ?: JSONArray()
                (0 until array.length()).map { index ->
                    array.getJSONObject(index).let { DigitalTimeBlockInterval(it.getString("start"), it.getString("end")) }
                }
            },
            digitalTimeBlocked = json.optBoolean("digital_time_blocked", false),
            digitalTimeBlockedUntil = json.optString("digital_time_blocked_until").takeIf { it.isNotBlank() && it != "null" },
            digitalTimeMode = json.optionalString("digital_time_mode"),
            digitalTimeReason = json.optionalString("digital_time_reason"),
            digitalTimeEventRestrictions = (0 until (json.optJSONArray("digital_time_event_restrictions") ?: JSONArray())
                .length()).map { index ->
                    val item = (json.optJSONArray("digital_time_event_restrictions") ?: JSONArray()).getJSONObject(index)
                    // Instant.parse accepts only ISO-8601 instants with a zone, such as a trailing
                    // "Z". A restriction with a local time or a missing starts_at or ends_at
                    // throws and fails the whole wallet read.
                    DigitalTimeEventRestriction(
                        item.getString("id"), item.getString("title"), item.getString("mode"),
                        Instant.parse(item.getString("starts_at")), Instant.parse(item.getString("ends_at"))
                    )
                },
            entries = buildList {
                // Every entry field is required. amount and balance_delta are kept as separate
                // values exactly as the server sends them.
                for (index in 0 until entries.length()) {
                    val item = entries.getJSONObject(index)
                    add(
                        DeviceWalletEntry(
                            id = item.getString("id"),
                            operationType = item.getString("operation_type"),
                            amount = item.getInt("amount"),
                            balanceDelta = item.getInt("balance_delta"),
                            reason = item.getString("reason"),
                            createdAt = item.getString("created_at")
                        )
                    )
                }
            }
        )
    }


    /**
     * Sends the PIN, the requested duration in minutes and an operation id with the device token.
     * The server's answer is parsed into the active override.
     */
    fun submitParentTimeOverride(
        credentials: DeviceCredentials,
        operationId: String,
        pin: String,
        durationMinutes: Int
    ): ParentTimeOverride {
        val response = requireSuccess(transport.execute(DeviceHttpRequest(
            method = "POST", url = "${normalizeServerUrl(credentials.serverUrl)}/api/v1/device/digital-time-overrides",
            headers = mapOf("Authorization" to "Device ${credentials.deviceToken}", "Content-Type" to "application/json"),
            body = JSONObject().put("operation_id", operationId).put("pin", pin)
                .put("duration_minutes", durationMinutes).toString()
        )))
        return parseParentTimeOverride(JSONObject(response.body))
    }

    /**
     * GETs the currently active override. When none is active, the endpoint's body is the literal
     * null.
     */
    fun readActiveParentTimeOverride(credentials: DeviceCredentials): ParentTimeOverride? {
        val response = requireSuccess(transport.execute(DeviceHttpRequest(
            method = "GET", url = "${normalizeServerUrl(credentials.serverUrl)}/api/v1/device/digital-time-overrides/active",
            headers = mapOf("Authorization" to "Device ${credentials.deviceToken}")
        )))
        // The trimmed body is compared with "null" before parsing, so " null\n" also returns null.
        // Any other body must be a JSON object.
        return response.body.trim().takeUnless { it == "null" }?.let { parseParentTimeOverride(JSONObject(it)) }
    }

    /**
     * Both instants are converted to whole epoch seconds, and any fraction of a second is dropped.
     */
    private fun parseParentTimeOverride(item: JSONObject) = ParentTimeOverride(
        id = item.getString("id"), childId = item.getString("child_id"),
        memberId = item.getString("member_id"), parentName = item.getString("parent_name"),
        source = item.getString("source"),
        startsAtEpochSeconds = Instant.parse(item.getString("starts_at")).epochSecond,
        endsAtEpochSeconds = Instant.parse(item.getString("ends_at")).epochSecond
    )

    /**
     * Convenience wrapper that discards the revision, for callers that only need the policy list.
     */
    fun listApplicationPolicies(credentials: DeviceCredentials): List<DeviceApplicationPolicy> =
        readApplicationPolicies(credentials).policies

    /**
     * The policy list comes from the JSON array body, while the revision comes from the response's
     * policyRevision rather than from the JSON. The tariff fields stay null when missing, and
     * focus_blocked defaults to false.
     */
    internal fun readApplicationPolicies(credentials: DeviceCredentials): DeviceApplicationPolicyRead {
        val response = requireSuccess(
            transport.execute(
                DeviceHttpRequest(
                    method = "GET",
                    url = "${normalizeServerUrl(credentials.serverUrl)}/api/v1/device/application-policies",
                    headers = mapOf("Authorization" to "Device ${credentials.deviceToken}")
                )
            )
        )
        val policies = JSONArray(response.body)
        return DeviceApplicationPolicyRead(
            policies = buildList {
                for (index in 0 until policies.length()) {
                    val item = policies.getJSONObject(index)
                    add(
                        DeviceApplicationPolicy(
                            id = item.getString("id"),
                            deviceId = item.getString("device_id"),
                            applicationId = item.getString("application_id"),
                            displayName = item.getString("display_name"),
                            mode = item.getString("mode"),
                            tariffPoints = item.optNullableInt("tariff_points"),
                            tariffUnitSeconds = item.optNullableInt("tariff_unit_seconds"),
                            focusBlocked = item.optBoolean("focus_blocked", false)
                        )
                    )
                }
            },
            revision = response.policyRevision
        )
    }

    /**
     * Confirms to the server that the given revision is now cached, using the fixed format
     * "rules". The revision is the one that readApplicationPolicies returned.
     */
    internal fun confirmApplicationPolicyCache(credentials: DeviceCredentials, revision: String) {
        requireSuccess(
            transport.execute(
                DeviceHttpRequest(
                    method = "PUT",
                    url = "${normalizeServerUrl(credentials.serverUrl)}/api/v1/device/application-policies/cache-confirmation",
                    headers = mapOf(
                        "Authorization" to "Device ${credentials.deviceToken}",
                        "Content-Type" to "application/json"
                    ),
                    body = JSONObject().put("format", "rules").put("revision", revision).toString()
                )
            )
        )
    }

    /**
     * PUTs the full list of reported applications in a single request body and returns the length
     * of the response array, not the number of applications sent.
     */
    fun replaceApplications(
        credentials: DeviceCredentials,
        applications: List<ReportedDeviceApplication>
    ): Int {
        val body = JSONObject().put(
            "applications",
            JSONArray().apply {
                applications.forEach { application ->
                    put(
                        JSONObject()
                            .put("application_id", application.applicationId)
                            .put("display_name", application.displayName)
                            .put("is_system", application.isSystem)
                            .put("is_protected", application.isProtected)
                            .put("protection_reason", application.protectionReason)
                            .put("recommended_mode", application.recommendedMode)
                            .put("recommendation_reason", application.recommendationReason)
                    )
                }
            }
        )
        val response = requireSuccess(
            transport.execute(
                DeviceHttpRequest(
                    method = "PUT",
                    url = "${normalizeServerUrl(credentials.serverUrl)}/api/v1/device/applications",
                    headers = mapOf(
                        "Authorization" to "Device ${credentials.deviceToken}",
                        "Content-Type" to "application/json"
                    ),
                    body = body.toString()
                )
            )
        )
        return JSONArray(response.body).length()
    }

    /**
     * PUTs the complete per-application activity for one activity date. Each entry carries
     * launches, used seconds and quota-used seconds as reported by the caller; no totals are
     * computed here.
     */
    fun replaceApplicationActivity(
        credentials: DeviceCredentials,
        activityDate: String,
        applications: List<ReportedApplicationActivity>
    ) {
        val body = JSONObject().put("activity_date", activityDate).put(
            "applications",
            JSONArray().apply {
                applications.forEach { application ->
                    put(
                        JSONObject()
                            .put("application_id", application.applicationId)
                            .put("launch_count", application.launchCount)
                            .put("used_seconds", application.usedSeconds)
                            .put("quota_used_seconds", application.quotaUsedSeconds)
                    )
                }
            }
        )
        requireSuccess(
            transport.execute(
                DeviceHttpRequest(
                    method = "PUT",
                    url = "${normalizeServerUrl(credentials.serverUrl)}/api/v1/device/application-activity",
                    headers = mapOf(
                        "Authorization" to "Device ${credentials.deviceToken}",
                        "Content-Type" to "application/json"
                    ),
                    body = body.toString()
                )
            )
        )
    }

    /**
     * The operation id comes from the queued purchase, so sending the same queued item again
     * repeats its id. The duration is given in seconds.
     */
    fun purchaseGameSession(
        credentials: DeviceCredentials,
        purchase: QueuedSessionPurchase
    ): DeviceGameSession {
        val response = requireSuccess(
            transport.execute(
                DeviceHttpRequest(
                    method = "POST",
                    url = "${normalizeServerUrl(credentials.serverUrl)}/api/v1/device/game-sessions",
                    headers = mapOf(
                        "Authorization" to "Device ${credentials.deviceToken}",
                        "Content-Type" to "application/json"
                    ),
                    body = JSONObject()
                        .put("operation_id", purchase.operationId)
                        .put("application_id", purchase.applicationId)
                        .put("duration_seconds", purchase.durationSeconds)
                        .toString()
                )
            )
        )
        return parseGameSession(JSONObject(response.body))
    }

    /**
     * Lists open game sessions for the device, each parsed by parseGameSession.
     */
    fun listOpenGameSessions(credentials: DeviceCredentials): List<DeviceGameSession> {
        val response = requireSuccess(
            transport.execute(
                DeviceHttpRequest(
                    method = "GET",
                    url = "${normalizeServerUrl(credentials.serverUrl)}/api/v1/device/game-sessions/open",
                    headers = mapOf("Authorization" to "Device ${credentials.deviceToken}")
                )
            )
        )
        val items = JSONArray(response.body)
        return buildList {
            for (index in 0 until items.length()) {
                add(parseGameSession(items.getJSONObject(index)))
            }
        }
    }

    /**
     * A call without an explicit operationId gets a fresh UUID, just as in createChildRequest.
     */
    fun startGameSession(
        credentials: DeviceCredentials,
        gameSessionId: String,
        operationId: String = UUID.randomUUID().toString()
    ): DeviceGameSession {
        val response = requireSuccess(
            transport.execute(
                DeviceHttpRequest(
                    method = "POST",
                    url = "${normalizeServerUrl(credentials.serverUrl)}/api/v1/device/game-sessions/$gameSessionId/start",
                    headers = mapOf(
                        "Authorization" to "Device ${credentials.deviceToken}",
                        "Content-Type" to "application/json"
                    ),
                    body = JSONObject().put("operation_id", operationId).toString()
                )
            )
        )
        return parseGameSession(JSONObject(response.body))
    }

    /**
     * cumulativeUsedSeconds is sent as given under cumulative_used_seconds; no difference from an
     * earlier report is computed here.
     */
    fun reportGameSessionUsage(
        credentials: DeviceCredentials,
        gameSessionId: String,
        cumulativeUsedSeconds: Int,
        operationId: String
    ): DeviceGameSession {
        val body = JSONObject()
            .put("operation_id", operationId)
            .put("cumulative_used_seconds", cumulativeUsedSeconds)
        return postGameSessionOperation(credentials, gameSessionId, "usage", body)
    }

    /**
     * Settlement sends the used seconds under "used_seconds" to the "settle" action, and the
     * server's view of the session comes back.
     */
    fun settleGameSession(
        credentials: DeviceCredentials,
        gameSessionId: String,
        usedSeconds: Int,
        operationId: String
    ): DeviceGameSession {
        val body = JSONObject()
            .put("operation_id", operationId)
            .put("used_seconds", usedSeconds)
        return postGameSessionOperation(credentials, gameSessionId, "settle", body)
    }

    /**
     * The last path segment is the action's apiValue, so the endpoint is chosen by the queued
     * action. The operation id is the only body field.
     */
    fun transitionTask(
        credentials: DeviceCredentials,
        queuedAction: QueuedTaskAction
    ): DeviceTaskOccurrence {
        val response = requireSuccess(
            transport.execute(
                DeviceHttpRequest(
                    method = "POST",
                    url = "${normalizeServerUrl(credentials.serverUrl)}/api/v1/device/tasks/occurrences/" +
                        "${queuedAction.occurrenceId}/${queuedAction.action.apiValue}",
                    headers = mapOf(
                        "Authorization" to "Device ${credentials.deviceToken}",
                        "Content-Type" to "application/json"
                    ),
                    body = JSONObject().put("operation_id", queuedAction.operationId).toString()
                )
            )
        )
        return parseTaskOccurrence(JSONObject(response.body))
    }

    /**
     * Any status from 200 to 299 passes through untouched. Otherwise the method tries to read an
     * "error" object from the body. A non-JSON body or a missing object yields null, blank code or
     * message values become null, and the message falls back to a fixed text that includes the
     * status. For example, 409 with {"error":{"code":"conflict","message":""}} throws with code
     * "conflict" and that fallback message.
     */
    private fun requireSuccess(response: DeviceHttpResponse): DeviceHttpResponse {
        if (response.statusCode in 200..299) return response
        val error = runCatching { JSONObject(response.body).getJSONObject("error") }.getOrNull()
        throw DeviceApiException(
            statusCode = response.statusCode,
            errorCode = error?.optString("code")?.takeIf(String::isNotBlank),
            message = error?.optString("message")?.takeIf(String::isNotBlank)
                ?: "Сервер вернул HTTP ${response.statusCode}"
        )
    }

    /**
     * rejection_comment is null when it is missing or JSON null, because isNull covers both cases.
     * All other fields are required.
     */
    private fun parseTaskOccurrence(task: JSONObject) = DeviceTaskOccurrence(
        id = task.getString("id"),
        title = task.getString("title"),
        dueDate = task.getString("due_date"),
        rewardStars = task.getInt("reward_stars"),
        requiresApproval = task.getBoolean("requires_approval"),
        status = task.getString("status"),
        rejectionComment = if (task.isNull("rejection_comment")) null else task.getString("rejection_comment")
    )

    /**
     * The settings object and the requests array are required. The modules object is optional, and
     * each module flag defaults to true, so a response without "modules" enables calendar, tasks,
     * rewards and screen time.
     */
    private fun parseChildRequestsSnapshot(json: JSONObject): DeviceChildRequestsSnapshot {
        val settings = json.getJSONObject("settings")
        val moduleSettings = json.optJSONObject("modules")
        val items = json.getJSONArray("requests")
        return DeviceChildRequestsSnapshot(
            settings = DeviceChildRequestSettings(
                enabled = settings.getBoolean("enabled"),
                starsEnabled = settings.getBoolean("stars_enabled"),
                tasksEnabled = settings.getBoolean("tasks_enabled"),
                timeEnabled = settings.getBoolean("time_enabled"),
                otherEnabled = settings.getBoolean("other_enabled")
            ),
            modules = DeviceModuleProfile(
                calendarEnabled = moduleSettings?.optBoolean("calendar_enabled", true) ?: true,
                tasksEnabled = moduleSettings?.optBoolean("tasks_enabled", true) ?: true,
                rewardsEnabled = moduleSettings?.optBoolean("rewards_enabled", true) ?: true,
                screenTimeEnabled = moduleSettings?.optBoolean("screen_time_enabled", true) ?: true
            ),
            requests = buildList {
                for (index in 0 until items.length()) add(parseChildAssistanceRequest(items.getJSONObject(index)))
            }
        )
    }

    /**
     * responseAmount is null when the amount is missing or JSON null, and the string fields follow
     * optionalString's blank-to-null rule.
     */
    private fun parseChildAssistanceRequest(item: JSONObject) = DeviceChildAssistanceRequest(
        id = item.getString("id"),
        kind = item.getString("kind"),
        message = item.optionalString("message"),
        status = item.getString("status"),
        createdAt = item.getString("created_at"),
        resolvedAt = item.optionalString("resolved_at"),
        resolvedByName = item.optionalString("resolved_by_name"),
        responseKind = item.optionalString("response_kind"),
        responseAmount = if (item.isNull("response_amount")) null else item.getInt("response_amount"),
        responseDetail = item.optionalString("response_detail"),
        targetApplicationId = item.optionalString("target_application_id"),
        targetApplicationName = item.optionalString("target_application_name")
    )

    /**
     * used_seconds defaults to 0 and replayed to false. The captured and refunded star counts stay
     * null until the server supplies them, while the tariff, purchased and reserved values are
     * required.
     */
    private fun parseGameSession(item: JSONObject) = DeviceGameSession(
        id = item.getString("id"),
        deviceId = item.getString("device_id"),
        applicationId = item.getString("application_id"),
        tariffPoints = item.getInt("tariff_points"),
        tariffUnitSeconds = item.getInt("tariff_unit_seconds"),
        purchasedSeconds = item.getInt("purchased_seconds"),
        usedSeconds = item.optInt("used_seconds", 0),
        reservedStars = item.getInt("reserved_stars"),
        capturedStars = if (item.isNull("captured_stars")) null else item.getInt("captured_stars"),
        refundedStars = if (item.isNull("refunded_stars")) null else item.getInt("refunded_stars"),
        status = item.getString("status"),
        replayed = item.optBoolean("replayed", false)
    )

    /**
     * Shared POST for session sub-actions such as "usage" and "settle". The action string becomes
     * the last path segment after the session id.
     */
    private fun postGameSessionOperation(
        credentials: DeviceCredentials,
        gameSessionId: String,
        action: String,
        body: JSONObject
    ): DeviceGameSession {
        val response = requireSuccess(
            transport.execute(
                DeviceHttpRequest(
                    method = "POST",
                    url = "${normalizeServerUrl(credentials.serverUrl)}/api/v1/device/game-sessions/" +
                        "$gameSessionId/$action",
                    headers = mapOf(
                        "Authorization" to "Device ${credentials.deviceToken}",
                        "Content-Type" to "application/json"
                    ),
                    body = body.toString()
                )
            )
        )
        return parseGameSession(JSONObject(response.body))
    }

    private fun normalizeServerUrl(value: String): String {
        val trimmed = value.trim().trimEnd('/')
        val uri = runCatching { URI(trimmed) }.getOrNull()
        // If URI parsing fails, uri is null. The null scheme is then "not in" the set, so the
        // condition is true and the same exception is thrown as for a wrong scheme.
        if (uri?.scheme !in setOf("http", "https") || uri?.host.isNullOrBlank() ||
            uri?.rawQuery != null || uri?.rawFragment != null
        ) {
            throw DeviceApiException(
                statusCode = null,
                errorCode = null,
                message = "Укажите корректный адрес сервера http:// или https://"
            )
        }
        return trimmed
    }

    /**
     * Returns null for a missing key or a JSON null. Any other value goes to getInt, which throws
     * if it is not numeric.
     */
    private fun JSONObject.optNullableInt(name: String): Int? =
        if (isNull(name)) null else getInt(name)

    /**
     * optString gives "" for a missing key and the text "null" for a JSON null. The isNull check
     * and the blank test turn both into null, and other values are trimmed, so " x " becomes "x".
     */
    private fun JSONObject.optionalString(name: String): String? =
        optString(name).trim().takeIf { !isNull(name) && it.isNotBlank() }
}
