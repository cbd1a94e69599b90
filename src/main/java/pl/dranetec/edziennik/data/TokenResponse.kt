/*
 * Models the sign-in token reply, with JSON keys in snake_case mapped to camelCase properties.
 */
package pl.dranetec.edziennik.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * expiresIn is a plain Long count; its unit is not fixed here.
 */
@Serializable data class TokenResponse(
  @SerialName("access_token") val accessToken: String,
  @SerialName("refresh_token") val refreshToken: String,
  @SerialName("expires_in") val expiresIn: Long,
  val user: AuthUser,
)
