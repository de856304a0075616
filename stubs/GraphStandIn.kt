/*
 * Stand-in for the Microsoft Graph service and the sign-in part that issues its access tokens,
 * which can't be reached here. It serves, on 127.0.0.1 and a free port, only the calls the
 * library's jobs make, answering each from the state it keeps. The example and the tests start it
 * in-process and point the library at it with the system property graph.endpoint.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.time.Instant
import java.util.Base64

class GraphStandIn(val userMail: String, vararg proxyAddresses: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base = "http://127.0.0.1:${server.address.port}"

    /** The service root to give graph.endpoint. */
    val root = "$base/v1.0"

    class Mail(val id: String, val internetMessageId: String, val received: Instant) {
        var classification = "focused"
        var messageClass = "IPM.Note"
        var version = 0L
    }

    class Item(val id: String, val name: String, val bytes: ByteArray)

    private class Upload(val name: String, var bytes: ByteArray = ByteArray(0))

    private class Pending(val rest: List<JSONObject>, val version: Long)

    private val proxyAddresses = proxyAddresses.toList()
    private val tokens = mutableMapOf<String, List<String>>()
    private var counter = 0
    private var version = 0L
    private val removed = mutableMapOf<String, Long>()
    private val pages = mutableMapOf<String, Pending>()
    private val uploads = mutableMapOf<String, Upload>()

    var consented = false
    /** The bytes the drive may hold; an upload past it is refused as insufficient storage. */
    var quota = Long.MAX_VALUE
    val messages = linkedMapOf<String, Mail>()
    val overrides = mutableListOf<JSONObject>()
    val files = linkedMapOf<String, Item>()
    private val drives = mutableListOf<JSONObject>()
    val meetings = linkedMapOf<String, JSONObject>()

    init {
        server.createContext("/") { exchange -> synchronized(this) { serve(exchange) } }
        server.start()
    }

    override fun close() = server.stop(0)

    // Sign-in part

    /** A new access token for scopes, or null when login is not this user's. */
    @Synchronized
    fun signIn(login: String?, scopes: List<String>): String? {
        if (!login.equals(userMail, true)) return null
        // Tokens carry no lifetime here: one stays valid until expireTokens clears the map, while
        // the service's tokens lapse on their own.
        return "token-${++counter}".also { tokens[it] = scopes }
    }

    /** Every token issued so far stops being accepted. */
    @Synchronized
    fun expireTokens() = tokens.clear()

    // Seeding

    @Synchronized
    fun addMessage(internetMessageId: String, received: Instant): String {
        val mail = Mail("msg-${++counter}", internetMessageId, received)
        mail.version = ++version
        messages[mail.id] = mail
        return mail.id
    }

    @Synchronized
    fun removeMessage(id: String) {
        messages.remove(id)
        removed[id] = ++version
    }

    @Synchronized
    fun addFile(name: String, bytes: ByteArray) {
        files[name] = Item("item-${++counter}", name, bytes)
    }

    @Synchronized
    fun addDrive() {
        drives.add(JSONObject().put("id", "drive-${++counter}").put("driveType", "business"))
    }

    // The service

    private fun serve(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes()
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.substringAfter("bearer ", "")
        val scopes = tokens[bearer]
        val (status, answer) = if (scopes == null) {
            error(401, "InvalidAuthenticationToken", "Access token is missing, invalid or expired.")
        } else if (exchange.requestMethod == "PUT" && exchange.requestURI.path.startsWith("/upload/")) {
            upload(exchange.requestURI.path.substringAfterLast('/'), exchange.requestHeaders.getFirst("Content-Range"), body)
        } else {
            val path = exchange.requestURI.path.removePrefix("/v1.0/")
            val prefer = exchange.requestHeaders.getFirst("Prefer")
            route(exchange.requestMethod, path, query(exchange.requestURI.rawQuery), String(body), prefer, scopes)
        }
        val bytes = answer?.toString()?.toByteArray() ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun route(method: String, rawPath: String, query: Map<String, String>, body: String, prefer: String?, scopes: List<String>): Pair<Int, JSONObject?> {
        // The SDK names actions and functions with a microsoft.graph. prefix.
        val path = rawPath.split('/').joinToString("/") { it.removePrefix("microsoft.graph.") }
        val select = query["\$select"]?.split(',')
        val segments = path.split('/')
        val attachment = Regex("me/drive/items/root:/Attachments/(.+):(/createUploadSession)?").matchEntire(path)
        return when {
            method == "GET" && path == "me" ->
                200 to project(JSONObject().put("id", "user").put("mail", userMail).put("proxyAddresses", JSONArray(proxyAddresses)), select)
            method == "GET" && path == "me/messages" -> {
                // Only a $filter of the exact form internetMessageId eq '...' is read here. Any
                // other filter is ignored and every message comes back, whereas the service
                // applies or rejects it.
                val wanted = Regex("internetMessageId eq '(.*)'").matchEntire(query["\$filter"].orEmpty())?.groupValues?.get(1)?.replace("''", "'")
                val found = messages.values.filter { wanted == null || it.internetMessageId == wanted }
                200 to JSONObject().put("value", JSONArray(found.map { project(json(it), select) }))
            }
            method == "PATCH" && segments.size == 3 && path.startsWith("me/messages/") ->
                patchMessage(segments[2], JSONObject(body), select)
            method == "POST" && path == "me/inferenceClassification/overrides" -> {
                // Each POST adds a new override here, even for a sender that already has one; the
                // service instead updates the existing override for that address.
                val override = JSONObject(body).put("id", "override-${++counter}")
                overrides.add(override)
                201 to override
            }
            method == "POST" && path == "\$batch" -> 200 to batch(JSONObject(body), prefer, scopes)
            method == "GET" && path == "me/mailFolders/inbox/messages/delta" -> 200 to delta(query, prefer, select)
            method == "GET" && attachment != null && attachment.groupValues[2].isEmpty() -> {
                val item = files[attachment.groupValues[1]] ?: return error(404, "itemNotFound", "The resource could not be found.")
                200 to project(json(item), select)
            }
            method == "POST" && attachment != null -> {
                val id = "upload-${++counter}"
                uploads[id] = Upload(attachment.groupValues[1])
                200 to JSONObject().put("uploadUrl", "$base/upload/$id").put("nextExpectedRanges", JSONArray(listOf("0-")))
            }
            method == "POST" && segments.size == 5 && path.startsWith("me/drive/items/") && segments[4] == "createLink" -> {
                val item = files.values.firstOrNull { it.id == segments[3] } ?: return error(404, "itemNotFound", "The resource could not be found.")
                val request = JSONObject(body)
                val link = JSONObject().put("type", request.optString("type")).put("scope", request.optString("scope")).put("webUrl", "$base/share/${item.id}")
                201 to JSONObject().put("id", "permission-${item.id}").put("link", link)
            }
            method == "GET" && path == "me/drives" -> 200 to JSONObject().put("value", JSONArray(drives))
            path.startsWith("me/onlineMeetings") -> meeting(method, segments.getOrNull(2).orEmpty(), body, scopes)
            else -> error(400, "BadRequest", "Unsupported request $method $path")
        }
    }

    private fun error(status: Int, code: String, message: String): Pair<Int, JSONObject> =
        status to JSONObject().put("error", JSONObject().put("code", code).put("message", message))

    private fun project(json: JSONObject, select: List<String>?): JSONObject =
        if (select == null) json else JSONObject().also { out -> (select + "id").forEach { if (json.has(it)) out.put(it, json.get(it)) } }

    private fun json(mail: Mail): JSONObject = JSONObject()
        .put("id", mail.id)
        .put("internetMessageId", mail.internetMessageId)
        .put("receivedDateTime", mail.received.toString())
        .put("inferenceClassification", mail.classification)

    private fun json(item: Item): JSONObject = JSONObject().put("id", item.id).put("name", item.name).put("size", item.bytes.size)

    private fun patchMessage(id: String, patch: JSONObject, select: List<String>?): Pair<Int, JSONObject> {
        val mail = messages[id] ?: return error(404, "ErrorItemNotFound", "The specified object was not found in the store.")
        if (patch.has("inferenceClassification")) {
            mail.classification = patch.getString("inferenceClassification")
        }
        val properties = patch.optJSONArray("singleValueExtendedProperties") ?: JSONArray()
        for (i in 0 until properties.length()) {
            val property = properties.getJSONObject(i)
            if (property.getString("id").equals("String 0x001A", true)) {
                mail.messageClass = property.getString("value")
            }
        }
        mail.version = ++version
        return 200 to project(json(mail), select)
    }

    private fun batch(request: JSONObject, prefer: String?, scopes: List<String>): JSONObject {
        val steps = request.getJSONArray("requests")
        val responses = JSONArray()
        // Steps run one after another in array order, each with the outer Prefer header and none
        // of its own headers; the service may run steps without dependsOn in any order.
        for (i in 0 until steps.length()) {
            val step = steps.getJSONObject(i)
            // A step's url is relative, or absolute under this service's root.
            val url = step.getString("url").removePrefix(root).removePrefix("/")
            val body = step.optJSONObject("body")?.toString() ?: ""
            val (status, answer) = route(step.getString("method"), url.substringBefore('?'), query(url.substringAfter('?', "")), body, prefer, scopes)
            responses.put(JSONObject().put("id", step.getString("id")).put("status", status)
                .put("headers", JSONObject().put("Content-Type", "application/json")).put("body", answer ?: JSONObject()))
        }
        return JSONObject().put("responses", responses)
    }

    private fun delta(query: Map<String, String>, prefer: String?, select: List<String>?): JSONObject {
        val pending = query["\$skiptoken"]?.let { pages.remove(it) } ?: run {
            val since = query["\$deltatoken"]?.toLong()
            val from = query["\$filter"]?.let { Regex("receivedDateTime ge (\\S+)").find(it) }?.let { Instant.parse(it.groupValues[1]) }
            var changed = messages.values.filter { (since == null || it.version > since) && (from == null || it.received >= from) }
                .sortedBy { it.received }
            if (query["\$orderby"]?.endsWith(" desc") == true) changed = changed.reversed()
            val gone = if (since == null) emptyList() else removed.filter { it.value > since }.keys
                .map { JSONObject().put("id", it).put("@removed", JSONObject().put("reason", "deleted")) }
            Pending(changed.map { project(json(it), select) } + gone, version)
        }
        val size = prefer?.let { Regex("odata.maxpagesize=(\\d+)").find(it) }?.groupValues?.get(1)?.toInt() ?: 10
        val page = JSONObject().put("value", JSONArray(pending.rest.take(size)))
        return if (pending.rest.size > size) {
            // Opaque, as the service's are: here base64 that ends in padding.
            val token = Base64.getEncoder().encodeToString(ByteBuffer.allocate(4).putInt(++counter).array())
            pages[token] = Pending(pending.rest.drop(size), pending.version)
            page.put("@odata.nextLink", "$root/me/mailFolders/inbox/messages/delta?\$skiptoken=${URLEncoder.encode(token, "UTF-8")}")
        } else {
            // The deltatoken here is the store's version counter as a plain number, not an opaque
            // token as the service gives; the next call parses it with toLong and returns what
            // changed after it.
            page.put("@odata.deltaLink", "$root/me/mailFolders/inbox/messages/delta?\$deltatoken=${pending.version}")
        }
    }

    private fun upload(id: String, range: String?, chunk: ByteArray): Pair<Int, JSONObject> {
        val upload = uploads[id] ?: return error(404, "itemNotFound", "The upload session does not exist.")
        val (from, to, total) = Regex("bytes (\\d+)-(\\d+)/(\\d+)").matchEntire(range.orEmpty())?.destructured
            ?: return error(400, "invalidRequest", "Content-Range is missing.")
        if (files.values.sumOf { it.bytes.size.toLong() } + total.toLong() > quota) {
            return error(507, "quotaLimitReached", "Insufficient space available.")
        }
        if (from.toInt() != upload.bytes.size || to.toInt() - from.toInt() + 1 != chunk.size) {
            return error(416, "invalidRange", "Expected the range from ${upload.bytes.size}.")
        }
        upload.bytes += chunk
        if (upload.bytes.size < total.toInt()) {
            return 202 to JSONObject().put("nextExpectedRanges", JSONArray(listOf("${upload.bytes.size}-")))
        }
        uploads.remove(id)
        addFile(upload.name, upload.bytes)
        return 201 to json(files.getValue(upload.name))
    }

    private fun meeting(method: String, id: String, body: String, scopes: List<String>): Pair<Int, JSONObject?> {
        if (!consented || scopes.none { it.endsWith("OnlineMeetings.ReadWrite") }) {
            return error(403, "Forbidden", "OnlineMeetings.ReadWrite is not consented to, or not in the token.")
        }
        return when (method) {
            "POST" -> {
                val request = JSONObject(body)
                // Any POST under me/onlineMeetings, createOrGet or not, returns a stored meeting
                // with a matching externalId, unchanged and with 200. On the service only
                // createOrGet does that, and a plain POST always makes a new meeting.
                val known = meetings.values.firstOrNull { it.optString("externalId") == request.optString("externalId") }
                if (known != null) 200 to known else {
                    val meeting = JSONObject().put("id", "meeting-${++counter}").put("externalId", request.optString("externalId"))
                    meetings[meeting.getString("id")] = meeting
                    201 to describe(meeting, request)
                }
            }
            "PATCH" -> {
                val meeting = meetings[id] ?: return error(404, "NotFound", "No meeting $id.")
                200 to describe(meeting, JSONObject(body))
            }
            "DELETE" -> if (meetings.remove(id) == null) error(404, "NotFound", "No meeting $id.") else 204 to null
            else -> error(405, "MethodNotAllowed", method)
        }
    }

    /** Takes subject, start and end from change, and renews the join link and its HTML. */
    private fun describe(meeting: JSONObject, change: JSONObject): JSONObject {
        listOf("subject", "startDateTime", "endDateTime").forEach { if (change.has(it)) meeting.put(it, change.get(it)) }
        val joinUrl = "$base/join/${meeting.getString("id")}"
        val html = "<p>${meeting.optString("subject")}</p><a href=\"$joinUrl\">Join</a>"
        val content = "data:text/html," + URLEncoder.encode(html, "UTF-8").replace("+", "%20")
        return meeting.put("joinWebUrl", joinUrl).put("joinInformation", JSONObject().put("content", content).put("contentType", "html"))
    }
}
