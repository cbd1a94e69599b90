/*
 * Holds one record decoded from JSON, mapping snake_case keys to properties and nesting its items
 * as EntryDetailItem values.
 */
package pl.dranetec.edziennik.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if id, device_name, performed_at or result is missing; every other key may be
 * absent and falls back to null, zero or an empty list. Dates stay as unparsed strings.
 */
@Serializable
data class EntryDetail(
    val id: String,
    @SerialName("device_name") val deviceName: String,
    @SerialName("registration_number") val registrationNumber: String? = null,
    @SerialName("performed_at") val performedAt: String,
    val result: String,
    @SerialName("count_ok") val countOk: Int = 0,
    @SerialName("count_nok") val countNok: Int = 0,
    val note: String? = null,
    @SerialName("employee_name") val employeeName: String? = null,
    @SerialName("qualification_name") val qualificationName: String? = null,
    @SerialName("qualification_number") val qualificationNumber: String? = null,
    @SerialName("qualification_valid_until") val qualificationValidUntil: String? = null,
    @SerialName("signature_path") val signaturePath: String? = null,
    val items: List<EntryDetailItem> = emptyList(),
)
