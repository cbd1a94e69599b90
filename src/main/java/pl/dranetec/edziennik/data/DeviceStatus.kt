/*
 * Holds one device's status as decoded from JSON, with nested log entries and defect records, and
 * maps snake_case keys to camelCase properties through @SerialName.
 */
package pl.dranetec.edziennik.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, company_id and name are required, so decoding fails without them. Any other missing key
 * takes its default: for example, a payload with only those three keys yields status "active",
 * openDefects 0, allowed false, empty lists and null text fields.
 */
@Serializable
data class DeviceStatus(
    val id: String,
    @SerialName("company_id") val companyId: String,
    val name: String,
    @SerialName("type_name") val typeName: String? = null,
    @SerialName("registration_number") val registrationNumber: String? = null,
    @SerialName("serial_number") val serialNumber: String? = null,
    val manufacturer: String? = null,
    val model: String? = null,
    val capacity: String? = null,
    @SerialName("location_name") val locationName: String? = null,
    val status: String = "active",
    @SerialName("next_inspection_on") val nextInspectionOn: String? = null,
    @SerialName("last_inspection_on") val lastInspectionOn: String? = null,
    @SerialName("last_log_at") val lastLogAt: String? = null,
    @SerialName("last_log_result") val lastLogResult: String? = null,
    @SerialName("maintenance_due_on") val maintenanceDueOn: String? = null,
    @SerialName("open_defects") val openDefects: Int = 0,
    val allowed: Boolean = false,
    val reasons: List<String> = emptyList(),
    val warnings: List<String> = emptyList(),
    @SerialName("photo_path") val photoPath: String? = null,
    val log: List<StatusLogEntry> = emptyList(),
    val defects: List<StatusDefect> = emptyList()
)
