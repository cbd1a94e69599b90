/*
 * Holds one device record that kotlinx.serialization reads from or writes to JSON, with snake_case
 * keys mapped to camelCase properties.
 */
package pl.dranetec.edziennik.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails unless id, company_id and name are present. Any other missing key takes its
 * default, so a record without status reads as "active" and one without open_defects reads as 0.
 * Dates and timestamps stay as unparsed strings, and the effective_checklist_id key fills
 * checklistId.
 */
@Serializable
data class Device(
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
    @SerialName("days_left") val daysLeft: Int? = null,
    @SerialName("photo_path") val photoPath: String? = null,
    @SerialName("effective_checklist_id") val checklistId: String? = null,
    @SerialName("checklist_name") val checklistName: String? = null,
    @SerialName("maintenance_due_on") val maintenanceDueOn: String? = null,
    @SerialName("last_log_at") val lastLogAt: String? = null,
    @SerialName("open_defects") val openDefects: Int = 0,
    @SerialName("required_qualification_name") val requiredQualification: String? = null,
)
