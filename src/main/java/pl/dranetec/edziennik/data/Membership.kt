package pl.dranetec.edziennik.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Członkostwo w firmie z nazwą firmy (osadzone companies(name)). */
@Serializable
data class Membership(
    @SerialName("company_id") val companyId: String,
    val roles: List<String> = emptyList(),
    @SerialName("employee_id") val employeeId: String? = null,
    val companies: CompanyRef? = null,
) {
    val companyName: String get() = companies?.name ?: "—"

    /** Role pracujące z urządzeniami (karta, dziennik, wpisy). */
    val canUseDevices: Boolean get() = roles.any { it in DEVICE_ROLES }

    companion object {
        val DEVICE_ROLES = setOf("technician", "manager", "company_admin")
    }
}
