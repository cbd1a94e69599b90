/*
 * Checks where the app lands on start for each kind of stored state: no session, one or several
 * companies, an account without a company, no network, and a token the backend refuses.
 */
package pl.dranetec.edziennik

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertNull
import org.junit.Test
import pl.dranetec.edziennik.data.SessionStore

/** Start and session. */
class StartTest : AppTest() {
    @Test fun withoutSessionShowsLogin() {
        launch()
        waitFor("Tym samym kontem co w panelu")
    }

    @Test fun storedSessionWithOneCompanyGoesHome() {
        signedIn(TECH)
        launch()
        waitFor("Alfa Logistyka Sp. z o.o.")
        compose.onNodeWithText("Skanuj kod QR").assertIsDisplayed()
    }

    @Test fun rememberedCompanyIsChosenAgain() {
        signedIn(MANAGER)
        // The manager has two companies; a remembered BETA must skip the picker.
        SessionStore(ctx).companyId = BETA
        launch()
        waitFor("Moje urządzenia")
        compose.onNodeWithText("Beta Magazyny S.A.").assertExists()
    }

    @Test fun accountWithoutCompanyShowsMessageAndRetries() {
        signedIn(NOBODY)
        launch()
        waitFor("To konto nie jest przypisane do żadnej firmy")
        // Activating the membership in the backend row gives the retry a company to find.
        backend.rows("memberships").first { it["user_id"] == JsonPrimitive("a1000000-0000-4000-8000-000000000004") }["is_active"] = JsonPrimitive(true)
        click("Ponów")
        waitFor("Beta Magazyny S.A.")
    }

    @Test fun offlineStartUsesCachedMemberships() {
        signedIn(TECH)
        launch()
        waitFor("Alfa Logistyka Sp. z o.o.")
        // The first run fills the memberships cache, which the offline start then shows.
        scenario.close()
        backend.offline = true
        try {
            launch()
            waitFor("Alfa Logistyka Sp. z o.o.")
        } finally { backend.offline = false }
    }

    @Test fun rejectedTokenSignsOut() {
        val s = signedIn(TECH)
        // A token the backend never issued gets 401 "Invalid JWT", which must sign out and clear
        // the stored session.
        SessionStore(ctx).saveSession(s.copy(accessToken = "revoked"))
        launch()
        waitFor("Tym samym kontem co w panelu")
        assertNull(SessionStore(ctx).loadSession())
    }
}
