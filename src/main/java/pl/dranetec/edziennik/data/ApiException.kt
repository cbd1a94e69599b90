package pl.dranetec.edziennik.data

/**
 * Błąd wywołania backendu. status 0 = brak odpowiedzi HTTP (sieć), code = kod błędu serwera.
 */
class ApiException(
    message: String,
    val status: Int = 0,
    val code: String? = null,
) : Exception(message) {
    /** Serwer odrzucił żądanie – ponowienie bez zmian nic nie da (nie dotyczy 0, 401 i 5xx). */
    val isPermanent: Boolean get() = status in 400..499 && status != 401
}
