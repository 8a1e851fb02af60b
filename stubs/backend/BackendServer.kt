// Replacement for the app's backend, used by the start command and the tests: an HTTP server on
// 127.0.0.1 answering every endpoint of WebServices that the app calls (JSON in and out, the
// session in a cookie), on top of the in-memory Store.
package stubs.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Start with start(), stop with stop(). `port` is the port actually bound once started (the
 * constructor's 0 picks a free one); `url` ends with a slash, ready as a Retrofit base URL.
 */
class BackendServer(port: Int = 0) {

    val store = Store()
    private val requestedPort = port
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val gson = GsonBuilder().disableHtmlEscaping().create()

    val port: Int get() = server?.address?.port ?: requestedPort
    val url: String get() = "http://127.0.0.1:$port/"

    /** A request: the JSON body as a map (absent for GETs), the path argument, the session's user. */
    private class Call(val exchange: HttpExchange, val arg: String, val params: Map<String, Any?>, val user: User?) {
        val me: User get() = user ?: throw StoreException(NOT_AUTHENTICATED)
    }

    private class Route(val method: String, val needsSession: Boolean, val handle: (Call) -> Any?)

    /** What a handler returns to answer with a result: `result` goes under "result". */
    private class Result(val result: Any?)

    private val routes = HashMap<String, Route>()

    private fun get(name: String, needsSession: Boolean = true, handle: (Call) -> Any?) {
        routes[name] = Route("GET", needsSession, handle)
    }

    private fun post(name: String, needsSession: Boolean = true, handle: (Call) -> Any?) {
        routes[name] = Route("POST", needsSession, handle)
    }

    init {
        // Account and session
        post("signUp", needsSession = false) {
            store.signUp(it.string("firebaseId"), it.string("firstName"), it.int("sex"), it.int("sexOrientation"),
                it.date("birthday"), it.optString("language") ?: "en")
            null
        }
        post("signin", needsSession = false) { call ->
            val firebaseId = call.optString("firebaseId") ?: ""
            val token = store.signIn(firebaseId, call.optString("language")) ?: throw StoreException(MUST_SIGNUP)
            call.exchange.responseHeaders.add("Set-Cookie", "$SESSION_COOKIE=$token; Path=/; HttpOnly")
            Result(card(store.user(firebaseId)!!))
        }
        post("signInWithLocation", needsSession = false) {
            store.setPosition(it.string("userId"), it.double("lat"), it.double("lng"))
            null
        }
        post("deleteAccount") { store.deleteAccount(it.me.firebaseId, it.optString("reason") ?: ""); null }

        // Profiles
        get("getUserProfile") { Result(profile(store.profile(it.me.firebaseId, it.arg))) }
        get("getChatInformations") { Result(card(store.user(it.arg) ?: throw StoreException(USER_NOT_FOUND))) }
        get("visitProfile") { store.visit(it.me.firebaseId, it.arg); null }
        post("updateUserProfile") {
            store.updateProfile(it.me.firebaseId, bio = it.optString("bio"), eyesColor = it.optInt("eyesColor"),
                hairColor = it.optInt("hairColor"), hairSize = it.optInt("hairSize"), smoker = it.optBool("isSmoker"),
                drinking = it.optBool("isDrinking"), currentJob = it.optString("currentJob"),
                lastStudy = it.optString("lastStudy"), hobby = it.optString("hobby"))
            null
        }
        post("updateUserPreferences") {
            store.updatePreferences(it.me.firebaseId, it.optInt("sexOrientation"), it.optInt("minimumAgePreferred"),
                it.optInt("maximumAgePreferred"), it.optInt("maximumKilometers"))
            null
        }
        post("updatePrivacy") { store.setPrivacy(it.me.firebaseId, it.bool("privacy")); null }

        // Photos
        post("uploadPhoto") { call ->
            val part = multipartFile(call.exchange, "file") ?: throw StoreException(INVALID_PARAMETERS)
            store.addPhoto(call.me.firebaseId, part.bytes, part.contentType)
            null
        }
        post("makeProfilePhoto") { store.makeProfilePhoto(it.me.firebaseId, it.string("photoName")); null }
        post("deletePhoto") { store.deletePhoto(it.me.firebaseId, it.string("photoName")); null }
        get("getPhoto", needsSession = false) { store.photo(it.arg) }
        get("getProfilePicture", needsSession = false) { store.profilePicture(it.arg) }

        // Likes, notifications and blocks
        post("likeUser") {
            store.like(it.me.firebaseId, it.string("receiverId"), it.optBool("withNotification") ?: false)
            null
        }
        get("getMatches") { Result(store.matchesOf(it.me.firebaseId).map(::notification)) }
        get("getHits") { Result(store.hitsOf(it.me.firebaseId).map(::notification)) }
        get("getLikes") { Result(store.likesOf(it.me.firebaseId).map(::notification)) }
        get("getVisits") { Result(store.visitsOf(it.me.firebaseId).map(::notification)) }
        post("blockUser") { store.block(it.me.firebaseId, it.string("blockedId"), it.optString("reason") ?: ""); null }
        post("sendNotification") {
            store.sendNotification(it.me.firebaseId, it.string("to"), it.optString("title") ?: "", it.optString("text") ?: "")
            null
        }

        // Lists of users
        post("updateUserStatus") {
            Result(store.nearbyUsers(it.me.firebaseId, it.double("lat"), it.double("lng")).map(::card))
        }
        post("findNearbyFutureUsers") {
            Result(store.nearbyFutureUsers(it.me.firebaseId, it.double("lat"), it.double("lng"), it.date("date")).map(::card))
        }
        post("findUsersByTravel") {
            Result(store.usersByTravel(it.me.firebaseId, it.int("travelId"), it.optBool("showTravelers") ?: false).map(::card))
        }

        // Travels
        post("registerTravel") {
            store.registerTravel(it.me.firebaseId, it.date("start"), it.date("end"), it.double("lat"), it.double("lng"),
                it.optString("comments") ?: "")
            null
        }
        post("updateTravel") {
            store.updateTravel(it.me.firebaseId, it.int("id"), it.date("start"), it.date("end"), it.double("lat"),
                it.double("lng"), it.optString("comments") ?: "")
            null
        }
        post("deleteTravel") { store.deleteTravel(it.me.firebaseId, it.int("travelId")); null }
        get("getFutureTravels") { Result(store.futureTravels(it.me.firebaseId).map(::travel)) }

        // Credits
        get("getCredits") { Result(store.credits(it.me.firebaseId)) }
        post("addCredits") { store.addCredits(it.me.firebaseId, it.int("credits")); null }
        get("watchAd") { store.watchAd(it.me.firebaseId); null }
        get("unlockPremium") { store.unlockPremium(it.me.firebaseId); null }

        // Reasons
        get("getBlockReasons") { Result(store.blockReasons()) }
        get("getDeleteReasons") { Result(store.deleteReasons()) }
    }

    fun start(): BackendServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", requestedPort), 0)
        val executor = Executors.newCachedThreadPool()
        server.executor = executor
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
        this.server = server
        this.executor = executor
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath.removePrefix("/")
        val name = path.substringBefore('/')
        val arg = URLDecoder.decode(path.substringAfter('/', ""), "UTF-8")
        val route = routes[name]
        if (route == null) {
            sendJson(exchange, 404, response(false, "NOT_FOUND", null))
            return
        }
        if (exchange.requestMethod != route.method) {
            sendJson(exchange, 405, response(false, "METHOD_NOT_ALLOWED", null))
            return
        }
        try {
            val user = store.sessionUser(sessionToken(exchange))
            if (route.needsSession && user == null) throw StoreException(NOT_AUTHENTICATED)
            val params = if (route.method == "POST" && !isMultipart(exchange)) parseBody(exchange) else emptyMap()
            val answer = route.handle(Call(exchange, arg, params, user))
            when (answer) {
                is Photo -> sendBytes(exchange, answer.contentType, answer.bytes)
                is Result -> sendJson(exchange, 200, response(true, null, answer.result))
                null -> if (name == "getPhoto" || name == "getProfilePicture") sendJson(exchange, 404, response(false, PHOTO_NOT_FOUND, null))
                        else sendJson(exchange, 200, response(true, null, null))
                else -> sendJson(exchange, 200, response(true, null, answer))
            }
        } catch (e: StoreException) {
            sendJson(exchange, 200, response(false, e.message, null))
        } catch (e: JsonSyntaxException) {
            sendJson(exchange, 400, response(false, INVALID_PARAMETERS, null))
        } catch (e: Exception) {
            e.printStackTrace()
            sendJson(exchange, 500, response(false, "SERVER_ERROR", null))
        }
    }

    private fun response(success: Boolean, message: String?, result: Any?): Map<String, Any?> =
        linkedMapOf("success" to success, "message" to message, "result" to result)

    private fun sendJson(exchange: HttpExchange, status: Int, body: Any) {
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun sendBytes(exchange: HttpExchange, contentType: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", contentType)
        if (exchange.requestMethod == "HEAD") {
            exchange.sendResponseHeaders(200, -1)
            return
        }
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun sessionToken(exchange: HttpExchange): String? {
        val cookies = exchange.requestHeaders["Cookie"] ?: return null
        return cookies.flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("$SESSION_COOKIE=") }?.substringAfter('=')
    }

    private fun isMultipart(exchange: HttpExchange) =
        exchange.requestHeaders.getFirst("Content-Type")?.startsWith("multipart/", ignoreCase = true) == true

    @Suppress("UNCHECKED_CAST")
    private fun parseBody(exchange: HttpExchange): Map<String, Any?> {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        if (text.isBlank()) return emptyMap()
        return gson.fromJson(text, Map::class.java) as Map<String, Any?>? ?: emptyMap()
    }

    // Reading the parameters: numbers may arrive as doubles or strings, booleans as strings.

    private fun Call.optString(key: String): String? = params[key]?.let {
        if (it is Double && it == Math.floor(it) && !it.isInfinite()) it.toLong().toString() else it.toString()
    }

    private fun Call.optDouble(key: String): Double? = when (val v = params[key]) {
        is Number -> v.toDouble()
        is String -> v.trim().toDoubleOrNull() ?: throw StoreException(INVALID_PARAMETERS)
        null -> null
        else -> throw StoreException(INVALID_PARAMETERS)
    }

    private fun Call.optInt(key: String): Int? = optDouble(key)?.toInt()

    private fun Call.optBool(key: String): Boolean? = when (val v = params[key]) {
        is Boolean -> v
        is String -> v.trim().equals("true", ignoreCase = true) || v.trim() == "1"
        is Number -> v.toDouble() != 0.0
        null -> null
        else -> throw StoreException(INVALID_PARAMETERS)
    }

    private fun Call.string(key: String) = optString(key) ?: throw StoreException(INVALID_PARAMETERS)
    private fun Call.double(key: String) = optDouble(key) ?: throw StoreException(INVALID_PARAMETERS)
    private fun Call.int(key: String) = optInt(key) ?: throw StoreException(INVALID_PARAMETERS)
    private fun Call.bool(key: String) = optBool(key) ?: throw StoreException(INVALID_PARAMETERS)

    /** A "yyyy-MM-dd" date; a longer "yyyy-MM-dd HH:mm:ss" is accepted too. */
    private fun Call.date(key: String): LocalDate = try {
        LocalDate.parse(string(key).trim().take(10))
    } catch (e: DateTimeParseException) {
        throw StoreException(INVALID_PARAMETERS)
    }

    // The JSON shapes the app parses, with dates as "yyyy-MM-dd HH:mm:ss".

    private fun format(date: LocalDateTime): String = date.withNano(0).format(DATE_TIME)
    private fun format(date: LocalDate): String = format(date.atStartOfDay())

    private fun card(user: User): Map<String, Any?> = linkedMapOf(
        "id" to user.id,
        "firstName" to user.firstName,
        "lastName" to user.lastName,
        "birthday" to format(user.birthday),
        "email" to user.email,
        "credits" to user.credits,
        "sex" to user.sex,
        "sexOrientation" to user.sexOrientation,
        "minimumAgePreferred" to user.minimumAgePreferred,
        "maximumAgePreferred" to user.maximumAgePreferred,
        "maximumKilometers" to user.maximumKilometers,
        "firebaseId" to user.firebaseId,
        "notificationsPrivacy" to user.notificationsPrivacy,
        "lastLatitude" to user.lastLatitude,
        "lastLongitude" to user.lastLongitude,
        "bannerEnabled" to user.bannerEnabled,
        "rewardedVideoEnabled" to user.rewardedVideoEnabled)

    private fun travel(travel: Travel): Map<String, Any?> = linkedMapOf(
        "id" to travel.id,
        "startDate" to format(travel.start),
        "endDate" to format(travel.end),
        "latitude" to travel.latitude,
        "longitude" to travel.longitude,
        "comments" to travel.comments)

    private fun photo(photo: Photo): Map<String, Any?> = linkedMapOf(
        "id" to photo.id,
        "photoName" to photo.photoName,
        "profilePicture" to photo.profilePicture)

    private fun notification(n: Notification): Map<String, Any?> = linkedMapOf(
        "id" to n.id,
        "sentDate" to format(n.sentDate),
        "type" to n.type,
        "userId" to n.userId,
        "userName" to n.userName,
        "canShow" to n.canShow)

    /** UserDetails: the UserProfile and what the caller may do with it. */
    private fun profile(view: ProfileView): Map<String, Any?> {
        val user = view.user
        val profile = linkedMapOf(
            "user" to card(user),
            "id" to user.id,
            "eyesColor" to user.eyesColor,
            "hairColor" to user.hairColor,
            "hairSize" to user.hairSize,
            "currentJob" to user.currentJob,
            "lastStudy" to user.lastStudy,
            "smoker" to user.smoker,
            "drinking" to user.drinking,
            "photoList" to view.photos.map(::photo),
            "userBio" to user.bio,
            "travels" to view.travels.map(::travel),
            "hobby" to user.hobby)
        return linkedMapOf("userProfile" to profile, "canLike" to view.canLike,
            "canSuperLike" to view.canSuperLike, "canChat" to view.canChat)
    }

    // multipart/form-data

    private class FilePart(val contentType: String, val bytes: ByteArray)

    /**
     * The part called `name` of a multipart/form-data body. Its own Content-Type is kept when it
     * is an image type; otherwise the type is guessed from the file name, else image/jpeg.
     */
    private fun multipartFile(exchange: HttpExchange, name: String): FilePart? {
        val type = exchange.requestHeaders.getFirst("Content-Type") ?: return null
        val boundary = type.split(';').map { it.trim() }.firstOrNull { it.startsWith("boundary=") }
            ?.substringAfter('=')?.trim('"') ?: return null
        val body = exchange.requestBody.readBytes()
        val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val nextDelimiter = "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1)
        var start = indexOf(body, delimiter, 0)
        while (start >= 0) {
            val headersStart = start + delimiter.size + 2
            if (headersStart > body.size || body[start + delimiter.size] == '-'.code.toByte()) return null
            val headersEnd = indexOf(body, "\r\n\r\n".toByteArray(Charsets.ISO_8859_1), headersStart)
            if (headersEnd < 0) return null
            val dataEnd = indexOf(body, nextDelimiter, headersEnd + 4)
            if (dataEnd < 0) return null
            val headers = String(body, headersStart, headersEnd - headersStart, Charsets.UTF_8).split("\r\n")
            val disposition = headers.firstOrNull { it.startsWith("Content-Disposition:", ignoreCase = true) } ?: ""
            if (headerParam(disposition, "name") == name) {
                val partType = headers.firstOrNull { it.startsWith("Content-Type:", ignoreCase = true) }
                    ?.substringAfter(':')?.trim()?.lowercase() ?: ""
                val fileName = headerParam(disposition, "filename")?.lowercase() ?: ""
                val contentType = when {
                    partType.startsWith("image/") -> partType
                    fileName.endsWith(".png") -> "image/png"
                    fileName.endsWith(".gif") -> "image/gif"
                    fileName.endsWith(".webp") -> "image/webp"
                    else -> "image/jpeg"
                }
                return FilePart(contentType, body.copyOfRange(headersEnd + 4, dataEnd))
            }
            start = dataEnd + 2
        }
        return null
    }

    private fun headerParam(header: String, param: String): String? =
        header.split(';').map { it.trim() }.firstOrNull { it.startsWith("$param=") }?.substringAfter('=')?.trim('"')

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        var i = from
        while (i <= data.size - pattern.size) {
            var j = 0
            while (j < pattern.size && data[i + j] == pattern[j]) j++
            if (j == pattern.size) return i
            i++
        }
        return -1
    }

    companion object {
        private val DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    }
}

/** Starts the backend on the port in args[0] (0 or none: a free port) and prints its URL. */
fun main(args: Array<String>) {
    val server = BackendServer(args.getOrNull(0)?.toInt() ?: 0).start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("Backend listening on ${server.url}")
}
