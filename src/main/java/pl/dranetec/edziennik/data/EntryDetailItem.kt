/*
 * Describes one detail item of an entry, with snake_case JSON keys for two fields.
 */
package pl.dranetec.edziennik.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON may omit position, comment and photoPath, which default to 0 and null; itemText and result
 * are required.
 */
@Serializable
data class EntryDetailItem(
    val position: Int = 0,
    @SerialName("item_text")
    val itemText: String,
    val result: String,
    val comment: String? = null,
    @SerialName("photo_path")
    val photoPath: String? = null,
)
