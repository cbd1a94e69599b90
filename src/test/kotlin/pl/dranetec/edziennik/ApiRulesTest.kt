/*
 * Checks app-level rules against the backend seeded for this class: error mapping, token refresh,
 * upload idempotence, outbox ordering and blocking, notification routing, QR resolution and the
 * reminder worker's results. Each test signs in a seeded user, which stores a session. It then
 * drives Api, Outbox or the launched app's view model and inspects the backend's rows, stored
 * objects and request log. Whenever a test sets `backend.offline`, it restores it in `finally` so
 * later tests on the shared backend are not affected.
 */
package pl.dranetec.edziennik

import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import android.app.NotificationManager
import android.content.Context
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import pl.dranetec.edziennik.data.ApiException
import pl.dranetec.edziennik.data.AppNotification
import pl.dranetec.edziennik.data.Api
import pl.dranetec.edziennik.data.Outbox
import pl.dranetec.edziennik.data.PendingEntry
import pl.dranetec.edziennik.data.PendingItem
import pl.dranetec.edziennik.data.SessionStore
import pl.dranetec.edziennik.push.ReminderWorker
import pl.dranetec.edziennik.ui.Screen

/** Rules the app rests on: Api, Outbox, AppViewModel and ReminderWorker against the stand-in. */
class ApiRulesTest : AppTest() {
    /**
     * Runs the block and returns the ApiException it threw. A block that completes normally fails
     * the test. Any other exception propagates unchanged.
     */
    private fun fail(block: suspend () -> Unit): ApiException =
        runBlocking { try { block(); null } catch (e: ApiException) { e } } ?: throw AssertionError("no ApiException")

    /**
     * Any authenticated read will do here. It exists to push a request through Api's session
     * handling.
     */
    private fun memberships(a: Api) = runBlocking { a.get("memberships?select=company_id", ListSerializer(JsonObject.serializer())) }

    @Test fun errorTextsAndCodes() {
        val a = api()
        runBlocking { a.signIn(EMPLOYEE, PASSWORDS.getValue(EMPLOYEE)) }
        // The employee is signed in for ALFA but writes a row for BETA, so the backend refuses it.
        // Both the translated message and the raw code are checked.
        val rls = fail { a.insert("device_photos", buildJsonObject { put("company_id", BETA); put("device_id", PALLET_TRUCK); put("path", "x") }) }
        assertEquals("Brak uprawnień do tej operacji", rls.message)
        assertEquals("42501", rls.code)
    }

    /**
     * `expiresAt` is in epoch seconds. With 200 s left, which is more than 120, the stored token
     * is reused. With 100 s left, Api refreshes first, gets a new access token and persists the
     * new session.
     */
    @Test fun tokenIsRefreshedWithin120SecondsOfExpiry() {
        val s = signedIn(TECH)
        val store = SessionStore(ctx)
        store.saveSession(s.copy(expiresAt = System.currentTimeMillis() / 1000 + 200))
        val a = api()
        memberships(a)
        assertEquals(s.accessToken, a.session!!.accessToken)
        store.saveSession(s.copy(expiresAt = System.currentTimeMillis() / 1000 + 100))
        val b = api()
        memberships(b)
        assertNotEquals(s.accessToken, b.session!!.accessToken)
        assertEquals(b.session, store.loadSession())
    }

    /**
     * An unknown refresh token with `expiresAt` 0 forces a refresh that the backend rejects. A
     * background Api reports 401 but keeps the session. An offline foreground call also keeps it.
     * Only a foreground rejection while online deletes the stored session.
     */
    @Test fun rejectedRefreshSignsOutExceptInBackground() {
        val s = signedIn(TECH).copy(refreshToken = "rt-unknown", expiresAt = 0)
        val store = SessionStore(ctx)
        store.saveSession(s)
        assertEquals(401, fail { memberships(api(background = true)) }.status)
        assertNotNull(store.loadSession())
        backend.offline = true
        try { assertEquals(401, fail { memberships(api()) }.status) } finally { backend.offline = false }
        assertNotNull(store.loadSession())
        assertEquals(401, fail { memberships(api()) }.status)
        assertNull(store.loadSession())
    }

