/*
 * Serializable user with a required id; email defaults to null when absent.
 */
package pl.dranetec.edziennik.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthUser(
    val id: String,
    val email: String? = null,
)
