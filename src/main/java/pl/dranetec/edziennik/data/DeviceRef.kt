/*
 * Serializable reference that pairs a device id with the value of the company_id JSON field.
 */
package pl.dranetec.edziennik.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceRef(
    val id: String,
    @SerialName("company_id") val companyId: String
)