    /**
     * The second upload to the same path does not throw, and the stored object still holds the
     * first byte, value 1. An upload under another company's prefix gets 403.
     */
    @Test fun repeatedUploadCountsAsDone() {
        signedIn(TECH)
        val a = api()
        runBlocking {
            a.upload("$ALFA/log/x/podpis.png", byteArrayOf(1), "image/png")
            a.upload("$ALFA/log/x/podpis.png", byteArrayOf(2), "image/png")
        }
        assertEquals(1, backend.objects.getValue("$ALFA/log/x/podpis.png").single().toInt())
        assertEquals(403, fail { a.upload("$BETA/log/x/podpis.png", byteArrayOf(1), "image/png") }.status)
    }

    /**
     * Writes the signature file into the entry's outbox folder before saving it, as a queued entry
     * expects. The item note is set only for "nok" items.
     */
    private fun entry(id: String, at: String, result: String = "ok", item: String = "ok", blocked: Boolean = false, outbox: Outbox): PendingEntry {
        val e = PendingEntry(id, ALFA, FORKLIFT, "Wózek", result, "", at,
            listOf(PendingItem("f2000000-0000-4000-8000-000000000001", 1, "Hamulec", item, "zużyty".takeIf { item == "nok" })),
            "podpis.png", blocked = blocked)
        outbox.dir(id).resolve("podpis.png").writeBytes(byteArrayOf(1, 2, 3))
        outbox.save(e)
        return e
    }

    /**
     * Entries are saved out of date order, yet `list` returns them by `performedAt`. `sendAll`
     * sends only the January entry, so it returns 1. The February entry stays blocked. The March
     * entry's "ok" result with a NOK item is refused, so it becomes blocked with the backend's
     * message as `lastError`.
     */
    @Test fun outboxSendsOldestFirstSkipsBlockedAndBlocksRefused() {
        signedIn(TECH)
        val outbox = Outbox(ctx, api())
        entry("21000000-0000-4000-8000-000000000003", "2026-03-01T10:00:00Z", result = "ok", item = "nok", outbox = outbox)
        entry("21000000-0000-4000-8000-000000000001", "2026-01-01T10:00:00Z", outbox = outbox)
        entry("21000000-0000-4000-8000-000000000002", "2026-02-01T10:00:00Z", blocked = true, outbox = outbox)
        assertEquals(listOf("2026-01-01T10:00:00Z", "2026-02-01T10:00:00Z", "2026-03-01T10:00:00Z"), outbox.list().map { it.performedAt })
        assertEquals(1, runBlocking { outbox.sendAll() })
        val left = outbox.list()
        assertEquals(listOf(true, true), left.map { it.blocked })
        assertEquals("Wynik „sprawne” jest niedozwolony przy punktach NOK.", left.last().lastError)
        assertTrue(backend.rows("log_entries").any { it["client_id"].toString().contains("21000000-0000-4000-8000-000000000001") })
    }

    /**
     * No user action after launch: the app sends the queued entry on its own, and the test waits
     * until the row exists and the queue is empty.
     */
    @Test fun queuedEntryIsSentByItselfOnStart() {
        signedIn(TECH)
        entry("24000000-0000-4000-8000-000000000001", "2026-01-01T10:00:00Z", outbox = Outbox(ctx, api()))
        launch()
        until { backend.rows("log_entries").any { it["id"].toString().contains("24000000-0000-4000-8000-000000000001") } }
        until { Outbox(ctx, api()).list().isEmpty() }
    }

    /**
     * Waits for the home screen so the view model exists. Of three entries, one is sent and one is
     * refused. The blocked one is counted in neither, so the counts are 1 and 1, and two entries
     * remain pending.
     */
    @Test fun sendPendingCountsSentAndFailed() {
        signedIn(TECH)
        launch()
        waitFor("Skanuj kod QR")
        val outbox = vm.outbox
        entry("23000000-0000-4000-8000-000000000001", "2026-01-01T10:00:00Z", outbox = outbox)
        entry("23000000-0000-4000-8000-000000000002", "2026-01-02T10:00:00Z", result = "ok", item = "nok", outbox = outbox)
        entry("23000000-0000-4000-8000-000000000003", "2026-01-03T10:00:00Z", blocked = true, outbox = outbox)
        var counts: Pair<Int, Int>? = null
        vm.sendPending { sent, failed -> counts = sent to failed }
        until { counts != null }
        assertEquals(1 to 1, counts)
        assertEquals(2, vm.pending.size)
    }

