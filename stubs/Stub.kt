// Stand-in for the iRail API and the reverse-geocoding service, for running the example and the
// tests here, where neither can be reached. It computes its answers from the stations and lines below.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.DateTimeException
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter.ofPattern
import kotlin.math.cos
import kotlin.math.hypot

class Station(val lon: Double, val lat: Double, vararg val names: String)

class Stop(val station: Station, val time: Long, val vehicle: String, val platform: String)

class HttpError(val code: Int, message: String) : Exception(message)

// Names in en, nl and fr.
val stations = listOf(
    Station(3.2167, 51.1972, "Bruges", "Brugge", "Bruges"),
    Station(3.7106, 51.0357, "Ghent-Sint-Pieters", "Gent-Sint-Pieters", "Gand-Saint-Pierre"),
    Station(4.3357, 50.8355, "Brussels-South", "Brussel-Zuid", "Bruxelles-Midi"),
    Station(4.3570, 50.8455, "Brussels-Central", "Brussel-Centraal", "Bruxelles-Central"),
    Station(4.7159, 50.8814, "Leuven", "Leuven", "Louvain"),
    Station(4.4211, 51.2172, "Antwerp-Central", "Antwerpen-Centraal", "Anvers-Central"),
    Station(4.4823, 50.8986, "Brussels Airport - Zaventem", "Brussel-Nationaal-Luchthaven", "Bruxelles-National-Aéroport")
)

// Each line: station index to minutes from the line's first stop.
val lines = listOf(
    listOf(0 to 0, 1 to 24, 2 to 56, 3 to 60, 4 to 85),
    listOf(5 to 0, 6 to 28, 3 to 45, 2 to 50),
    listOf(1 to 0, 5 to 52)
)

// Title and description in en, nl and fr.
val notices = listOf(
    listOf("Works at Bruges", "Werken in Brugge", "Travaux à Bruges", "Fewer trains.", "Minder treinen.", "Moins de trains."),
    listOf("Lift out of order in Leuven", "Lift defect in Leuven", "Ascenseur en panne à Louvain", "Use platform 1.", "Gebruik spoor 1.", "Prenez la voie 1.")
)

val zone: ZoneId = ZoneId.of("Europe/Brussels")

fun lang(q: Map<String, String>) = listOf("en", "nl", "fr").indexOf(q["lang"]).coerceAtLeast(0)

fun station(name: String) = stations.find { s -> s.names.any { it.equals(name, true) } }
    ?: throw HttpError(404, "Could not match station $name")

// Every train in the 48 hours from the query's date, hourly in both directions, as its stops; and
// the query's date and time in Unix seconds.
fun trains(q: Map<String, String>): Pair<List<List<Stop>>, Long> {
    val day = LocalDate.parse(q.getValue("date"), ofPattern("ddMMyy")).atStartOfDay(zone)
    val at = day.with(LocalTime.parse(q.getValue("time"), ofPattern("HHmm"))).toEpochSecond()
    return lines.flatMapIndexed { l, line ->
        (0 until 48).flatMap { h ->
            val start = day.plusHours(h.toLong()).toEpochSecond()
            listOf(line, line.reversed().map { (s, m) -> s to line.last().second - m }).mapIndexed { d, stops ->
                stops.map { (s, m) -> Stop(stations[s], start + m * 60, "BE.NMBS.IC${l * 100 + 100 + h % 24 * 2 + d}", "${l * 2 + d + 1}") }
            }
        }
    } to at
}

/**
 * Delay and canceled are always 0 here, whereas live iRail boards and connections report real
 * delays and cancellations.
 */
fun stopJson(stop: Stop, name: String) =
    """{"station":"$name","time":"${stop.time}","delay":"0","platform":"${stop.platform}","vehicle":"${stop.vehicle}","canceled":"0"}"""

