package pl.dranetec.edziennik.data

import kotlinx.serialization.Serializable

/** Punkt listy kontrolnej w zapisanym lokalnie wpisie; photoFile leży w katalogu wpisu. */
@Serializable
data class PendingItem(
    val checklistItemId: String,
    val position: Int,
    val text: String,
    val result: String,
    val comment: String? = null,
    val photoFile: String? = null,
)
