/*
 * Runs BelgiumApiImpl against the stubs server, reached through createHttpClient's host rewrite.
 * The expected values are traced through the stub's three lines and hourly trains. The server is
 * started once in the companion object on a port the system picks, and all tests share it.
 */
package app

import app.api.BelgiumApiImpl
import com.transportai.belgiumtrains.models.location.ResponseLocationMapbox
import kotlinx.coroutines.runBlocking
import java.net.ServerSocket
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class BelgiumApiTest {
    private val host = "http://127.0.0.1:${server.address.port}"
    private val api = BelgiumApiImpl("token", createHttpClient(host))
    private val morning = LocalDateTime.parse("2026-12-16T08:10")

    /**
     * Converts a Brussels local time into the epoch-second string that the stub writes in time
     * fields.
     */
    private fun seconds(time: String) = "${LocalDateTime.parse(time).atZone(ZoneId.of("Europe/Brussels")).toEpochSecond()}"

    @Test
    fun connectionsLeaveAtOrAfterTheTime() = runBlocking {
        val connections = api.getConnections("Bruges", "Leuven", "161226", "0810")!!.connection
        assertEquals(10, connections.size)
        val first = connections.first()
        assertEquals(listOf("Bruges", seconds("2026-12-16T09:00")), listOf(first.departure.station, first.departure.time))
        assertEquals(listOf("Leuven", seconds("2026-12-16T10:25")), listOf(first.arrival.station, first.arrival.time))
    }

    @Test
    fun departuresNameTheirDestinations() = runBlocking {
        val board = api.getDepartures("Brussels Airport - Zaventem", morning)!!.departures.departure
        assertEquals(listOf("Antwerp-Central", "Brussels-South"), board.map { it.station })
        assertEquals(listOf(seconds("2026-12-16T08:22"), seconds("2026-12-16T08:28")), board.map { it.time })
    }

    @Test
    fun arrivalsNameTheirOrigins() = runBlocking {
        val board = api.getArrivals("Ghent-Sint-Pieters", morning)!!.arrivals.arrival
        assertEquals(listOf("Bruges", "Antwerp-Central", "Leuven"), board.map { it.station })
    }

    @Test
    fun disturbancesComeInTheLanguageAsked() = runBlocking {
        val titles = api.getDisturbances("nl")!!.disturbance.map { it.title }
        assertEquals(listOf("Werken in Brugge", "Lift defect in Leuven"), titles)
    }

    @Test
    fun locationGivesTheNearestPlacesFirst() = runBlocking {
        // Leuven lies nearest to these coordinates, then Zaventem; fr picks the French names.
        val location = api.getLocationFromCoordinates(2, 4.70f, 50.88f, "fr")
        assertEquals(listOf("Louvain", "Bruxelles-National-Aéroport"), location.features.map { it.text })
    }

    @Test
    fun failuresGiveNullOrAFlaggedStatus() = runBlocking {
        // An unknown station gives the stub's 404, which comes back as null.
        assertNull(api.getDepartures("Atlantis", morning))
        val noToken = BelgiumApiImpl("", createHttpClient(host))
        assertEquals(ResponseLocationMapbox(false, 401), noToken.getLocationFromCoordinates(1, 4.7f, 50.9f, "en"))
        // Binding and closing port 0 yields a port where nothing listens, so the calls fail
        // without any HTTP status.
        val closed = BelgiumApiImpl("token", createHttpClient("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"))
        assertNull(closed.getArrivals("Leuven", morning))
        assertEquals(ResponseLocationMapbox(false, 500), closed.getLocationFromCoordinates(1, 4.7f, 50.9f, "en"))
    }

    companion object {
        val server = stubs.start(0)
    }
}
