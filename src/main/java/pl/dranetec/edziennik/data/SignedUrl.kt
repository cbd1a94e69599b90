/*
 * Serializable holder for one signed URL, null when the field is missing.
 */
package pl.dranetec.edziennik.data

import kotlinx.serialization.Serializable

@Serializable
data class SignedUrl(val signedURL: String? = null)
