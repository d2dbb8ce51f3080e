package com.transportai.belgiumtrains.models.liveboard

import kotlinx.serialization.Serializable

@Serializable
data class ResultLiveboardDep(val station: String, val departures: Departures)

@Serializable
data class Departures(val number: String, val departure: List<LiveboardEntry>)

@Serializable
data class ResultLiveboardArr(val station: String, val arrivals: Arrivals)

@Serializable
data class Arrivals(val number: String, val arrival: List<LiveboardEntry>)

/** station is the train's destination on a departure board and its origin on an arrival board. */
@Serializable
data class LiveboardEntry(
    val station: String,
    val time: String,
    val delay: String,
    val platform: String,
    val vehicle: String,
    val canceled: String
)
