/*
 * Describes a serializable record whose snake_case serialized names map onto camelCase properties.
 */
package pl.dranetec.edziennik.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from input; counts then become zero and the rest null.
 */
@Serializable
data class EntrySummary(
    val id: String,
    @SerialName("performed_at") val performedAt: String,
    val result: String,
    @SerialName("count_ok") val countOk: Int = 0,
    @SerialName("count_nok") val countNok: Int = 0,
    @SerialName("employee_name") val employeeName: String? = null,
    val note: String? = null,
    @SerialName("qualification_number") val qualificationNumber: String? = null,
)
