// Stand-in for the SDK's back end, which can't be had here: a small HTTP server on JDK
// com.sun.net.httpserver that serves every path APIRequestor calls under /api/sdk/v1/, from the
// content it loads from a JSON file (see stubs/content.json), plus the media files beside it.
// It checks X-Api-Key, issues ids, keeps what each app user sends, and answers active and
// upcoming content by comparing start_at/end_at with now. It prints one line per request.
package stub.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.OffsetDateTime
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** What the back end keeps for one app user. */
class AppUser {
    val deviceParameters = mutableMapOf<String, String>()
    val events = mutableListOf<JSONObject>()
    val attributes = mutableMapOf<String, JSONObject>()
    var region: JSONObject? = null
    val triggeredImpressionIds = mutableListOf<String>()
    val deviceTokens = mutableListOf<String>()
    val pushNotificationStates = mutableMapOf<String, String>()
    val messageStates = mutableMapOf<String, String>()
    val offerImpressionStates = mutableMapOf<String, String>()
    val surveyInviteAnswers = mutableMapOf<String, Boolean>()
    val sessionIds = mutableListOf<String>()
}

object StubBackend {
    private const val PREFIX = "/api/sdk/v1/"
    private var server: HttpServer? = null
    private var content = JSONObject()
    private var contentDir = File(".")
    private var nextId = 1

    /** Every app user the back end has heard of, by external id. */
    val users = mutableMapOf<String, AppUser>()
    /** Variable definitions the SDK sent, by key. */
    val variableDefinitions = mutableMapOf<String, JSONObject>()
    /** Paths of the requests answered, in order. */
    val requests: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()
    /** A request whose path contains one of these is answered 503, as by a back end that fails. */
    val failing: MutableSet<String> = java.util.concurrent.CopyOnWriteArraySet()

