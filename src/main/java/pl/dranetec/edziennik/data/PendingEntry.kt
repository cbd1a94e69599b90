/*
 * Holds one serializable device entry with its items, a signature file name, and optional error
 * and blocked state.
 */
package pl.dranetec.edziennik.data

import kotlinx.serialization.Serializable

/**
 * Because lastError and blocked have defaults, kotlinx.serialization can decode data that lacks
 * them.
 */
@Serializable
data class PendingEntry(
    val id: String,
    val companyId: String,
    val deviceId: String,
    val deviceName: String,
    val result: String,
    val note: String,
    val performedAt: String,
    val items: List<PendingItem>,
    val signatureFile: String,
    val lastError: String? = null,
    val blocked: Boolean = false,
)
