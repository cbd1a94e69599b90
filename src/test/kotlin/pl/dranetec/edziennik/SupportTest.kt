/*
 * Goes through the support chat: a keyword-matched assistant answer, an unknown question handed to
 * administration, an administration reply written straight into the backend, closing the chat and
 * finding it in the history.
 */
package pl.dranetec.edziennik

import kotlinx.serialization.json.JsonPrimitive
import org.junit.Test

/** Support chat with the assistant and administration. */
class SupportTest : AppTest() {
    @Test fun assistantAnswersThenAdministrationRepliesAndChatCloses() {
        signedIn(TECH)
        launch()
        click("⋮")
        click("Pomoc i kontakt")
        waitFor("Jestem asystentem")
        type("Zadaj pytanie", "Jak zrobić wpis do dziennika?")
        click("Wyślij")
        waitFor("stuknij Nowy wpis")
        type("Zadaj pytanie", "Czy mogę zmienić kolor aplikacji?")
        click("Wyślij")
        waitFor("Nie znam odpowiedzi")
        click("Przekaż do administracji")
        waitFor("Przekazano administracji")
        waitFor("Administracja")
        val thread = backend.rows("support_threads").single()
        backend.adminReply(thread["id"]!!.toString().trim('"'), "Kolor zmienisz w ustawieniach telefonu.")
        // The reply shows only after the test clock moves 21 s on, so the chat looks for new
        // messages on a timer.
        compose.mainClock.advanceTimeBy(21_000)
        waitFor("Kolor zmienisz w ustawieniach telefonu.")
        click("Zamknij")
        waitFor("Rozmowa zakończona. Dziękujemy!")
        // support_finish sets closed on the stored map, so the row read earlier shows it.
        check(thread["status"] == JsonPrimitive("closed"))
        click("Historia")
        waitFor("Jak zrobić wpis do dziennika?")
    }
}
