/*
 * Holds one status log record for kotlinx.serialization, with its result, OK and NOK counts, and
 * optional note, employee and qualification details.
 */
package pl.dranetec.edziennik.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if performed_at or result is missing; any other missing key takes its default,
 * null for the strings and 0 for both counts.
 */
@Serializable
data class StatusLogEntry(
    val id: String? = null,
    @SerialName("performed_at") val performedAt: String,
    val result: String,
    @SerialName("count_ok") val countOk: Int = 0,
    @SerialName("count_nok") val countNok: Int = 0,
    val note: String? = null,
    @SerialName("employee_name") val employeeName: String? = null,
    @SerialName("qualification_name") val qualificationName: String? = null,
    @SerialName("qualification_number") val qualificationNumber: String? = null
)
