package pl.dranetec.edziennik.data

import kotlinx.serialization.Serializable

/** Wiersz z claim_push_notifications – jedno przypomnienie do pokazania na telefonie. */
@Serializable
data class PushItem(
    val id: String,
    val title: String,
    val body: String? = null,
)
