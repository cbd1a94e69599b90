/*
 * Sorts the device manufacturer into one of five brand families, each with a display label,
 * falling back to OTHER.
 */
package pl.dranetec.edziennik.ui

import android.os.Build

// Marka telefonu wykrywana na podstawie producenta urządzenia.
enum class PhoneBrand(val label: String) {
    SAMSUNG("Samsung"),
    XIAOMI("Xiaomi / Redmi / POCO"),
    HUAWEI("Huawei / Honor"),
    OPPO("Oppo / Realme / OnePlus"),
    OTHER("Twój telefon");

    companion object {
        fun detect(): PhoneBrand {
            val m = (Build.MANUFACTURER ?: "").lowercase()
            // Lowercased substring checks run top to bottom, so the first match wins, and a null
            // or empty manufacturer falls to OTHER.
            return when {
                "samsung" in m -> SAMSUNG
                "xiaomi" in m || "redmi" in m || "poco" in m -> XIAOMI
                "huawei" in m || "honor" in m -> HUAWEI
                "oppo" in m || "realme" in m || "oneplus" in m -> OPPO
                else -> OTHER
            }
        }
    }
}
