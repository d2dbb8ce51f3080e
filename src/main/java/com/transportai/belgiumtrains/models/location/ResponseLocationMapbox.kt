package com.transportai.belgiumtrains.models.location

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** success and statusCode are not in the service's body: they flag a failed call and its HTTP status. */
@Serializable
data class ResponseLocationMapbox(
    val success: Boolean = true,
    val statusCode: Int = 200,
    val features: List<Feature> = emptyList()
)

@Serializable
data class Feature(val text: String, @SerialName("place_name") val placeName: String, val center: List<Double>)
