package pl.dranetec.edziennik.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Powiadomienie z centrum powiadomień (tabela notifications). */
@Serializable
data class AppNotification(
    val id: String,
    @SerialName("company_id") val companyId: String? = null,
    val kind: String? = null,
    val title: String,
    val body: String? = null,
    @SerialName("related_table") val relatedTable: String? = null,
    @SerialName("related_id") val relatedId: String? = null,
    @SerialName("created_at") val createdAt: String,
    @SerialName("read_at") val readAt: String? = null,
)
