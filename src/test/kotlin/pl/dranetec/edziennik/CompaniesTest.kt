/*
 * Checks a manager's company choice end to end: the chosen company is kept in SessionStore, and
 * logging out from the company picker must clear the stored session and the cached memberships and
 * cancel the unique "reminders" work.
 */
package pl.dranetec.edziennik

import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import pl.dranetec.edziennik.data.SessionStore

/** Choose and change the company, log out. */
class CompaniesTest : AppTest() {
    @Test fun chooseChangeAndLogOut() {
        signedIn(MANAGER)
        launch()
        waitFor("Wybierz firmę")
        click("Beta Magazyny S.A.")
        waitFor("Moje urządzenia")
        assertEquals(BETA, SessionStore(ctx).companyId)
        click("⋮")
        click("Zmień firmę")
        waitFor("Wybierz firmę")
        click("Wyloguj")
        waitFor("Tym samym kontem co w panelu")
        val store = SessionStore(ctx)
        assertNull(store.loadSession())
        assertNull(store.cacheGet("memberships"))
        val work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("reminders").get()
        // single() also fails unless exactly one work item exists under that name.
        assertEquals(WorkInfo.State.CANCELLED, work.single().state)
    }
}
