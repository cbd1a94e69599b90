package pl.dranetec.edziennik.data

/** Polskie etykiety kodów z bazy. */
object Labels {
    /** Wynik konserwacji, w kolejności wyboru na ekranie wpisu. */
    val entryResult: Map<String, String> = linkedMapOf(
        "ok" to "Sprawne",
        "ok_with_remarks" to "Sprawne z uwagami",
        "not_operational" to "Niesprawne – wyłączone z eksploatacji",
    )
}
