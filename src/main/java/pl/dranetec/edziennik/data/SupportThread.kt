/*
 * Holds one support thread decoded by kotlinx.serialization, with snake_case JSON keys mapped to
 * properties.
 */
package pl.dranetec.edziennik.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; any other missing key takes its default, so status becomes
 * "bot".
 */
@Serializable
data class SupportThread(
    val id: String,
    val status: String = "bot",
    val subject: String? = null,
    @SerialName("unread_user") val unreadUser: Boolean = false,
    @SerialName("updated_at") val updatedAt: String = "",
)
