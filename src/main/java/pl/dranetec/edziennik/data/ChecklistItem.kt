package pl.dranetec.edziennik.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Pozycja listy kontrolnej. */
@Serializable
data class ChecklistItem(
    val id: String,
    val position: Int = 0,
    val text: String,
    @SerialName("is_required") val isRequired: Boolean = true,
)
