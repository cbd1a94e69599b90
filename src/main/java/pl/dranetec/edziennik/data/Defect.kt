/*
 * Serializable defect record that maps the snake_case JSON keys item_text and created_at onto
 * properties.
 */
package pl.dranetec.edziennik.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Defect(
    val id: String,
    @SerialName("item_text") val itemText: String,
    val comment: String? = null,
    @SerialName("created_at") val createdAt: String,
    val status: String = "open"
)
