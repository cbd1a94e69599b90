/*
 * Serializable holder for a single required string id.
 */
package pl.dranetec.edziennik.data

import kotlinx.serialization.Serializable

@Serializable
data class IdOnly(val id: String)
