/*
 * Decodes a connections body. Each connection pairs a departure and an arrival stop with a
 * duration, all as strings; the tests read times as epoch seconds.
 */
package com.transportai.belgiumtrains.models.trip

import kotlinx.serialization.Serializable

@Serializable
data class ResponseConnection(val connection: List<Connection>)

@Serializable
data class Connection(val departure: ConnectionStop, val arrival: ConnectionStop, val duration: String)

@Serializable
data class ConnectionStop(
    val station: String,
    val time: String,
    val delay: String,
    val platform: String,
    val vehicle: String
)
