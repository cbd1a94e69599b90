/*
 * Holds one qualification record for kotlinx.serialization: snake_case JSON keys map onto
 * properties, only id and typeName are required, and the other fields fall back to null when
 * absent.
 */
package pl.dranetec.edziennik.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Dates stay plain strings with no parsing here, and daysLeft is read as given, not computed from
 * validUntil.
 */
@Serializable
data class Qualification(
    val id:          String,
    @SerialName("type_name")   val typeName: String,
    val category:    String? = null,
    val number:      String? = null,
    val scope:       String? = null,
    @SerialName("issued_on")   val issuedOn: String? = null,
    @SerialName("valid_until") val validUntil: String? = null,
    @SerialName("days_left")   val daysLeft: Int? = null,
)
