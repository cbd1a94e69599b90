/*
 * Holds one support message decoded by kotlinx.serialization, reading the JSON key created_at into
 * createdAt.
 */
package pl.dranetec.edziennik.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportMessage(
    val id: String,
    val author: String,
    val body: String,
    @SerialName("created_at") val createdAt: String,
)
