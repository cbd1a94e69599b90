/*
 * Holds tokens, expiry and user identity that SessionStore saves as JSON.
 */
package pl.dranetec.edziennik.data

import kotlinx.serialization.Serializable

@Serializable
data class Session(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
    val userId: String,
    val email: String,
)
