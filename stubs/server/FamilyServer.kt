/*
 * Stand-in of the family's server (not the app's code): a small HTTP server on 127.0.0.1 that
 * answers every endpoint the app's DeviceApiClient calls, in the shapes the client parses, and does
 * the work each one implies on data kept in memory, seeded from stubs/server/family.json. It
 * issues the e-mail login codes and the device pairing codes a person needs and prints each on its
 * console, as it prints the seeded family invitations' links. Errors come back as
 * {"error":{"code","message"}}. Start: see README, "Stand-ins".
 * Provider sign-in proofs (VK, Yandex) are checked by the rule of the SDK stand-ins
 * (stubs/sdk/StandInProvider.kt) and name the provider account, which a link binds to an adult (the
 * seed's "identities" binds some from the start); each link is printed. The browser sign-in page
 * (/android/auth/start) takes the e-mail and then its code as query parameters and sends the
 * browser back to the app's return link with a one-time code for the PKCE challenge it was given.
 * An adult answers a child's request as the family's portal would through answerRequest, or on the
 * console: `разрешить <id> [количество] [название дела]` / `отклонить <id> [комментарий]`; and
 * gives stars through grantStars, or `звёзды <ребёнок> <количество> [за что]`.
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import ru.fentaro.kids.domain.DigitalTimeAvailabilityDecision
import ru.fentaro.kids.domain.DigitalTimeAvailabilityPolicy
import ru.fentaro.kids.domain.DigitalTimeBlockInterval
import ru.fentaro.kids.domain.DigitalTimeEventRestriction
import ru.fentaro.kids.domain.Tariff
import stubs.sdk.StandInProvider

/** `[port] [data file]`: port 8080 and stubs/server/family.json unless given. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8080
    val seed = JSONObject(File(args.getOrNull(1) ?: "stubs/server/family.json").readText())
    val server = FamilyServer(seed, port).start()
    println("Сервер семьи: ${server.url} (приложение: -Dru.fentaro.kids.agent.apiBaseUrl=${server.url})")
    generateSequence(::readLine).forEach { line ->
        val words = line.trim().split(Regex("\\s+"), limit = 4)
        runCatching {
            when (words[0]) {
                "разрешить" -> server.answerRequest(words[1], true, words.getOrNull(2)?.toInt() ?: 0, words.getOrNull(3))
                "отклонить" -> server.answerRequest(words[1], false, detail = line.trim().split(Regex("\\s+"), limit = 3).getOrNull(2))
                "звёзды" -> server.grantStars(words[1], words[2].toInt(), words.getOrNull(3).orEmpty())
                else -> println("Команды: разрешить <id просьбы> [количество] [название дела], отклонить <id просьбы> [комментарий], звёзды <ребёнок> <количество> [за что]")
            }
        }.onFailure { println(it.message ?: it.toString()) }
    }
}

class ApiError(val status: Int, val code: String, message: String) : Exception(message)

class FamilyServer(
    seed: JSONObject,
    private val port: Int = 0,
    private val clock: Clock = Clock.systemUTC(),
    private val console: (String) -> Unit = ::println,
) {
    private val lock = Object()
    private val random = SecureRandom()
    private val family = seed.getJSONObject("family")
    private val familyId = family.getString("id")
    private val zone = ZoneId.of(family.optString("timezone", "Europe/Moscow"))
    private val legal = seed.optJSONObject("legal") ?: JSONObject()
    private val adults = seed.getJSONArray("adults").objects().associateTo(linkedMapOf()) { it.getString("id") to Adult(it) }
    private val invitations = seed.optJSONArray("invitations").objects().associateByTo(linkedMapOf()) { it.getString("token") }
    private val children = seed.getJSONArray("children").objects().associateTo(linkedMapOf()) { it.getString("id") to Child(it) }
    private val household = seed.optJSONArray("household").objects().mapTo(mutableListOf()) { HouseholdItem(it) }
    private var householdVersion = 0
    private var lastId = 0
    private val devices = mutableListOf<Device>()
    private val sessions = mutableListOf<AdultSession>()
    private val loginCodes = mutableMapOf<String, Pair<String, Instant>>()
    private val pairingCodes = mutableMapOf<String, String>()
    private val usedVkCodes = mutableSetOf<String>()
    private val identities = (seed.optJSONObject("identities") ?: JSONObject()).let { seeded ->
        seeded.keys().asSequence().associateWithTo(mutableMapOf(), seeded::getString)
    }
    private val pendingProofs = mutableMapOf<String, String>()
    private val browserCodes = mutableMapOf<String, Pair<String, String>>()
    private val adultPush = mutableMapOf<String, JSONObject>()
    private val operations = mutableMapOf<String, JSONObject>()
    private val gameSessions = mutableListOf<GameSession>()
    private val requests = mutableListOf<ChildRequest>()
    private val overrides = mutableListOf<JSONObject>()
    private val routes = mutableListOf<Route>()
    private var stopping = false
    private lateinit var http: HttpServer
    private lateinit var executor: ExecutorService

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    fun start(): FamilyServer {
        executor = Executors.newCachedThreadPool { task -> Thread(task, "family-server").apply { isDaemon = true } }
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.executor = executor
        http.createContext("/") { exchange -> serve(exchange) }
        http.start()
        synchronized(lock) {
            children.values.forEach { issuePairingCode(it) }
            invitations.keys.forEach { token -> console("Приглашение взрослого: https://$APP_LINK_HOST/invite?token=$token") }
        }
        return this
    }

    fun stop() {
        synchronized(lock) { stopping = true; lock.notifyAll() }
        http.stop(0)
        executor.shutdownNow()
    }

    // ---- data kept in memory ------------------------------------------------------------------

    private inner class Adult(json: JSONObject) {
        val id = json.getString("id")
        var email = json.optString("email")
        var displayName = json.getString("display_name")
        var avatarKey: String? = json.optString("avatar_key").ifBlank { null }
        var avatarColor: String? = json.optString("avatar_color").ifBlank { null }
        val relationshipKind = json.optString("relationship_kind", "PARENT")
        val pin: String? = json.optString("pin").ifBlank { null }
    }

    private inner class Child(json: JSONObject) {
        val id = json.getString("id")
        val displayName = json.getString("display_name")
        val avatarKey: String? = json.optString("avatar_key").ifBlank { null }
        val avatarColor: String? = json.optString("avatar_color").ifBlank { null }
        val ageGroup: String? = json.optString("age_group").ifBlank { null }
        val requestSettings = json.optJSONObject("request_settings") ?: JSONObject()
        val wallet = json.optJSONObject("wallet") ?: JSONObject()
        val entries = wallet.optJSONArray("entries").objects().mapTo(mutableListOf()) { entry ->
            ledgerEntry(entry.getString("operation_type"), entry.getInt("amount"), entry.getInt("amount"), entry.optString("reason"))
        }
        val policies = json.optJSONArray("applications").objects().mapTo(mutableListOf()) { Policy(id, it) }
        val schedule = json.optJSONArray("schedule").objects()
        val taskTemplates = json.optJSONArray("tasks").objects()
        private val taskOccurrences = mutableListOf<TaskOccurrence>()

        /** Each seeded task recurs daily; undone occurrences of earlier days stay listed. */
        val tasks: List<TaskOccurrence>
            get() {
                val today = today()
                if (taskOccurrences.none { it.dueDate == today.toString() }) {
                    taskOccurrences += taskTemplates.map { TaskOccurrence(it, today) }
                }
                return taskOccurrences
            }

        /** A one-off task for today, as an adult adds it. */
        fun addTask(title: String, rewardStars: Int) {
            tasks.size // today's recurring tasks first, so this one does not stand in for them
            taskOccurrences += TaskOccurrence(JSONObject().put("id", nextId("task")).put("title", title).put("reward_stars", rewardStars), today())
            bump("tasks")
        }
        val revisions = mutableMapOf("profile" to 1, "tasks" to 1, "calendar" to 1, "wallet" to 1, "policies" to 1, "sessions" to 1)
        val balance get() = entries.sumOf { it.getInt("balance_delta") }
        fun bump(vararg areas: String) = areas.forEach { revisions[it] = revisions.getValue(it) + 1 }
        fun policy(applicationId: String) = policies.firstOrNull { it.applicationId == applicationId }
    }

    private class Policy(childId: String, json: JSONObject) {
        val applicationId = json.getString("application_id")
        val id = json.optString("id").ifBlank { "policy-$childId-$applicationId" }
        val displayName = json.getString("display_name")
        var mode = json.optString("mode", "ALLOWED")
        val tariffPoints: Int? = json.optInt("tariff_points").takeIf { json.has("tariff_points") }
        val tariffUnitSeconds: Int? = json.optInt("tariff_unit_seconds").takeIf { json.has("tariff_unit_seconds") }
        val focusBlocked = json.optBoolean("focus_blocked", false)
    }

    private class TaskOccurrence(json: JSONObject, date: LocalDate) {
        val id = "${json.getString("id")}-$date"
        val title = json.getString("title")
        val dueDate = date.toString()
        val rewardStars = json.getInt("reward_stars")
        val requiresApproval = json.optBoolean("requires_approval", false)
        var status = "ASSIGNED"
    }

    private class HouseholdItem(json: JSONObject) {
        val id = json.getString("id")
        var kind = json.getString("kind")
        var title = json.getString("title")
        val detail = json.optString("detail")
        val inCart = json.optBoolean("in_cart", false)
        val authorId = json.getString("author")
    }

    private class Device(
        val id: String,
        val childId: String,
        val token: String,
        val installationId: String,
        var name: String,
        var capabilities: JSONObject,
        var agentVersion: String,
    ) {
        var revoked = false
        var pushRegistrationId: String? = null
        var confirmedPolicyRevision: String? = null
        var catalogue = JSONArray()
        val activity = mutableMapOf<String, JSONArray>()
    }

    private class AdultSession(val adultId: String, val accessToken: String, val refreshToken: String, val expiresAt: Instant)

    private class GameSession(
        val id: String,
        val deviceId: String,
        val applicationId: String,
        val tariff: Tariff,
        val purchasedSeconds: Int,
        val reservedStars: Int,
        val day: LocalDate,
    ) {
        var usedSeconds = 0
        var status = "RESERVED"
        var capturedStars: Int? = null
        var refundedStars: Int? = null
        val open get() = status == "RESERVED" || status == "ACTIVE"
    }

    private class ChildRequest(
        val id: String,
        val childId: String,
        val kind: String,
        val message: String?,
        val createdAt: Instant,
        val targetApplicationId: String?,
        val targetApplicationName: String?,
    ) {
        var status = "OPEN"
        var resolvedAt: Instant? = null
        var resolvedByName: String? = null
        var responseKind: String? = null
        var responseAmount: Int? = null
        var responseDetail: String? = null
    }

    // ---- HTTP plumbing ------------------------------------------------------------------------

    private class Call(val exchange: HttpExchange, val params: Map<String, String>) {
        val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { part -> part.substringBefore('=').decoded() to part.substringAfter('=').decoded() }
        val body: JSONObject by lazy {
            val text = exchange.requestBody.bufferedReader(Charsets.UTF_8).readText()
            if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrElse {
                throw ApiError(400, "invalid_json", "Тело запроса не JSON")
            }
        }

        fun authorization(scheme: String): String? =
            exchange.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("$scheme ") }?.substring(scheme.length + 1)?.trim()

        fun text(name: String): String = body.optString(name).trim().ifBlank {
            throw ApiError(400, "missing_field", "Не хватает поля $name")
        }

        private fun String.decoded() = URLDecoder.decode(this, StandardCharsets.UTF_8)
    }

    private class Reply(val status: Int, val body: String? = null, val headers: Map<String, String> = emptyMap())

    private class Route(val method: String, val pattern: List<String>, val handler: (Call) -> Reply?)

    private fun route(method: String, path: String, handler: (Call) -> Reply?) {
        routes += Route(method, path.trim('/').split('/'), handler)
    }

    private fun serve(exchange: HttpExchange) {
        val segments = exchange.requestURI.rawPath.trim('/').split('/')
        val reply = try {
            val matches = routes.mapNotNull { route -> match(route.pattern, segments)?.let { route to it } }
            val (route, params) = matches.firstOrNull { it.first.method == exchange.requestMethod }
                ?: throw if (matches.isEmpty()) ApiError(404, "not_found", "Нет такого адреса") else ApiError(405, "method_not_allowed", "Метод не поддерживается")
            // A null reply means the handler answered by itself (the household event stream).
            route.handler(Call(exchange, params)) ?: return
        } catch (error: ApiError) {
            Reply(error.status, JSONObject().put("error", JSONObject().put("code", error.code).put("message", error.message)).toString())
        } catch (error: Exception) {
            Reply(500, JSONObject().put("error", JSONObject().put("code", "internal").put("message", error.toString())).toString())
        }
        exchange.use {
            reply.headers.forEach { (name, value) -> it.responseHeaders.add(name, value) }
            val bytes = reply.body?.toByteArray(Charsets.UTF_8)
            if (bytes != null && "Content-Type" !in reply.headers) it.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            it.sendResponseHeaders(reply.status, bytes?.size?.toLong()?.takeIf { size -> size > 0 } ?: -1)
            bytes?.let { data -> it.responseBody.write(data) }
        }
    }

    private fun match(pattern: List<String>, segments: List<String>): Map<String, String>? {
        if (pattern.size != segments.size) return null
        val params = mutableMapOf<String, String>()
        pattern.zip(segments).forEach { (expected, actual) ->
            when {
                expected.startsWith("{") -> params[expected.trim('{', '}')] = URLDecoder.decode(actual, StandardCharsets.UTF_8)
                expected != actual -> return null
            }
        }
        return params
    }

    private fun portalPage(path: String): String {
        val commands = listOf(
            "child" to "Детский профиль", "child-unpair" to "Отключить детский профиль",
            "notifications?enabled=true" to "Уведомления вкл.", "notifications?enabled=false" to "Уведомления выкл.",
            "connect-identity?provider=vk" to "Привязать VK ID", "connect-identity?provider=yandex" to "Привязать Яндекс ID",
            "adult-switch" to "Сменить взрослого", "shopping-count?count=${locked { household.count { it.kind == "shopping" && !it.inCart } }}" to "Покупки",
        )
        val links = commands.joinToString("") { (command, label) -> "<li><a href=\"fentaro-kids://$command\">$label</a></li>" }
        return "<!doctype html><html><body><main data-portal-ready><h1>Семья: $path</h1><ul>$links</ul></main></body></html>"
    }

    private fun ok(json: Any): Reply = Reply(200, json.toString())

    private val noContent = Reply(204)

    /** Runs a handler's work under the one lock that guards the family's data. */
    private fun <T> locked(work: () -> T): T = synchronized(lock) { work() }

    private fun token(prefix: String) = prefix + ByteArray(24).also(random::nextBytes)
        .joinToString("") { "%02x".format(it) }

    private fun nextId(prefix: String) = "$prefix-${++lastId}"

    private fun digits(count: Int) = (1..count).map { random.nextInt(10) }.joinToString("")

    private fun now(): Instant = clock.instant()

    private fun today(): LocalDate = LocalDate.now(clock.withZone(zone))

    // ---- authentication -----------------------------------------------------------------------

    private fun device(call: Call): Device {
        val token = call.authorization("Device")
        return devices.firstOrNull { it.token == token && !it.revoked }
            ?: throw ApiError(401, "invalid_device_token", "Устройство не привязано или отвязано")
    }

    private fun childOf(device: Device) = children.getValue(device.childId)

    private fun adult(call: Call): Adult {
        val token = call.authorization("Bearer")
        val session = sessions.firstOrNull { it.accessToken == token && it.expiresAt > now() }
            ?: throw ApiError(401, "invalid_access_token", "Войдите снова")
        return adults.getValue(session.adultId)
    }

    private fun tokensFor(adult: Adult): JSONObject {
        // The refresh token is shaped as a signed token whose payload names the adult ("sub"), which
        // the app reads to tell one adult's session from another's.
        val subject = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(JSONObject().put("sub", adult.id).toString().toByteArray(Charsets.UTF_8))
        // Only the middle part carries data, the base64url JSON naming the adult as sub. The first
        // part is the fixed text rt and the last is random hex, so, unlike a JWT, no part is a
        // signature that could be checked.
        val session = AdultSession(adult.id, token("at_"), "rt.$subject.${token("")}", now().plus(Duration.ofSeconds(ACCESS_TOKEN_SECONDS)))
        sessions += session
        return JSONObject().put("access_token", session.accessToken).put("refresh_token", session.refreshToken)
            .put("expires_in", ACCESS_TOKEN_SECONDS)
    }

    private fun consumeLoginCode(email: String, code: String): Adult {
        val key = email.trim().lowercase()
        val issued = loginCodes[key]
        if (issued == null || issued.first != code || issued.second < now()) {
            throw ApiError(400, "invalid_login_code", "Неверный или устаревший код")
        }
        loginCodes.remove(key)
        return adults.values.first { it.email.equals(key, ignoreCase = true) }
    }

    private fun sendLoginCode(email: String) {
        val key = email.trim().lowercase()
        if (adults.values.none { it.email.equals(key, ignoreCase = true) }) {
            throw ApiError(404, "account_not_found", "Взрослый с такой почтой не найден")
        }
        val code = digits(6)
        loginCodes[key] = code to now().plus(Duration.ofMinutes(LOGIN_CODE_MINUTES))
        console("Код входа для $key: $code")
    }

    private fun issuePairingCode(child: Child) {
        val code = generateSequence { digits(6) }.first { it !in pairingCodes }
        pairingCodes.entries.removeIf { it.value == child.id }
        pairingCodes[code] = child.id
        console("Код привязки для ${child.displayName}: ${code.chunked(3).joinToString(" ")}")
    }

    private fun pairDevice(child: Child, body: JSONObject): JSONObject {
        val installationId = body.optString("installation_id").ifBlank { throw ApiError(400, "missing_field", "Не хватает поля installation_id") }
        devices.filter { it.installationId == installationId }.forEach { it.revoked = true }
        val device = Device(
            id = nextId("device"), childId = child.id, token = token("dt_"), installationId = installationId,
            name = body.optString("name"), capabilities = body.optJSONObject("capabilities") ?: JSONObject(),
            agentVersion = body.optString("agent_version"),
        )
        devices += device
        return JSONObject().put("device_id", device.id).put("family_id", familyId).put("child_id", child.id)
            .put("device_token", device.token).put("child_display_name", child.displayName)
            .put("child_avatar_key", child.avatarKey).put("child_avatar_color", child.avatarColor)
            .put("child_age_group", child.ageGroup)
    }

    /** A repeated operation id gets the first answer again. */
    private fun once(device: Device, operationId: String, work: () -> JSONObject): JSONObject {
        val key = "${device.id}:$operationId"
        operations[key]?.let { return JSONObject(it.toString()).also { replay -> if (replay.has("reserved_stars")) replay.put("replayed", true) } }
        return work().also { operations[key] = JSONObject(it.toString()) }
    }

    // ---- wallet and digital time --------------------------------------------------------------

    private fun ledgerEntry(type: String, amount: Int, delta: Int, reason: String) = JSONObject()
        .put("id", token("entry_").take(22)).put("operation_type", type).put("amount", amount)
        .put("balance_delta", delta).put("reason", reason).put("created_at", now().toString())

    private fun Child.sessionsToday() = gameSessions.filter { session ->
        session.day == today() && devices.any { it.id == session.deviceId && it.childId == id }
    }

    private fun Child.openSessions() = gameSessions.filter { session ->
        session.open && devices.any { it.id == session.deviceId && it.childId == id }
    }

    private fun Child.eventRestrictions(): List<DigitalTimeEventRestriction> =
        wallet.optJSONArray("event_restrictions").objects().map {
            DigitalTimeEventRestriction(
                it.getString("id"), it.getString("title"), it.getString("mode"),
                Instant.parse(it.getString("starts_at")), Instant.parse(it.getString("ends_at")),
            )
        }

    private fun Child.blockSchedule(): Map<String, List<DigitalTimeBlockInterval>> {
        val schedule = wallet.optJSONObject("block_schedule") ?: JSONObject()
        return (1..7).map(Int::toString).associateWith { day ->
            schedule.optJSONArray(day).objects().map { DigitalTimeBlockInterval(it.getString("start"), it.getString("end")) }
        }
    }

    /** The weekly blocks and dated restrictions of the wallet, unless an adult's PIN override runs now. */
    private fun Child.digitalTime() = DigitalTimeAvailabilityPolicy().let { policy ->
        val overridden = overrides.any { it.getString("child_id") == id && Instant.parse(it.getString("ends_at")) > now() }
        if (overridden) {
            DigitalTimeAvailabilityDecision(false)
        } else {
            policy.combine(policy.evaluate(blockSchedule(), zone.id, now()), policy.evaluateEvents(eventRestrictions(), now()))
        }
    }

    private fun Child.walletJson(): JSONObject {
        val reserved = openSessions().sumOf { it.reservedStars }
        val spentToday = sessionsToday().sumOf { it.capturedStars ?: 0 }
        val usedSeconds = sessionsToday().sumOf { it.usedSeconds }
        val reservedSeconds = openSessions().sumOf { it.purchasedSeconds - it.usedSeconds }
        val spendLimit = wallet.optInt("daily_spend_limit").takeIf { wallet.has("daily_spend_limit") }
        val secondsLimit = wallet.optInt("daily_entertainment_limit_seconds").takeIf { wallet.has("daily_entertainment_limit_seconds") }
        val decision = digitalTime()
        val schedule = JSONObject().also { json ->
            blockSchedule().forEach { (day, intervals) ->
                json.put(day, JSONArray(intervals.map { JSONObject().put("start", it.start).put("end", it.end) }))
            }
        }
        return JSONObject().put("id", "wallet-$id").put("balance", balance).put("reserved", reserved)
            .put("available", balance - reserved)
            .put("daily_spend_limit", spendLimit ?: JSONObject.NULL).put("spent_today", spentToday)
            .put("remaining_spend_today", spendLimit?.let { (it - spentToday - reserved).coerceAtLeast(0) } ?: JSONObject.NULL)
            .put("daily_entertainment_limit_seconds", secondsLimit ?: JSONObject.NULL)
            .put("used_entertainment_seconds_today", usedSeconds)
            .put("reserved_entertainment_seconds_today", reservedSeconds)
            .put("remaining_entertainment_seconds_today", secondsLimit?.let { (it - usedSeconds - reservedSeconds).coerceAtLeast(0) } ?: JSONObject.NULL)
            .put("timezone", zone.id).put("digital_time_block_schedule", schedule)
            .put("digital_time_blocked", decision.blocked).put("digital_time_blocked_until", decision.blockedUntil?.toString() ?: JSONObject.NULL)
            .put("digital_time_mode", decision.mode ?: JSONObject.NULL).put("digital_time_reason", decision.title ?: JSONObject.NULL)
            .put("digital_time_event_restrictions", JSONArray(eventRestrictions().map {
                JSONObject().put("id", it.id).put("title", it.title).put("mode", it.mode)
                    .put("starts_at", it.startsAt.toString()).put("ends_at", it.endsAt.toString())
            }))
            .put("entries", JSONArray(entries.reversed()))
    }

    private fun GameSession.json() = JSONObject().put("id", id).put("device_id", deviceId).put("application_id", applicationId)
        .put("tariff_points", tariff.pointsPerUnit).put("tariff_unit_seconds", tariff.unitSeconds)
        .put("purchased_seconds", purchasedSeconds).put("used_seconds", usedSeconds).put("reserved_stars", reservedStars)
        .put("captured_stars", capturedStars ?: JSONObject.NULL).put("refunded_stars", refundedStars ?: JSONObject.NULL)
        .put("status", status).put("replayed", false)

    private fun Device.gameSession(id: String) = gameSessions.firstOrNull { it.id == id && it.deviceId == this.id }
        ?: throw ApiError(404, "game_session_not_found", "Сессия не найдена")

    private fun Device.purchase(body: JSONObject): JSONObject {
        val child = childOf(this)
        val applicationId = body.optString("application_id")
        val policy = child.policy(applicationId)
        if (policy == null || policy.mode != "PAID" || policy.tariffPoints == null || policy.tariffUnitSeconds == null) {
            throw ApiError(409, "application_not_purchasable", "Время для этого приложения не продаётся")
        }
        val duration = body.optInt("duration_seconds")
        if (duration <= 0) throw ApiError(400, "invalid_duration", "Укажите время больше нуля")
        if (child.openSessions().any { it.applicationId == applicationId }) {
            throw ApiError(409, "active_game_session_exists", "Время для этого приложения уже куплено")
        }
        if (child.digitalTime().blocked) throw ApiError(409, "digital_time_unavailable", "Сейчас цифровое время недоступно")
        val tariff = Tariff(policy.tariffPoints, policy.tariffUnitSeconds.toLong())
        val cost = tariff.reserveCost(duration.toLong())
        val wallet = child.walletJson()
        if (wallet.getInt("available") < cost) throw ApiError(409, "insufficient_stars", "Не хватает звёзд")
        if (!wallet.isNull("remaining_spend_today") && wallet.getInt("remaining_spend_today") < cost) {
            throw ApiError(409, "daily_star_spend_limit_exceeded", "На сегодня звёзды уже потрачены")
        }
        if (!wallet.isNull("remaining_entertainment_seconds_today") && wallet.getInt("remaining_entertainment_seconds_today") < duration) {
            throw ApiError(409, "daily_entertainment_quota_exceeded", "Время развлечений на сегодня закончилось")
        }
        val session = GameSession(nextId("session"), id, applicationId, tariff, duration, cost, today())
        gameSessions += session
        child.bump("wallet", "sessions")
        return session.json()
    }

    private fun Device.start(session: GameSession): JSONObject {
        if (!session.open) throw ApiError(409, "game_session_closed", "Сессия уже закончена")
        if (gameSessions.any { it.deviceId == id && it.status == "ACTIVE" && it.id != session.id }) {
            throw ApiError(409, "active_game_session_exists", "Сначала закончите другое приложение")
        }
        session.status = "ACTIVE"
        childOf(this).bump("sessions")
        return session.json()
    }

    private fun Device.settle(session: GameSession, usedSeconds: Int): JSONObject {
        if (!session.open) throw ApiError(409, "game_session_closed", "Сессия уже закончена")
        session.usedSeconds = maxOf(session.usedSeconds, usedSeconds.coerceIn(0, session.purchasedSeconds))
        val captured = minOf(session.reservedStars, session.tariff.actualCost(session.usedSeconds.toLong()))
        session.capturedStars = captured
        session.refundedStars = session.reservedStars - captured
        session.status = "COMPLETED"
        val child = childOf(this)
        val name = child.policy(session.applicationId)?.displayName ?: session.applicationId
        if (captured > 0) child.entries += ledgerEntry("SESSION_CAPTURE", captured, -captured, "Время в «$name»")
        child.bump("wallet", "sessions")
        return session.json()
    }

    // ---- calendar -----------------------------------------------------------------------------

    private fun Child.occurrences(from: LocalDate, to: LocalDate): List<JSONObject> =
        generateSequence(from) { it.plusDays(1) }.takeWhile { it <= to }.flatMap { date ->
            schedule.filter { item ->
                val days = item.optJSONArray("days")
                days == null || (0 until days.length()).any { days.getInt(it) == date.dayOfWeek.value }
            }.map { item -> occurrence(item, date) }
        }.toList()

    private fun Child.occurrence(item: JSONObject, date: LocalDate): JSONObject {
        val allDay = item.optBoolean("all_day", false)
        fun at(key: String) = if (allDay || !item.has(key)) JSONObject.NULL
        else ZonedDateTime.of(date, LocalTime.parse(item.getString(key)), zone).toOffsetDateTime().toString()
        val reminders = item.optJSONArray("reminders").objects().map { reminder ->
            JSONObject(reminder.toString()).put("kind", "CHILD").put("id", id)
        }
        return JSONObject().put("id", "${item.getString("id")}-$date").put("source_type", "SCHEDULE")
            .put("title", item.getString("title")).put("description", item.optString("description").ifBlank { null } ?: JSONObject.NULL)
            .put("category", item.optString("category", "OTHER")).put("mode", item.optString("mode", "NORMAL"))
            .put("occurrence_date", date.toString()).put("all_day", allDay)
            .put("starts_at", at("starts_at")).put("ends_at", at("ends_at")).put("reminders", JSONArray(reminders))
    }

    // ---- household ----------------------------------------------------------------------------

    private fun HouseholdItem.json(device: Device): JSONObject {
        val adult = adults[authorId]
        val child = children[authorId]
        return JSONObject().put("id", id).put("can_edit", authorId == device.childId).put("kind", kind)
            .put("title", title).put("detail", detail).put("in_cart", inCart)
            .put("author_name", adult?.displayName ?: child?.displayName ?: "Семья")
            .put("author_avatar_key", adult?.avatarKey ?: child?.avatarKey ?: JSONObject.NULL)
            .put("author_avatar_color", adult?.avatarColor ?: child?.avatarColor ?: JSONObject.NULL)
    }

    private fun Device.ownItem(id: String): HouseholdItem {
        val item = household.firstOrNull { it.id == id } ?: throw ApiError(404, "household_item_not_found", "Запись не найдена")
        if (item.authorId != childId) throw ApiError(403, "household_item_forbidden", "Эту запись добавил взрослый")
        return item
    }

    private fun householdChanged() {
        householdVersion++
        lock.notifyAll()
    }

    /** Sends "data: ready", then "data: changed" on each change and a comment line every 10 s. */
    private fun stream(call: Call): Reply? {
        val device = locked { device(call) }
        val exchange = call.exchange
        exchange.responseHeaders.add("Content-Type", "text/event-stream")
        exchange.sendResponseHeaders(200, 0)
        exchange.use {
            val out = it.responseBody
            fun send(line: String) = out.run { write("$line\n\n".toByteArray()); flush() }
            try {
                send("data: ready")
                var seen = locked { householdVersion }
                while (true) {
                    val (version, closed) = locked {
                        if (householdVersion == seen && !stopping) lock.wait(STREAM_PING_MILLIS)
                        householdVersion to (stopping || device.revoked)
                    }
                    if (closed) break
                    send(if (version != seen) "data: changed" else ": ping")
                    seen = version
                }
            } catch (_: IOException) {
                // The app went away; the stream ends.
            } catch (_: InterruptedException) {
                // The server stops.
            }
        }
        return null
    }

    // ---- endpoints ----------------------------------------------------------------------------

    init {
        route("GET", "/api/v1/health/live") { ok(JSONObject().put("status", "ok")) }

        // Dev shortcuts.
        route("GET", "/api/v1/dev/profiles") { call ->
            locked {
                val wanted = call.query["family_id"].orEmpty()
                val profiles = if (wanted.isNotBlank() && wanted != familyId) emptyList() else
                    adults.values.map { adult ->
                        JSONObject().put("id", adult.id).put("kind", "ADULT").put("display_name", adult.displayName)
                            .put("role", adult.relationshipKind).put("avatar_key", adult.avatarKey).put("avatar_color", adult.avatarColor)
                    } + children.values.map { child ->
                        JSONObject().put("id", child.id).put("kind", "CHILD").put("display_name", child.displayName)
                            .put("role", "CHILD").put("avatar_key", child.avatarKey).put("avatar_color", child.avatarColor)
                    }
                ok(JSONArray(profiles.map { it.put("family_id", familyId).put("family_name", family.getString("name")) }))
            }
        }
        route("POST", "/api/v1/dev/sessions/adult") { call ->
            locked {
                val adult = adults[call.text("profile_id")] ?: throw ApiError(404, "profile_not_found", "Профиль не найден")
                ok(JSONObject().put("tokens", tokensFor(adult)))
            }
        }
        route("POST", "/api/v1/dev/sessions/child") { call ->
            locked {
                val child = children[call.text("profile_id")] ?: throw ApiError(404, "profile_not_found", "Профиль не найден")
                ok(pairDevice(child, call.body))
            }
        }

        // Pairing, status, erasure, revisions.
        route("POST", "/api/v1/device-pairings/claim") { call ->
            locked {
                val code = call.text("code").filterNot { it.isWhitespace() || it == '-' }
                val child = pairingCodes.remove(code)?.let(children::get)
                    ?: throw ApiError(404, "invalid_pairing_code", "Код не найден или устарел. Попросите взрослого показать новый код.")
                val credentials = pairDevice(child, call.body)
                console("Устройство «${call.body.optString("name")}» привязано к ребёнку ${child.displayName}")
                issuePairingCode(child)
                ok(credentials)
            }
        }
        route("PUT", "/api/v1/device/status") { call ->
            locked {
                val device = device(call)
                device.capabilities = call.body.optJSONObject("capabilities") ?: JSONObject()
                device.agentVersion = call.body.optString("agent_version")
                val child = childOf(device)
                ok(JSONObject().put("child_display_name", child.displayName).put("child_avatar_key", child.avatarKey)
                    .put("child_avatar_color", child.avatarColor).put("child_age_group", child.ageGroup))
            }
        }
        route("POST", "/api/v1/device/erasure/confirm") { call ->
            locked {
                val token = call.authorization("Device")
                val device = devices.firstOrNull { it.token == token } ?: throw ApiError(401, "invalid_device_token", "Устройство не найдено")
                devices.remove(device)
                console("Устройство ${device.id} стёрто с телефона и удалено")
                noContent
            }
        }
        route("GET", "/api/v1/device/sync/revisions") { call ->
            locked {
                val child = childOf(device(call))
                ok(JSONObject(child.revisions.mapValues { it.value.toString() }).put("server_date", today().toString())
                    .put("server_time", now().toString()).put("family_timezone", zone.id))
            }
        }

        // Adult sign-in.
        route("POST", "/api/v1/auth/login-code/request") { call ->
            locked {
                sendLoginCode(call.text("email"))
                noContent
            }
        }
        route("POST", "/api/v1/auth/login-code/verify") { call ->
            locked { ok(JSONObject().put("tokens", tokensFor(consumeLoginCode(call.text("email"), call.text("code"))))) }
        }
        route("GET", "/api/v1/auth/android/sdk/status") {
            ok(JSONObject().put("yandex", true).put("vk", true).put("vk_email", true))
        }
        route("POST", "/api/v1/auth/android/sdk/{provider}/verify") { call ->
            locked {
                val subject = providerSubject(call)
                val adult = identities[subject]?.let(adults::get)
                if (adult != null) {
                    ok(JSONObject().put("auth", JSONObject().put("tokens", tokensFor(adult))))
                } else {
                    val proof = token("proof_")
                    pendingProofs[proof] = subject
                    ok(JSONObject().put("proof", proof))
                }
            }
        }
        route("POST", "/api/v1/auth/android/sdk/link") { call ->
            locked {
                val subject = pendingProofs[call.text("proof")] ?: throw ApiError(400, "invalid_link_proof", "Войдите через сервис ещё раз")
                val adult = consumeLoginCode(call.text("email"), call.text("code"))
                pendingProofs.remove(call.text("proof"))
                link(subject, adult)
                ok(JSONObject().put("tokens", tokensFor(adult)))
            }
        }
        route("POST", "/api/v1/auth/account/identities/{provider}/android") { call ->
            locked {
                val adult = adult(call)
                val subject = providerSubject(call)
                if (identities[subject].let { it != null && it != adult.id }) {
                    throw ApiError(409, "identity_already_linked", "Этот аккаунт уже связан с другим взрослым")
                }
                link(subject, adult)
                noContent
            }
        }
        route("GET", "/android/auth/start") { call ->
            locked {
                val challenge = call.query["code_challenge"].orEmpty().ifBlank { throw ApiError(400, "missing_field", "Не хватает поля code_challenge") }
                val email = call.query["email"].orEmpty().ifBlank { throw ApiError(400, "missing_field", "Не хватает поля email") }
                val code = call.query["code"]
                if (code == null) {
                    sendLoginCode(email)
                    ok(JSONObject().put("message", "Код входа отправлен на $email"))
                } else {
                    val browserCode = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
                    browserCodes[browserCode] = consumeLoginCode(email, code).id to challenge
                    val returnLink = "https://$APP_LINK_HOST/android/auth/complete#code=$browserCode"
                    console("Возврат в приложение: $returnLink")
                    Reply(302, headers = mapOf("Location" to returnLink))
                }
            }
        }
        // The parent portal: one plain page at each tab path, with the app's commands as links.
        listOf("/parent", "/parent/schedule", "/parent/shopping", "/parent/more").forEach { path ->
            route("GET", path) { Reply(200, portalPage(path), mapOf("Content-Type" to "text/html; charset=utf-8")) }
        }
        route("GET", "/api/v1/auth/android/browser/status") { ok(JSONObject().put("enabled", true)) }
        route("POST", "/api/v1/auth/android/browser/redeem") { call ->
            locked {
                val (adultId, challenge) = browserCodes.remove(call.text("code"))
                    ?: throw ApiError(400, "invalid_browser_login_code", "Код входа из браузера не найден или уже использован")
                if (s256(call.text("verifier")) != challenge) {
                    throw ApiError(400, "invalid_verifier", "Вход начат на другом устройстве")
                }
                ok(JSONObject().put("tokens", tokensFor(adults.getValue(adultId))))
            }
        }
        route("POST", "/api/v1/auth/refresh") { call ->
            locked {
                val refreshToken = call.text("refresh_token")
                val session = sessions.firstOrNull { it.refreshToken == refreshToken }
                    ?: throw ApiError(401, "invalid_refresh_token", "Войдите снова")
                sessions.remove(session)
                ok(tokensFor(adults.getValue(session.adultId)))
            }
        }
        route("POST", "/api/v1/auth/logout") { call ->
            locked {
                val refreshToken = call.text("refresh_token")
                sessions.removeIf { it.refreshToken == refreshToken }
                noContent
            }
        }

        // Invitations, legal documents, family administration.
        route("GET", "/api/v1/legal/public") {
            ok(JSONObject().apply {
                listOf("terms", "privacy").forEach { key ->
                    legal.optJSONObject(key)?.let { put(key, JSONObject().put("id", it.getString("id")).put("version", it.getInt("version"))) }
                }
            })
        }
        route("GET", "/api/v1/legal/documents/{id}/content") { call ->
            val document = listOf("terms", "privacy").mapNotNull(legal::optJSONObject).firstOrNull { it.getString("id") == call.params["id"] }
                ?: throw ApiError(404, "document_not_found", "Документ не найден")
            ok(JSONObject().put("title", document.getString("title")).put("version", document.getInt("version"))
                .put("body", document.getString("body")))
        }
        route("POST", "/api/v1/family-invitations/accept") { call ->
            locked {
                val invitation = invitations[call.text("token")] ?: throw ApiError(404, "invitation_not_found", "Приглашение не найдено или уже принято")
                val accepted = call.body.optString("accepted_document_id")
                if (accepted.isNotBlank() && accepted != legal.optJSONObject("terms")?.optString("id")) {
                    throw ApiError(400, "unknown_document", "Примите действующие условия")
                }
                invitations.remove(call.text("token"))
                val adult = Adult(
                    JSONObject().put("id", nextId("adult")).put("email", invitation.optString("email"))
                        .put("display_name", "Взрослый").put("relationship_kind", invitation.optString("relationship_kind", "PARENT")),
                )
                adults[adult.id] = adult
                ok(JSONObject().put("tokens", tokensFor(adult)).put("family_id", familyId).put("member_id", adult.id)
                    .put("relationship_kind", adult.relationshipKind).put("needs_profile", true))
            }
        }
        route("PATCH", "/api/v1/families/{family}/members/{member}") { call ->
            locked {
                val adult = adult(call)
                if (call.params["family"] != familyId || call.params["member"] != adult.id) {
                    throw ApiError(403, "forbidden", "Можно менять только свой профиль")
                }
                adult.displayName = call.text("display_name")
                adult.avatarKey = call.body.optString("avatar_key").takeUnless { call.body.isNull("avatar_key") || it.isBlank() }
                adult.avatarColor = call.body.optString("avatar_color").takeUnless { call.body.isNull("avatar_color") || it.isBlank() }
                console("Профиль взрослого ${adult.id}: ${adult.displayName}, аватар ${adult.avatarKey} ${adult.avatarColor}")
                noContent
            }
        }
        route("PATCH", "/api/v1/families/{family}/children/{child}/devices/{device}") { call ->
            locked {
                adult(call)
                val device = devices.firstOrNull {
                    call.params["family"] == familyId && it.childId == call.params["child"] && it.id == call.params["device"]
                } ?: throw ApiError(404, "device_not_found", "Устройство не найдено")
                if (call.text("status") != "revoked") throw ApiError(400, "invalid_status", "Устройство можно только отвязать")
                device.revoked = true
                console("Устройство ${device.id} отвязано взрослым")
                lock.notifyAll()
                noContent
            }
        }

        // Push subscriptions and delivery receipts.
        route("PUT", "/api/v1/device/push-subscription") { call ->
            locked {
                val device = device(call)
                if (call.text("provider") != "FCM") throw ApiError(400, "unsupported_provider", "Поддерживается только FCM")
                device.pushRegistrationId = call.text("registration_id")
                console("Устройство ${device.id}: push-подписка ${device.pushRegistrationId}")
                ok(JSONObject().put("id", "push-${device.id}").put("provider", "FCM").put("enabled", true))
            }
        }
        route("PUT", "/api/v1/native-push-subscription") { call ->
            locked {
                val adult = adult(call)
                val registrationId = call.text("registration_id")
                val previous = adultPush[registrationId]
                    ?.takeIf { it.getString("adult_id") == adult.id && it.getString("receipt_token") == call.body.optString("receipt_token") }
                val subscription = previous ?: JSONObject().put("id", nextId("adult-push"))
                    .put("receipt_token", token("rc_")).put("adult_id", adult.id)
                adultPush[registrationId] = subscription
                console("Взрослый ${adult.id}: push-подписка ${subscription.getString("id")} для $registrationId")
                ok(JSONObject().put("id", subscription.getString("id")).put("receipt_token", subscription.getString("receipt_token")))
            }
        }
        route("DELETE", "/api/v1/native-push-subscription") { call ->
            locked {
                val adult = adult(call)
                if (adultPush.entries.removeIf { it.key == call.query["registration_id"] && it.value.getString("adult_id") == adult.id }) {
                    console("Взрослый ${adult.id}: push-подписка для ${call.query["registration_id"]} снята")
                }
                noContent
            }
        }
        route("POST", "/api/v1/native-push-deliveries/{delivery}/received") { call ->
            locked {
                val receipt = call.authorization("Native")
                val subscription = adultPush.values.firstOrNull { it.getString("receipt_token") == receipt }
                    ?: throw ApiError(401, "invalid_receipt_token", "Подписка не найдена")
                console("Уведомление ${call.params["delivery"]} доставлено (подписка ${subscription.getString("id")})")
                noContent
            }
        }

        // Application policies, catalogue, activity.
        route("GET", "/api/v1/device/application-policies") { call ->
            locked {
                val device = device(call)
                val child = childOf(device)
                val policies = child.policies.map { policy ->
                    JSONObject().put("id", policy.id).put("device_id", device.id).put("application_id", policy.applicationId)
                        .put("display_name", policy.displayName).put("mode", policy.mode)
                        .put("tariff_points", policy.tariffPoints ?: JSONObject.NULL)
                        .put("tariff_unit_seconds", policy.tariffUnitSeconds ?: JSONObject.NULL)
                        .put("focus_blocked", policy.focusBlocked)
                }
                Reply(200, JSONArray(policies).toString(), mapOf(POLICY_REVISION_HEADER to child.revisions.getValue("policies").toString()))
            }
        }
        route("PUT", "/api/v1/device/application-policies/cache-confirmation") { call ->
            locked {
                val device = device(call)
                if (call.text("format") != "rules") throw ApiError(400, "unsupported_format", "Неизвестный формат")
                if (call.text("revision") != childOf(device).revisions.getValue("policies").toString()) {
                    throw ApiError(409, "stale_policy_revision", "Правила уже изменились")
                }
                device.confirmedPolicyRevision = call.text("revision")
                noContent
            }
        }
        route("PUT", "/api/v1/device/applications") { call ->
            locked {
                val device = device(call)
                val child = childOf(device)
                val applications = call.body.optJSONArray("applications").objects()
                device.catalogue = JSONArray(applications.map { app ->
                    JSONObject().put("application_id", app.getString("application_id")).put("display_name", app.getString("display_name"))
                        .put("is_system", app.optBoolean("is_system")).put("is_protected", app.optBoolean("is_protected"))
                })
                val added = applications.filter { child.policy(it.getString("application_id")) == null }
                added.forEach { app ->
                    val mode = app.optString("recommended_mode").takeIf { it in setOf("ALLOWED", "PAID", "BLOCKED") } ?: "ALLOWED"
                    child.policies += Policy(child.id, JSONObject(app.toString()).put("mode", mode))
                }
                if (added.isNotEmpty()) child.bump("policies")
                ok(device.catalogue)
            }
        }
        route("PUT", "/api/v1/device/application-activity") { call ->
            locked {
                val device = device(call)
                val date = runCatching { LocalDate.parse(call.text("activity_date")) }.getOrNull()
                    ?: throw ApiError(400, "invalid_activity_date", "Неверная дата")
                device.activity[date.toString()] = call.body.optJSONArray("applications") ?: JSONArray()
                console("Активность устройства ${device.id} за $date: ${device.activity[date.toString()]}")
                noContent
            }
        }

        // Wallet and game sessions.
        route("GET", "/api/v1/device/wallet") { call -> locked { ok(childOf(device(call)).walletJson()) } }
        route("POST", "/api/v1/device/game-sessions") { call ->
            locked { device(call).let { device -> ok(once(device, call.text("operation_id")) { device.purchase(call.body) }) } }
        }
        route("GET", "/api/v1/device/game-sessions/open") { call ->
            locked {
                val device = device(call)
                ok(JSONArray(gameSessions.filter { it.deviceId == device.id && it.open }.map { it.json() }))
            }
        }
        route("POST", "/api/v1/device/game-sessions/{id}/start") { call ->
            locked {
                val device = device(call)
                ok(once(device, call.text("operation_id")) {
                    val session = device.gameSession(call.params.getValue("id"))
                    if (session.status == "ACTIVE") session.json() else device.start(session)
                })
            }
        }
        route("POST", "/api/v1/device/game-sessions/{id}/usage") { call ->
            locked {
                val device = device(call)
                ok(once(device, call.text("operation_id")) {
                    val session = device.gameSession(call.params.getValue("id"))
                    if (!session.open) throw ApiError(409, "game_session_closed", "Сессия уже закончена")
                    session.usedSeconds = maxOf(session.usedSeconds, call.body.optInt("cumulative_used_seconds").coerceIn(0, session.purchasedSeconds))
                    childOf(device).bump("sessions")
                    session.json()
                })
            }
        }
        route("POST", "/api/v1/device/game-sessions/{id}/settle") { call ->
            locked {
                val device = device(call)
                ok(once(device, call.text("operation_id")) {
                    device.settle(device.gameSession(call.params.getValue("id")), call.body.optInt("used_seconds"))
                })
            }
        }

        // Tasks.
        route("GET", "/api/v1/device/tasks/occurrences") { call ->
            locked {
                ok(JSONArray(childOf(device(call)).tasks.filter { it.status != "COMPLETED" }.map { it.json() }))
            }
        }
        route("POST", "/api/v1/device/tasks/occurrences/{id}/{action}") { call ->
            locked {
                val device = device(call)
                ok(once(device, call.text("operation_id")) {
                    val child = childOf(device)
                    val task = child.tasks.firstOrNull { it.id == call.params["id"] }
                        ?: throw ApiError(404, "task_not_found", "Задание не найдено")
                    when (call.params["action"]) {
                        "start" -> {
                            if (task.status !in setOf("ASSIGNED", "IN_PROGRESS")) throw ApiError(409, "task_conflict", "Задание уже сдано")
                            task.status = "IN_PROGRESS"
                        }
                        "submit" -> {
                            if (task.status in setOf("PENDING_APPROVAL", "COMPLETED")) throw ApiError(409, "task_conflict", "Задание уже сдано")
                            if (task.requiresApproval) {
                                task.status = "PENDING_APPROVAL"
                            } else {
                                task.status = "COMPLETED"
                                child.entries += ledgerEntry("TASK_REWARD", task.rewardStars, task.rewardStars, "Задание «${task.title}»")
                                child.bump("wallet")
                            }
                        }
                        else -> throw ApiError(404, "not_found", "Нет такого действия")
                    }
                    child.bump("tasks")
                    task.json()
                })
            }
        }

        // Child requests.
        route("GET", "/api/v1/device/child-requests") { call ->
            locked {
                val child = childOf(device(call))
                val settings = JSONObject()
                listOf("enabled", "stars_enabled", "tasks_enabled", "time_enabled", "other_enabled").forEach {
                    settings.put(it, child.requestSettings.optBoolean(it, true))
                }
                ok(JSONObject().put("settings", settings)
                    .put("modules", JSONObject().put("calendar_enabled", true).put("tasks_enabled", true).put("rewards_enabled", true).put("screen_time_enabled", true))
                    .put("requests", JSONArray(requests.filter { it.childId == child.id }.reversed().map { it.json() })))
            }
        }
        route("POST", "/api/v1/device/child-requests") { call ->
            locked {
                val device = device(call)
                ok(once(device, call.text("operation_id")) { childOf(device).createRequest(call.body) })
            }
        }

        // Schedule and reminders.
        route("GET", "/api/v1/device/schedule/calendar") { call ->
            locked {
                val child = childOf(device(call))
                val from = runCatching { LocalDate.parse(call.query["date_from"]) }.getOrNull()
                val to = runCatching { LocalDate.parse(call.query["date_to"] ?: call.query["date_from"]) }.getOrNull()
                if (from == null || to == null || to < from || to > from.plusDays(MAX_CALENDAR_DAYS)) {
                    throw ApiError(400, "invalid_date_range", "Неверный период")
                }
                ok(JSONObject().put("items", JSONArray(child.occurrences(from, to))))
            }
        }
        route("POST", "/api/v1/device/schedule/reminder-reactions") { call ->
            locked {
                val device = device(call)
                val key = call.text("reminder_key")
                if (call.text("action") !in setOf("ACKNOWLEDGED", "SNOOZED")) throw ApiError(400, "invalid_action", "Неизвестное действие")
                if (!key.endsWith(":${device.childId}")) throw ApiError(404, "reminder_not_found", "Напоминание не найдено")
                console("Напоминание $key: ${call.text("action")}${call.body.optString("snoozed_until").let { if (it.isBlank()) "" else " до $it" }}")
                noContent
            }
        }

        // Household lists.
        route("GET", "/api/v1/device/household") { call ->
            locked {
                val device = device(call)
                ok(JSONArray(household.map { it.json(device) }))
            }
        }
        route("GET", "/api/v1/device/household/stream") { call -> stream(call) }
        route("PUT", "/api/v1/device/household/{id}") { call ->
            locked {
                val device = device(call)
                val kind = call.text("kind")
                if (kind !in setOf("shopping", "wish")) throw ApiError(400, "invalid_household_kind", "Неизвестный список")
                val id = call.params.getValue("id")
                val existing = household.firstOrNull { it.id == id }?.let { device.ownItem(id) }
                if (existing != null) {
                    existing.kind = kind
                    existing.title = call.text("title")
                } else {
                    household += HouseholdItem(JSONObject().put("id", id).put("kind", kind).put("title", call.text("title")).put("author", device.childId))
                }
                householdChanged()
                noContent
            }
        }
        route("PATCH", "/api/v1/device/household/{id}") { call ->
            locked {
                device(call).ownItem(call.params.getValue("id")).title = call.text("title")
                householdChanged()
                noContent
            }
        }
        route("DELETE", "/api/v1/device/household/{id}") { call ->
            locked {
                household.remove(device(call).ownItem(call.params.getValue("id")))
                householdChanged()
                noContent
            }
        }

        // Parent time overrides.
        route("POST", "/api/v1/device/digital-time-overrides") { call ->
            locked {
                val device = device(call)
                ok(once(device, call.text("operation_id")) {
                    val minutes = call.body.optInt("duration_minutes")
                    if (minutes !in 5..120) throw ApiError(400, "invalid_duration", "Выберите время от 5 до 120 минут")
                    val adult = adults.values.firstOrNull { it.pin != null && it.pin == call.text("pin") }
                        ?: throw ApiError(403, "invalid_parent_pin", "Неверный PIN")
                    grantOverride(childOf(device), adult, "PARENT_PIN", minutes)
                })
            }
        }
        route("GET", "/api/v1/device/digital-time-overrides/active") { call ->
            locked {
                val device = device(call)
                val active = overrides.lastOrNull { it.getString("child_id") == device.childId && Instant.parse(it.getString("ends_at")) > now() }
                Reply(200, active?.toString() ?: "null")
            }
        }
    }

    /** Unlimited time for the child from now on, for [minutes]. */
    private fun grantOverride(child: Child, adult: Adult, source: String, minutes: Int): JSONObject {
        val start = now()
        return JSONObject().put("id", nextId("override")).put("child_id", child.id).put("member_id", adult.id)
            .put("parent_name", adult.displayName).put("source", source).put("starts_at", start.toString())
            .put("ends_at", start.plus(Duration.ofMinutes(minutes.toLong())).toString())
            .also { overrides += it; child.bump("wallet") }
    }

    /**
     * The first adult's answer to an open request. A yes gives what was asked: [amount] stars, an
     * unlimited time of [amount] minutes, a task named [detail] (or as the child asked) worth
     * [amount] stars, or the application ALLOWED; "other help" is marked done. A no carries [detail]
     * as the adult's comment.
     */
    fun answerRequest(requestId: String, allow: Boolean, amount: Int = 0, detail: String? = null) = synchronized(lock) {
        val request = requests.firstOrNull { it.id == requestId && it.status == "OPEN" }
            ?: throw ApiError(404, "child_request_not_found", "Открытой просьбы $requestId нет")
        val child = children.getValue(request.childId)
        val adult = adults.values.first()
        if (allow) {
            request.responseKind = when (request.kind) {
                "STARS" -> "GRANT_STARS".also {
                    require(amount > 0) { "Сколько звёзд?" }
                    child.entries += ledgerEntry("MANUAL_REWARD", amount, amount, "По просьбе ребёнка")
                    child.bump("wallet")
                }
                "TIME" -> "GRANT_TIME".also {
                    require(amount in 5..120) { "Сколько минут (5–120)?" }
                    grantOverride(child, adult, "CHILD_REQUEST", amount)
                }
                "TASK" -> "TASK_CREATED".also { child.addTask(detail ?: request.message ?: "Новое дело", amount) }
                "APP_UNLOCK" -> "ALLOW_APPLICATION".also {
                    child.policy(checkNotNull(request.targetApplicationId))?.mode = "ALLOWED"
                    child.bump("policies")
                }
                else -> null
            }
            request.responseAmount = amount.takeIf { request.kind == "STARS" || request.kind == "TIME" }
        } else {
            request.responseDetail = detail
        }
        request.status = if (allow) "FULFILLED" else "DECLINED"
        request.resolvedAt = now()
        request.resolvedByName = adult.displayName
    }

    /** Stars an adult gives the child ([who]: its id or name) of their own accord. */
    fun grantStars(who: String, amount: Int, reason: String) = synchronized(lock) {
        require(amount > 0) { "Сколько звёзд?" }
        val child = children.values.firstOrNull { it.id == who || it.displayName == who }
            ?: throw ApiError(404, "child_not_found", "Ребёнка $who нет")
        child.entries += ledgerEntry("MANUAL_REWARD", amount, amount, reason)
        child.bump("wallet")
    }

    /**
     * The provider account a sign-in proof names, once it passes the SDK stand-ins' rule: a Yandex
     * token as issued; a VK code only with the verifier of its PKCE challenge, its state and its device id.
     */
    private fun providerSubject(call: Call): String {
        val provider = call.params["provider"]
        if (provider != "yandex" && provider != "vk") throw ApiError(404, "unknown_provider", "Неизвестный сервис входа")
        val claims = StandInProvider.verify(call.text(if (provider == "yandex") "access_token" else "code"))
            ?.takeIf { it.optString("service") == provider }
            ?: throw ApiError(401, "invalid_provider_proof", "Сервис входа не подтвердил вход")
        if (provider == "yandex") return "yandex:" + claims.getString("login")
        if (claims.getString("challenge") != s256(call.text("verifier")) || claims.getString("state") != call.text("state") ||
            claims.getString("device_id") != call.text("device_id")
        ) {
            throw ApiError(401, "invalid_provider_proof", "Вход через VK ID начат не этим запросом")
        }
        if (!usedVkCodes.add(call.text("code"))) throw ApiError(401, "invalid_provider_proof", "Код VK ID уже использован")
        return "vk:" + claims.getString("user")
    }

    private fun link(subject: String, adult: Adult) {
        identities[subject] = adult.id
        console("Вход $subject связан со взрослым ${adult.id}")
    }

    private fun s256(verifier: String): String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    private fun TaskOccurrence.json() = JSONObject().put("id", id).put("title", title).put("due_date", dueDate)
        .put("reward_stars", rewardStars).put("requires_approval", requiresApproval).put("status", status)
        .put("rejection_comment", JSONObject.NULL)

    private fun ChildRequest.json() = JSONObject().put("id", id).put("kind", kind).put("status", status)
        .put("created_at", createdAt.toString()).put("message", message ?: JSONObject.NULL)
        .put("target_application_id", targetApplicationId ?: JSONObject.NULL)
        .put("target_application_name", targetApplicationName ?: JSONObject.NULL)
        .put("resolved_at", resolvedAt?.toString() ?: JSONObject.NULL)
        .put("resolved_by_name", resolvedByName ?: JSONObject.NULL)
        .put("response_kind", responseKind ?: JSONObject.NULL)
        .put("response_amount", responseAmount ?: JSONObject.NULL)
        .put("response_detail", responseDetail ?: JSONObject.NULL)

    private fun Child.createRequest(body: JSONObject): JSONObject {
        val kind = body.optString("kind")
        val flag = mapOf("STARS" to "stars_enabled", "TASK" to "tasks_enabled", "TIME" to "time_enabled", "OTHER" to "other_enabled", "APP_UNLOCK" to "enabled")[kind]
            ?: throw ApiError(400, "invalid_request_kind", "Неизвестная просьба")
        if (!requestSettings.optBoolean("enabled", true) || !requestSettings.optBoolean(flag, true)) {
            throw ApiError(403, "child_request_disabled", "Взрослые выключили такие просьбы")
        }
        val open = requests.filter { it.childId == id && it.status == "OPEN" }
        var target: Policy? = null
        if (kind == "APP_UNLOCK") {
            val applicationId = body.optString("target_application_id")
            target = policy(applicationId) ?: throw ApiError(404, "application_not_found", "Приложение не найдено")
            if (target.mode == "ALLOWED") throw ApiError(409, "application_already_allowed", "Приложение уже разрешено")
            if (open.any { it.kind == kind && it.targetApplicationId == applicationId }) {
                throw ApiError(429, "too_many_application_requests", "Просьба про это приложение уже ждёт ответа")
            }
        } else if (requests.any { it.childId == id && it.kind == kind && it.createdAt > now().minus(Duration.ofMinutes(REQUEST_COOLDOWN_MINUTES)) }) {
            throw ApiError(429, "child_request_cooldown", "Такую просьбу можно отправить чуть позже")
        }
        if (open.size >= MAX_OPEN_REQUESTS) throw ApiError(429, "too_many_child_requests", "Подожди ответа на прошлые просьбы")
        val request = ChildRequest(
            nextId("request"), id, kind, body.optString("message").ifBlank { null }, now(),
            target?.applicationId, target?.displayName,
        )
        requests += request
        console("Просьба ${request.id} от $displayName: $kind${request.message?.let { " «$it»" }.orEmpty()}")
        return request.json()
    }

    private companion object {
        const val POLICY_REVISION_HEADER = "X-Device-Policy-Revision"
        /** The app's deep-link host (MainActivity.APP_HOST), where the browser sign-in returns. */
        const val APP_LINK_HOST = "app.family-agent.example"
        const val ACCESS_TOKEN_SECONDS = 3600L
        const val LOGIN_CODE_MINUTES = 10L
        const val STREAM_PING_MILLIS = 10_000L
        const val MAX_CALENDAR_DAYS = 62L
        const val REQUEST_COOLDOWN_MINUTES = 2L
        const val MAX_OPEN_REQUESTS = 5
    }
}

private fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map(::getJSONObject)