    /** Loads the content file and starts listening on 127.0.0.1:port, unless already listening. */
    @Synchronized
    fun start(contentFile: File, port: Int = 80) {
        load(contentFile)
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange -> handleSafely(exchange) }
            start()
        }
    }

    /** Replaces the content and forgets everything that app users sent. */
    @Synchronized
    fun load(contentFile: File) {
        content = JSONObject(contentFile.readText())
        contentDir = contentFile.absoluteFile.parentFile
        users.clear()
        variableDefinitions.clear()
        requests.clear()
        failing.clear()
    }

    @Synchronized
    fun user(externalId: String): AppUser = users.getOrPut(externalId) { AppUser() }

    private fun issueId(prefix: String) = "$prefix-${nextId++}"

    private fun handleSafely(exchange: HttpExchange) {
        val (status, body) = try {
            synchronized(this) { handle(exchange) }
        } catch (e: Exception) {
            500 to JSONObject().put("error", e.toString()).toString().toByteArray()
        }
        println("[stub back end] ${exchange.requestMethod} ${exchange.requestURI} -> $status")
        if (!exchange.responseHeaders.containsKey("Content-Type")) {
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        }
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun handle(exchange: HttpExchange): Pair<Int, ByteArray> {
        val path = exchange.requestURI.path
        requests.add(path)
        if (failing.any { path.contains(it) }) return 503 to ByteArray(0)

        if (path.startsWith("/media_files/")) {
            val file = File(contentDir, path.removePrefix("/media_files/"))
            if (!file.isFile) return 404 to ByteArray(0)
            exchange.responseHeaders.add("Content-Type", "application/octet-stream")
            return 200 to file.readBytes()
        }
        if (path.startsWith("/media_redirect/")) {
            exchange.responseHeaders.add("Location", "${hostUrl(exchange)}/media_files/${path.removePrefix("/media_redirect/")}")
            return 302 to ByteArray(0)
        }
        if (!path.startsWith(PREFIX)) return 404 to ByteArray(0)

        val apiKey = exchange.requestHeaders.getFirst("X-Api-Key")
            ?.let { runCatching { String(Base64.getDecoder().decode(it)) }.getOrNull() }
        val knownKeys = content.optJSONArray("api_keys") ?: JSONArray()
        if ((0 until knownKeys.length()).none { knownKeys.optString(it) == apiKey }) {
            return json(401, JSONObject().put("error", "unknown api key"))
        }

        val query = parseQuery(exchange.requestURI.rawQuery)
        val requestBody = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (requestBody.isBlank()) JSONObject() else JSONObject(requestBody)
        val segments = path.removePrefix(PREFIX).trim('/').split('/')

        val answer: JSONObject? = when {
            segments[0] == "media" && segments.size == 2 -> media(exchange, segments[1])
            segments == listOf("variables") -> defineVariables(body)
            segments[0] == "appusers" && segments.size >= 2 ->
                appuserPath(exchange, user(segments[1]), segments.drop(2).joinToString("/"), query, body)
            else -> null
        }
        return if (answer == null) json(404, JSONObject().put("error", "not found")) else json(200, answer)
    }

    private fun appuserPath(
        exchange: HttpExchange, user: AppUser, path: String, query: Map<String, String>, body: JSONObject
    ): JSONObject? {
        val host = hostUrl(exchange)
        return when (path) {
            "" -> {
                user.deviceParameters.putAll(query - "session_id")
                val sessionId = issueId("session")
                user.sessionIds.add(sessionId)
                JSONObject().put("was_initialized", true).put("session_id", sessionId)
            }
            "events" -> {
                user.events.addAll(objects(body.optJSONArray("events")))
                keepImpressionIds(user, body)
            }
            "attributes" -> {
                objects(body.optJSONArray("attributes")).forEach { user.attributes[it.getString("name")] = it }
                keepImpressionIds(user, body)
            }
            "regions/transition" -> {
                user.region = body.getJSONObject("region")
                keepImpressionIds(user, body)
            }
            "offers" -> schedule("offers")
            "messages" -> schedule("messages")
            "get_surveys" -> schedule("surveys")
            "campaign_events" -> schedule("game_events")
            "upcoming_campaign_variables" -> JSONObject().put("variable_groups", JSONArray(scheduled("variable_groups").second))
            "variables" -> currentVariables()
            "triggerable_campaigns" -> JSONObject().put("campaigns", JSONArray(list("triggerable_campaigns").map { campaign ->
                JSONObject(campaign.toString()).put("campaign_impression_id", issueId("campaign-impression"))
            }))
            "offer_impressions/initialize" -> {
                val offer = list("offers").find { it.optString("id") == body.optString("offer_id") } ?: return null
                val id = issueId("offer-impression")
                user.offerImpressionStates[id] = "initialized"
                JSONObject().put("offer_impression", JSONObject().put("id", id).put("state", "initialized").put("offer", offer))
            }
            "offer_impressions/update_state" -> {
                val id = body.optString("offer_impression_id")
                if (!user.offerImpressionStates.containsKey(id)) return null
                user.offerImpressionStates[id] = body.getString("state")
                JSONObject().put("success", true)
            }
            "offer_impressions/entry_url" -> {
                val id = body.optString("offer_impression_id")
                if (!user.offerImpressionStates.containsKey(id)) return null
                JSONObject().put("offer_url", "$host/offers/$id")
            }
            "surveys/get_response_id" -> {
                list("surveys").find { it.optString("id") == body.optString("survey_id") } ?: return null
                JSONObject().put("survey_response_id", issueId("survey-response"))
            }
            "survey_invites/initialize" -> JSONObject().put("survey_invite_id", issueId("survey-invite"))
            "survey_invites/appuser_response" -> {
                user.surveyInviteAnswers[body.getString("survey_invite_id")] = body.getBoolean("appuser_survey_invite_response")
                JSONObject().put("success", true)
            }
            "survey_url" -> JSONObject().put("survey_url", "$host/surveys/${body.getString("survey_response_id")}")
            "message_impressions/initialize" -> {
                user.messageStates[query.getValue("message_id")] = "initialized"
                JSONObject().put("success", true)
            }
            "message_impressions/update_state" -> {
                user.messageStates[query.getValue("message_id")] = query.getValue("state")
                JSONObject().put("success", true)
            }
            "push_notifications/register_device_token" -> {
                user.deviceTokens.add(body.getString("device_token"))
                JSONObject().put("success", true)
            }
            "push_notifications/update_state" -> {
                user.pushNotificationStates[body.getString("push_notification_id")] = body.getString("state")
                JSONObject().put("success", true)
            }
            else -> if (path.startsWith("campaign_events/")) {
                list("game_events").find { it.optString("id") == path.removePrefix("campaign_events/") }
            } else null
        }
    }

    private fun keepImpressionIds(user: AppUser, body: JSONObject): JSONObject {
        body.optJSONArray("triggered_campaign_impression_ids")?.let { ids ->
            (0 until ids.length()).forEach { user.triggeredImpressionIds.add(ids.getString(it)) }
        }
        return JSONObject().put("success", true)
    }

    private fun media(exchange: HttpExchange, id: String): JSONObject? {
        val media = list("media").find { it.optString("id") == id } ?: return null
        val route = if (media.optBoolean("redirect")) "media_redirect" else "media_files"
        val data = JSONObject(media.toString()).apply {
            remove("file"); remove("redirect")
            media.optString("file").takeIf { it.isNotEmpty() }?.let { put("url", "${hostUrl(exchange)}/$route/$it") }
        }
        return JSONObject().put("data", data)
    }

    private fun defineVariables(body: JSONObject): JSONObject {
        objects(body.optJSONArray("definition")).forEach { variableDefinitions[it.getString("key")] = it }
        return JSONObject().put("success", true)
    }

    /** The definitions' defaults, overridden by the variable groups active now. */
    private fun currentVariables(): JSONObject {
        val values = JSONObject()
        variableDefinitions.forEach { (key, definition) -> values.put(key, definition.opt("value")) }
        scheduled("variable_groups").first.forEach { group ->
            val variables = group.optJSONObject("variables") ?: JSONObject()
            variables.keys().forEach { values.put(it, variables.get(it)) }
        }
        return values
    }

    private fun schedule(key: String): JSONObject {
        val (active, upcoming) = scheduled(key)
        return JSONObject().put("active", JSONArray(active)).put("upcoming", JSONArray(upcoming))
    }

    /** The content under key split into (active, upcoming) by its start_at and end_at against now. */
    private fun scheduled(key: String): Pair<List<JSONObject>, List<JSONObject>> {
        val now = OffsetDateTime.now()
        val current = list(key).filter { item -> time(item, "end_at")?.isAfter(now) ?: true }
        return current.partition { item -> time(item, "start_at")?.isAfter(now) != true }
    }

    private fun time(item: JSONObject, key: String): OffsetDateTime? =
        item.optString(key).takeIf { it.isNotEmpty() }?.let { OffsetDateTime.parse(it) }

    private fun list(key: String): List<JSONObject> = objects(content.optJSONArray(key))

    /** The objects in a JSON array; none for a missing one. */
    private fun objects(array: JSONArray?): List<JSONObject> =
        if (array == null) emptyList() else (0 until array.length()).map { array.getJSONObject(it) }

    private fun hostUrl(exchange: HttpExchange) = "http://" + exchange.requestHeaders.getFirst("Host")

    private fun parseQuery(rawQuery: String?): Map<String, String> =
        rawQuery?.split('&')?.filter { it.contains('=') }?.associate {
            val (key, value) = it.split('=', limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        } ?: emptyMap()

    private fun json(status: Int, body: JSONObject): Pair<Int, ByteArray> = status to body.toString().toByteArray()
}