    /**
     * The manager picks ALFA first. A device or qualifications notification for ALFA maps to its
     * screen. A BETA notification returns no screen but switches the membership to BETA. A company
     * the user does not belong to yields null.
     */
    @Test fun notificationTargetsFollowRolesAndSwitchCompany() {
        signedIn(MANAGER)
        launch()
        click("Alfa Logistyka Sp. z o.o.")
        waitFor("Skanuj kod QR")
        fun n(company: String, table: String, id: String = FORKLIFT) = AppNotification("n", company, null, "t", null, table, id, "2026-01-01T10:00:00Z")
        runBlocking {
            assertEquals(Screen.DeviceView(FORKLIFT), vm.screenForNotification(n(ALFA, "devices")))
            assertEquals(Screen.Qualifications, vm.screenForNotification(n(ALFA, "qualifications")))
            assertNull(vm.screenForNotification(n(BETA, "qualifications")))
            assertEquals(BETA, vm.membership!!.companyId)
            assertNull(vm.screenForNotification(n("c9000000-0000-4000-8000-000000000009", "devices")))
        }
    }

    /**
     * An employee gets the device status view, not the device view. For PLATFORM it reports use as
     * not allowed.
     */
    @Test fun employeeNotificationAboutDeviceOpensStatus() {
        signedIn(EMPLOYEE)
        launch()
        waitFor("Sprawdź, czy urządzenie")
        val s = runBlocking { vm.screenForNotification(AppNotification("n", ALFA, null, "t", null, "devices", PLATFORM, "2026-01-01T10:00:00Z")) }
        assertFalse((s as Screen.DeviceStatusView).status.allowed)
    }

    /**
     * After PLATFORM is resolved once online, scanning it offline still gives its screen.
     * FORKLIFT, never resolved, fails offline with status 0.
     */
    @Test fun qrScanRules() {
        signedIn(TECH)
        launch()
        waitFor("Skanuj kod QR")
        assertEquals("To nie jest kod urządzenia z systemu", fail { vm.screenFromQr("https://example.com/bez-kodu") }.message)
        assertEquals("Urządzenie należy do firmy, do której nie masz dostępu.", fail { vm.screenFromQr(PALLET_TRUCK_QR) }.message)
        runBlocking { vm.screenFromQr(PLATFORM_QR) }
        backend.offline = true
        try {
            assertEquals(Screen.DeviceView(PLATFORM), runBlocking { vm.screenFromQr(PLATFORM_QR) })
            assertEquals(0, fail { vm.screenFromQr(FORKLIFT_QR) }.status)
        } finally { backend.offline = false }
    }

    /**
     * With no session, the worker succeeds without work. With notifications disabled, it succeeds
     * without claiming. Offline, it asks for a retry. Back online, it succeeds after exactly one
     * claim request, counted from the baseline taken before.
     */
    @Test fun reminderWorkerResults() {
        fun run() = runBlocking { TestListenableWorkerBuilder<ReminderWorker>(ctx).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), run())
        signedIn(TECH)
        val before = backend.requests.count { it.endsWith("claim_push_notifications") }
        val claims = { backend.requests.count { it.endsWith("claim_push_notifications") } - before }
        shadowOf(ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).setNotificationsEnabled(false)
        assertEquals(ListenableWorker.Result.success(), run())
        assertEquals(0, claims())
        shadowOf(ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).setNotificationsEnabled(true)
        backend.offline = true
        try { assertEquals(ListenableWorker.Result.retry(), run()) } finally { backend.offline = false }
        assertEquals(ListenableWorker.Result.success(), run())
        assertEquals(1, claims())
    }
}
