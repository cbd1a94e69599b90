/*
 * Checks the home screen's summary after sign-in, with one blocked entry put in the Outbox
 * beforehand, and the qualifications screen.
 */
package pl.dranetec.edziennik

import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Test
import pl.dranetec.edziennik.data.Outbox
import pl.dranetec.edziennik.data.PendingEntry

/** Home and the qualifications screen. */
class HomeTest : AppTest() {
    @Test fun homeShowsCompanyBadgeQualificationsOutboxAndHealth() {
        signedIn(TECH)
        // blocked = true makes the saved entry count as refused by the server as well as waiting
        // to be sent.
        Outbox(ctx, api()).save(PendingEntry("p1", ALFA, FORKLIFT, "Wózek widłowy Linde H25", "ok", "", "2026-01-01T10:00:00Z", emptyList(), "podpis.png", "odrzucony", blocked = true))
        launch()
        waitFor("2 uprawnień · najbliższy termin: Konserwacja podestów ruchomych")
        waitFor(TECH)
        waitFor("Wpisy w telefonie do wysłania: 1")
        waitFor("1 odrzucone przez serwer")
        waitFor("Powiadomienia mogą nie docierać")
        assertEquals(1, compose.onAllNodesWithText("1").fetchSemanticsNodes().size)
    }

    @Test fun qualificationsScreenListsCurrentOnes() {
        signedIn(TECH)
        launch()
        waitFor("Moje uprawnienia")
        click("Moje uprawnienia")
        waitFor("UDT/KWJ/2024/0153")
        // Twenty days falls in the range that qualificationStatus labels "Wygasa za N dni", which
        // reaches 30 days.
        waitFor("Wygasa za 20 dni")
        assertEquals(0, compose.onAllNodesWithText("UDT/KWJ/2019/0021").fetchSemanticsNodes().size)
    }
}
