/*
 * Declares one suspending call per command in Main. In the tests, failed calls give null, except
 * location, which returns ResponseLocationMapbox with success false and a status.
 */
package app.api

import com.transportai.belgiumtrains.models.disturbance.DisturbanceResponse
import com.transportai.belgiumtrains.models.liveboard.ResultLiveboardArr
import com.transportai.belgiumtrains.models.liveboard.ResultLiveboardDep
import com.transportai.belgiumtrains.models.location.ResponseLocationMapbox
import com.transportai.belgiumtrains.models.trip.ResponseConnection

import java.time.LocalDateTime

interface BelgiumApi {
    /**
     * date is DDMMYY and time HHMM, passed through as typed.
     */
    suspend fun getConnections(from: String, to: String, date: String, time: String): ResponseConnection?

    suspend fun getLocationFromCoordinates(size: Int, lon: Float, lat: Float, lang: String): ResponseLocationMapbox

    suspend fun getArrivals(station: String, time: LocalDateTime): ResultLiveboardArr?

    suspend fun getDisturbances(lang: String): DisturbanceResponse?

    suspend fun getDepartures(station: String, time: LocalDateTime): ResultLiveboardDep?
}
