/*
 * Runs one command from the arguments through BelgiumApiImpl and prints the result or the usage
 * text. createHttpClient builds the Ktor client. main passes it and GEOCODE_TOKEN to the API,
 * dispatches on args[0], prints, then closes the client.
 */
package app

import app.api.BelgiumApiImpl

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.plugin
import io.ktor.http.Url
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

import java.time.LocalDateTime

/**
 * The client that BelgiumApiImpl needs: error statuses raise the exceptions that it catches, and
 * when apiHost is set every request goes to that scheme, host and port instead.
 */
fun createHttpClient(apiHost: String? = System.getenv("API_HOST")): HttpClient {
    val client = HttpClient(OkHttp) {
        expectSuccess = true
        // ignoreUnknownKeys lets the models leave out fields a body carries, such as the geocoding
        // body's type.
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
    }
    if (apiHost != null) {
        val host = Url(apiHost)
        // Only the scheme, host and port are replaced, so the path and query are kept. An apiHost
        // without a port takes its scheme's default, such as 80 for http.
        client.plugin(HttpSend).intercept { request ->
            request.url.protocol = host.protocol
            request.url.host = host.host
            request.url.port = host.port
            execute(request)
        }
    }
    return client
}

fun main(args: Array<String>) = runBlocking {
    val client = createHttpClient()
    val api = BelgiumApiImpl(System.getenv("GEOCODE_TOKEN") ?: "", client)
    // A lambda, so args[2] is parsed as a date-time only for departures and arrivals; for
    // connections it holds DDMMYY.
    val time = { args.getOrNull(2)?.let(LocalDateTime::parse) ?: LocalDateTime.now() }
    val usage = "usage: connections FROM TO DDMMYY HHMM | departures STATION [yyyy-MM-ddTHH:mm] | arrivals STATION [yyyy-MM-ddTHH:mm] | disturbances LANG | location LON LAT SIZE LANG"
    val result = try {
        when (args[0]) {
            "connections" -> api.getConnections(args[1], args[2], args[3], args[4])
            "departures" -> api.getDepartures(args[1], time())
            "arrivals" -> api.getArrivals(args[1], time())
            "disturbances" -> api.getDisturbances(args[1])
            "location" -> api.getLocationFromCoordinates(args[3].toInt(), args[1].toFloat(), args[2].toFloat(), args[4])
            else -> usage
        }
    } catch (e: IndexOutOfBoundsException) {
        // Any missing argument, args[0] included, lands here and prints the usage text.
        usage
    }
    println(result)
    client.close()
}
