/*
 * Decodes the disturbances body: a list under the key disturbance, each notice's fields kept as
 * strings.
 */
package com.transportai.belgiumtrains.models.disturbance

import kotlinx.serialization.Serializable

@Serializable
data class DisturbanceResponse(val disturbance: List<Disturbance>)

@Serializable
data class Disturbance(
    val title: String,
    val description: String,
    val type: String,
    val link: String,
    val timestamp: String
)
