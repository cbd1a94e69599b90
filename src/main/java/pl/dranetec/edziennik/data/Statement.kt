/*
 * Builds a protocol statement: one fixed sentence plus a tail chosen by the inspection result.
 */
package pl.dranetec.edziennik.data

/**
 * Oświadczenie protokołu.
 */
object Statement {
    fun of(result: String): String {
        // Only "ok" and "ok_with_remarks" give working-device tails; any other value, even empty,
        // yields the out-of-service text.
        val tail = when (result) {
            "ok" -> "Urządzenie sprawne."
            "ok_with_remarks" -> "Urządzenie sprawne – z uwagami."
            else -> "Urządzenie niesprawne – wyłączone z eksploatacji."
        }
        return "Przegląd konserwacyjny wykonano zgodnie z DTR urządzenia. $tail"
    }
}
