/*
 * Serializable value that carries only a company name, read from the JSON name field.
 */
package pl.dranetec.edziennik.data

import kotlinx.serialization.Serializable

@Serializable
data class CompanyRef(val name: String)
