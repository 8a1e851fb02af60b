// Replacement for Nominatim, used by the start command and the tests: an HTTP server on 127.0.0.1
// answering the two calls of OSMWebServices (search and reverse, format jsonv2) from the small list
// of real places in places.json, with names in the accept-language language where the list has it.
package stubs.nominatim

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

const val DEFAULT_PLACES_FILE = "stubs/nominatim/places.json"

/** A name in English plus translations by language code, e.g. "it" -> "Milano". */
class LocalizedName(val default: String, val names: Map<String, String>) {
    /** The name in the first of the languages the data has, else the English one. */
    fun get(languages: List<String>): String = languages.firstNotNullOfOrNull { names[it] } ?: default

    fun all(): List<String> = listOf(default) + names.values
}

class Country(val code: String, val name: LocalizedName)

class Place(val id: Long, val name: LocalizedName, val type: String, val lat: Double, val lon: Double, val country: Country)

/**
 * Start with start(), stop with stop(); `port` is the port actually bound once started (the
 * constructor's 0 picks a free one). The places are read from dataFile when constructed.
 */
class NominatimServer(port: Int = 0, dataFile: File = File(DEFAULT_PLACES_FILE)) {

    val places: List<Place> = loadPlaces(dataFile)
    private val requestedPort = port
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val gson = GsonBuilder().disableHtmlEscaping().create()

    val port: Int get() = server?.address?.port ?: requestedPort
    val url: String get() = "http://127.0.0.1:$port/"

    fun start(): NominatimServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", requestedPort), 0)
        val executor = Executors.newCachedThreadPool()
        server.executor = executor
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                e.printStackTrace()
                if (exchange.responseCode == -1) send(exchange, 500, mapOf("error" to "Internal error"))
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

    /** Places whose name, in any language, contains the query, ignoring case. */
    fun search(query: String): List<Place> {
        val text = query.trim().lowercase()
        if (text.isEmpty()) return emptyList()
        // Matching is a case-insensitive substring test over every stored name, with results in
        // list order, unlike Nominatim's search, which matches words across its whole database and
        // ranks the results.
        return places.filter { place -> place.name.all().any { it.lowercase().contains(text) } }
    }

    /** The place nearest to the point (haversine distance), or null when there are none. */
    fun nearest(lat: Double, lon: Double): Place? = places.minByOrNull { distanceKm(lat, lon, it.lat, it.lon) }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath.trim('/')
        val query = queryParams(exchange.requestURI.rawQuery)
        val languages = languages(query["accept-language"] ?: exchange.requestHeaders.getFirst("Accept-Language"))
        when {
            path == "search" || path.startsWith("search/") -> {
                val text = if (path == "search") query["q"] ?: "" else decode(path.substringAfter('/'))
                send(exchange, 200, search(text).map { searchResult(it, languages) })
            }
            path == "reverse" -> {
                val lat = query["lat"]?.toDoubleOrNull()
                val lon = query["lon"]?.toDoubleOrNull()
                if (lat == null || lon == null) {
                    send(exchange, 400, mapOf("error" to "Missing or invalid lat or lon"))
                    return
                }
                // Unlike Nominatim, which answers "Unable to geocode" when nothing lies near the
                // point, this returns the nearest listed place at any distance, so that answer
                // comes only when the list is empty.
                val place = nearest(lat, lon)
                if (place == null) send(exchange, 200, mapOf("error" to "Unable to geocode"))
                else send(exchange, 200, reverseResult(place, languages))
            }
            else -> send(exchange, 404, mapOf("error" to "Unknown path"))
        }
    }

    private fun displayName(place: Place, languages: List<String>) =
        place.name.get(languages) + ", " + place.country.name.get(languages)

    /**
     * Nominatim's jsonv2 results also carry fields such as licence, osm_type, osm_id, boundingbox
     * and importance, while this stub gives only these seven.
     */
    private fun searchResult(place: Place, languages: List<String>): Map<String, Any> = linkedMapOf(
        "place_id" to place.id,
        "lat" to place.lat.toString(),
        "lon" to place.lon.toString(),
        "category" to "place",
        "type" to place.type,
        "name" to place.name.get(languages),
        "display_name" to displayName(place, languages))

    /**
     * The address holds only city, country and country_code, and city is always the place's own
     * name whatever its type, while Nominatim's address lists every level it knows, such as road,
     * postcode and state.
     */
    private fun reverseResult(place: Place, languages: List<String>): Map<String, Any> =
        searchResult(place, languages) + ("address" to linkedMapOf(
            "city" to place.name.get(languages),
            "country" to place.country.name.get(languages),
            "country_code" to place.country.code))

    private fun send(exchange: HttpExchange, status: Int, body: Any) {
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun decode(text: String): String = URLDecoder.decode(text, "UTF-8")

    private fun queryParams(rawQuery: String?): Map<String, String> =
        (rawQuery ?: "").split('&').filter { it.isNotEmpty() }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }

    /** Language codes of an accept-language value, most wanted first: "it-IT,it;q=0.9,en;q=0.8" gives it, en. */
    private fun languages(header: String?): List<String> =
        (header ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
            .map { it.substringBefore(';').trim().substringBefore('-').lowercase() to quality(it) }
            .sortedByDescending { it.second }.map { it.first }.distinct()

    private fun quality(entry: String): Double =
        entry.split(';').map { it.trim() }.firstOrNull { it.startsWith("q=") }?.substringAfter('=')?.toDoubleOrNull() ?: 1.0

    companion object {
        fun loadPlaces(file: File): List<Place> {
            val root = JsonParser().parse(file.readText(Charsets.UTF_8)).asJsonObject
            val countries = root.getAsJsonObject("countries").entrySet().associate { (code, value) ->
                code to Country(code, localizedName(value.asJsonObject))
            }
            return root.getAsJsonArray("places").map { it.asJsonObject }.map { json ->
                val code = json.get("country_code").asString
                Place(json.get("id").asLong, localizedName(json), json.get("type")?.asString ?: "city",
                    json.get("lat").asDouble, json.get("lon").asDouble,
                    countries[code] ?: throw IllegalArgumentException("Unknown country $code in $file"))
            }
        }

        private fun localizedName(json: JsonObject): LocalizedName {
            val names = json.getAsJsonObject("names")?.entrySet()?.associate { (lang, name) -> lang to name.asString }
            return LocalizedName(json.get("name").asString, names ?: emptyMap())
        }

        fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2)
            return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
        }
    }
}

/** Starts the server on the port in args[0] (0 or none: a free port) with the default places file. */
fun main(args: Array<String>) {
    val server = NominatimServer(args.getOrNull(0)?.toInt() ?: 0).start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("Nominatim listening on ${server.url}")
}