fun connections(q: Map<String, String>): String {
    val (from, to) = station(q.getValue("from")) to station(q.getValue("to"))
    val (trains, at) = trains(q)
    val found = trains.mapNotNull { stops ->
        val i = stops.indexOfFirst { it.station == from }
        val j = stops.indexOfFirst { it.station == to }
        if (i in 0 until j && stops[i].time >= at) stops[i] to stops[j] else null
    }.sortedBy { it.first.time }.take(q.getValue("results").toInt())
    return found.joinToString(",", """{"connection":[""", "]}") { (dep, arr) ->
        """{"departure":${stopJson(dep, dep.station.names[lang(q)])},"arrival":${stopJson(arr, arr.station.names[lang(q)])},"duration":"${arr.time - dep.time}"}"""
    }
}

// The trains at the station in the hour from the query's time, each named by its destination, or
// by its origin on an arrival board.
fun liveboard(q: Map<String, String>): String {
    val station = station(q.getValue("station"))
    val (trains, at) = trains(q)
    val key = if (q["arrdep"] == "arrival") "arrival" else "departure"
    val entries = trains.mapNotNull { stops ->
        val end = if (key == "arrival") stops.first() else stops.last()
        stops.find { it.station == station && it.time in at until at + 3600 && it != end }?.let { it to end }
    }.sortedBy { it.first.time }
    return entries.joinToString(",", """{"station":"${station.names[0]}","${key}s":{"number":"${entries.size}","$key":[""", "]}}") { (stop, end) ->
        stopJson(stop, end.station.names[0])
    }
}

/**
 * The same two planned notices, with a fixed timestamp, come back for any query, whereas iRail's
 * list follows the network's current disturbances.
 */
fun disturbances(q: Map<String, String>) = notices.withIndex().joinToString(",", """{"disturbance":[""", "]}") { (n, texts) ->
    """{"title":"${texts[lang(q)]}","description":"${texts[lang(q) + 3]}","type":"planned","link":"/disturbances/$n","timestamp":"1765869420"}"""
}

fun reverseGeocode(q: Map<String, String>): String {
    // Any non-empty Authorization value passes here, whereas a real geocoding service rejects
    // tokens it does not recognise.
    if (q["Authorization"].isNullOrEmpty()) throw HttpError(401, "Missing token")
    val (lon, lat) = q.getValue("lon").toDouble() to q.getValue("lat").toDouble()
    val nearest = stations.sortedBy { hypot((it.lon - lon) * cos(Math.toRadians(lat)), it.lat - lat) }
    return nearest.take(q.getValue("size").toInt()).joinToString(",", """{"type":"FeatureCollection","features":[""", "]}") {
        """{"text":"${it.names[lang(q)]}","place_name":"${it.names[lang(q)]}, Belgium","center":[${it.lon},${it.lat}]}"""
    }
}

fun start(port: Int): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
    createContext("/") { exchange ->
        val q = exchange.requestURI.rawQuery.orEmpty().split("&").map { it.split("=", limit = 2) }
            .filter { it.size == 2 }.associate { (k, v) -> k to URLDecoder.decode(v, "UTF-8") }
        val (code, body) = try {
            200 to when (exchange.requestURI.path.trimEnd('/')) {
                "/connections" -> connections(q)
                "/liveboard" -> liveboard(q)
                "/disturbances" -> disturbances(q)
                "/v1/reversegeocode" -> reverseGeocode(q)
                else -> throw HttpError(404, "No such path")
            }
        } catch (e: Exception) {
            val status = when (e) { is HttpError -> e.code; is DateTimeException, is IllegalArgumentException, is NoSuchElementException -> 400; else -> 500 }
            status to """{"error":$status,"message":"${e.message?.replace('"', '\'')}"}"""
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
    start()
}

fun main(args: Array<String>) {
    println("Stand-in listening on http://127.0.0.1:${start(args.firstOrNull()?.toInt() ?: 8080).address.port}")
}
