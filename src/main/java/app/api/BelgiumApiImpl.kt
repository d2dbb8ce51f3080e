/*
 * Fetches Belgian rail data (connections, arrival and departure liveboards, disturbances) from the
 * iRail JSON API, and turns coordinates into a location through a separate reverse-geocoding
 * service, all through the injected Ktor HttpClient. Each method builds a GET request in a fresh
 * HttpRequestBuilder, runs it with HttpStatement.execute and decodes the body into its declared
 * return type. Errors are caught and printed inside each method. The rail methods then return
 * null, while the geocoding method returns a ResponseLocationMapbox built with false and a status
 * code. The methods share no mutable state, so they can be called in any order.
 */
package app.api

import com.transportai.belgiumtrains.models.disturbance.DisturbanceResponse
import com.transportai.belgiumtrains.models.liveboard.ResultLiveboardArr
import com.transportai.belgiumtrains.models.liveboard.ResultLiveboardDep
import com.transportai.belgiumtrains.models.location.ResponseLocationMapbox
import com.transportai.belgiumtrains.models.trip.ResponseConnection

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.RedirectResponseException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * tokenAuth is read only by getLocationFromCoordinates. response.body() needs httpClient to be
 * able to decode JSON into the model types.
 */
class BelgiumApiImpl(
    private val tokenAuth: String,
    private val httpClient: HttpClient
): BelgiumApi {

    /**
     * Holds only the base address; each call adds its query through parameter(), which encodes the
     * values, unlike the iRail URLs that are built as strings.
     */
    private val reverseGeocodeUrl = "https://reverse-geocode.example/v1/reversegeocode"
    override suspend fun getConnections(
        from: String,
        to: String,
        date: String,
        time: String
    ): ResponseConnection? {
        try {
            // timesel=departure makes the time the departure time, and results=10 asks for at most
            // ten connections. The station names are encoded, the date and time spliced in as given.
            val url = "https://api.irail.be/connections/?from=${from.encodeURLParameter()}&to=${to.encodeURLParameter()}&date=$date&time=$time&timesel=departure&format=json&lang=en&results=10"
            val request = HttpRequestBuilder()
            request.url(url)
            request.method = HttpMethod.Get
            // When Ktor response validation is on, a 3xx, 4xx or 5xx status throws one of the
            // three response exceptions caught below before body() runs.
            val response = HttpStatement(request, httpClient).execute()
            // Runs only after execute returns, so a failed request never prints its URL.
            println(url)
            // body() decodes into ResponseConnection by the inferred return type, and a decoding
            // error falls to the generic catch.
            return response.body()
        }
        catch (redirectResponse: RedirectResponseException) {
            // The three response exceptions come before Exception because they are its subclasses;
            // placed after it, these clauses could never be reached.
            println("Error redirect response -> code: ${redirectResponse.response.status.value}, description:${redirectResponse.response.status.description}")
            return null
        }
        catch (clientRequest: ClientRequestException) {
            println("Error client request -> code: ${clientRequest.response.status.value}, description:${clientRequest.response.status.description}")
            return null
        }
        catch (serverResponse: ServerResponseException) {
            println("Error server response -> code: ${serverResponse.response.status.value}, description: ${serverResponse.response.status.description}")
            return null
        }
        catch (t: Exception) {
            // Network and decoding errors end here and give the same null as an HTTP error, so a
            // caller cannot tell failures apart by the return value.
            println("Error generic -> description: ${t.message}")
            return null
        }
    }

    /**
     * Unlike the rail methods this never returns null. A 404 gives ResponseLocationMapbox(false,
     * 404), and any exception without an HTTP status gives (false, 500).
     */
    override suspend fun getLocationFromCoordinates(
        size: Int,
        lon: Float,
        lat: Float,
        lang: String
    ): ResponseLocationMapbox {
        try {
            val request = HttpRequestBuilder()
            request.url(reverseGeocodeUrl)
            // The token is sent as a query parameter named Authorization, not as a header.
            request.parameter("Authorization", tokenAuth)
            // parameter() turns numbers into text with toString, so a lon of 4.35f is sent as
            // "4.35".
            request.parameter("lon", lon)
            request.parameter("lat", lat)
            request.parameter("size", size)
            request.parameter("lang", lang)
            request.method = HttpMethod.Get
            val response = HttpStatement(request, httpClient).execute()
            return response.body()
        }
        catch (redirectResponse: RedirectResponseException) {
            println("Error redirect response -> code: ${redirectResponse.response.status.value}, description:${redirectResponse.response.status.description}")
            return ResponseLocationMapbox(false, redirectResponse.response.status.value)
        }
        catch (clientRequest: ClientRequestException) {
            println("Error client request -> code: ${clientRequest.response.status.value}, description:${clientRequest.response.status.description}")
            return ResponseLocationMapbox(false, clientRequest.response.status.value)
        }
        catch (serverResponse: ServerResponseException) {
            println("Error server response -> code: ${serverResponse.response.status.value}, description: ${serverResponse.response.status.description}")
            return ResponseLocationMapbox(false, serverResponse.response.status.value)
        }
        catch (t: Exception) {
            println("Error generic -> description: ${t.message}")
            // 500 is used for every failure that carries no response status, such as a timeout or
            // a decoding error.
            return ResponseLocationMapbox(false, 500)
        }
    }

    /**
     * Arrivals board for the station at the given moment; the LocalDateTime is split into the date
     * and time fields that the liveboard URL expects.
     */
    override suspend fun getArrivals(
        station: String,
        time: LocalDateTime
    ): ResultLiveboardArr? {
        // The ddMMyy pattern gives day, month and two-digit year, each zero-padded, so the date is
        // always six digits.
        val dateFormat = DateTimeFormatter.ofPattern("ddMMyy")
        val date = time.format(dateFormat)
        // HHmm is the 24-hour clock: 9:05 becomes "0905" and 21:30 becomes "2130". Seconds are
        // dropped.
        val timeFormat = DateTimeFormatter.ofPattern("HHmm")
        val hourTime = time.format(timeFormat)
        // arrdep=arrival together with alerts=true asks for arrivals with their service alerts.
        // The station name is encoded.
        val url = "https://api.irail.be/liveboard/?station=${station.encodeURLParameter()}&format=json&arrdep=arrival&date=$date&time=$hourTime&alerts=true"
        // Only the request and the decoding are guarded; the URL is built before the try.
        try {
            val request = HttpRequestBuilder()
            request.url(url)
            request.method = HttpMethod.Get
            val response = HttpStatement(request, httpClient).execute()

            return response.body()
        }
        catch (redirectResponse: RedirectResponseException) {
            println("Error redirect response -> code: ${redirectResponse.response.status.value}, description:${redirectResponse.response.status.description}")
            return null
        }
        catch (clientRequest: ClientRequestException) {
            println("Error client request -> code: ${clientRequest.response.status.value}, description:${clientRequest.response.status.description}")
            return null
        }
        catch (serverResponse: ServerResponseException) {
            println("Error server response -> code: ${serverResponse.response.status.value}, description: ${serverResponse.response.status.description}")
            return null
        }
        catch (t: Exception) {
            println("Error generic -> description: ${t.message}")
            return null
        }
    }

    /**
     * The lang value is spliced into the URL without encoding, so it must already be URL-safe.
     */
    override suspend fun getDisturbances(lang: String): DisturbanceResponse? {
        try {
            // This is the only iRail request here without a station or time, so it returns
            // whatever disturbances the API reports when it is called.
            val url = "https://api.irail.be/disturbances?format=json&lang=$lang"
            val request = HttpRequestBuilder()
            request.url(url)
            request.method = HttpMethod.Get
            val response = HttpStatement(request, httpClient).execute()

            return response.body()
        }
        catch (redirectResponse: RedirectResponseException) {
            println("Error redirect response -> code: ${redirectResponse.response.status.value}, description:${redirectResponse.response.status.description}")
            return null
        }
        catch (clientRequest: ClientRequestException) {
            println("Error client request -> code: ${clientRequest.response.status.value}, description:${clientRequest.response.status.description}")
            return null
        }
        catch (serverResponse: ServerResponseException) {
            println("Error server response -> code: ${serverResponse.response.status.value}, description: ${serverResponse.response.status.description}")
            return null
        }
        catch (t: Exception) {
            println("Error generic -> description: ${t.message}")
            return null
        }
    }

    /**
     * Mirrors getArrivals: the date and time formatting and the error handling are the same, so a
     * change to the query should be made in both methods.
     */
    override suspend fun getDepartures(
        station: String,
        time: LocalDateTime
    ): ResultLiveboardDep? {
        val dateFormat = DateTimeFormatter.ofPattern("ddMMyy")
        val date = time.format(dateFormat)
        val timeFormat = DateTimeFormatter.ofPattern("HHmm")
        val hourTime = time.format(timeFormat)
        // arrdep=departure is the only difference from the arrivals URL, and the body is decoded
        // into ResultLiveboardDep instead.
        val url = "https://api.irail.be/liveboard/?station=${station.encodeURLParameter()}&format=json&arrdep=departure&date=$date&time=$hourTime&alerts=true"
        try {
            val request = HttpRequestBuilder()
            request.url(url)
            request.method = HttpMethod.Get
            val response = HttpStatement(request, httpClient).execute()

            return response.body()
        }
        catch (redirectResponse: RedirectResponseException) {
            println("Error redirect response -> code: ${redirectResponse.response.status.value}, description:${redirectResponse.response.status.description}")
            return null
        }
        catch (clientRequest: ClientRequestException) {
            println("Error client request -> code: ${clientRequest.response.status.value}, description:${clientRequest.response.status.description}")
            return null
        }
        catch (serverResponse: ServerResponseException) {
            println("Error server response -> code: ${serverResponse.response.status.value}, description: ${serverResponse.response.status.description}")
            return null
        }
        catch (t: Exception) {
            // As in the other rail methods, any failure is printed and becomes null, so callers
            // must handle a missing board.
            println("Error generic -> description: ${t.message}")
            return null
        }
    }
}
