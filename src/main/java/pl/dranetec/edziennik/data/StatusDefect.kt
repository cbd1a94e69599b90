/*
 * Serializable defect record reading snake_case keys item_text and created_at; comment defaults to
 * null.
 */
package pl.dranetec.edziennik.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StatusDefect(
    @SerialName("item_text") val itemText: String,
    val comment: String? = null,
    @SerialName("created_at") val createdAt: String,
)
