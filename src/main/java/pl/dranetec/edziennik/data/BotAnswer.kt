/*
 * Serializable reply that maps snake_case JSON keys onto Kotlin properties.
 */
package pl.dranetec.edziennik.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent fields decode to status "bot" and no suggested escalation.
 */
@Serializable
data class BotAnswer(
    @SerialName("thread_id") val threadId: String,
    val status: String = "bot",
    @SerialName("suggest_escalation") val suggestEscalation: Boolean = false,
)
