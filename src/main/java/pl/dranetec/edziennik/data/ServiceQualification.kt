/*
 * Holds one qualification record decoded from snake_case JSON keys; each field defaults to null,
 * so absent keys still decode.
 */
package pl.dranetec.edziennik.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ServiceQualification(
    @SerialName("employee_name") val employeeName: String? = null,
    @SerialName("qualification_name") val qualificationName: String? = null,
    @SerialName("qualification_number") val qualificationNumber: String? = null,
    @SerialName("qualification_valid_until") val qualificationValidUntil: String? = null,
)
