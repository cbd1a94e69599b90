/*
 * Covers the notification centre, the reminder worker and the notification help screen, reading
 * posted notifications from Robolectric's shadow NotificationManager. Reminders come from the
 * claim_push_notifications call, which stamps pushed_at on every row it hands out, so a claimed
 * row is not handed out again; tests check both the posted notification and that stamp. One test
 * holds the backend in the middle of a claim to show that a second check started meanwhile posts
 * nothing more.
 */
package pl.dranetec.edziennik

import android.app.NotificationManager
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import androidx.test.core.app.ActivityScenario
import androidx.work.ListenableWorker
import androidx.work.impl.background.systemjob.SystemJobService
import androidx.work.testing.TestListenableWorkerBuilder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import pl.dranetec.edziennik.push.ReminderWorker
import pl.dranetec.edziennik.push.Reminders
import stubs.Row

/** Notifications centre, reminders, notification help. */
class NotificationsTest : AppTest() {
    private val nm get() = shadowOf(ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Test fun centreMarksAllReadAndOpensTarget() {
        signedIn(TECH)
        launch()
        click("🔔")
        waitFor("nieprzeczytane: 1")
        click("Oznacz wszystkie jako przeczytane")
        waitFor("wszystkie przeczytane")
        // PATCH on notifications may only change read_at, and the seeded unread row must now carry
        // a value there.
        assertNotEquals(JsonNull, backend.rows("notifications").first { it["id"] == JsonPrimitive("13000000-0000-4000-8000-000000000001") }["read_at"])
        click("Usterka: Podest ruchomy JLG 450AJ")
        waitFor("N3412005678")
    }

    @Test fun bannerWhenNotificationsAreOff() {
        // With notifications disabled in the shadow, the centre must show a banner whose button
        // leads to the permission screen.
        nm.setNotificationsEnabled(false)
        signedIn(TECH)
        launch()
        click("🔔")
        waitFor("Powiadomienia na telefonie są wyłączone")
        click("Włącz powiadomienia")
        waitFor("Zezwól na powiadomienia")
    }

    @Test fun reminderIsShownAndItsTapOpensCentreAfterCompanyChoice() {
        // On a phone WorkManager hands the reminders to JobScheduler, which runs them only through this service.
        val jobs = ctx.packageManager.getServiceInfo(ComponentName(ctx, SystemJobService::class.java), 0)
        assertEquals(JobService.PERMISSION_BIND, jobs.permission)
        signedIn(MANAGER)
        // The row must be the signed-in manager's only unpushed notification, as single() below
        // expects exactly one posted.
        backend.rows("notifications") += mutableMapOf(
            "id" to JsonPrimitive("13000000-0000-4000-8000-000000000009"), "user_id" to JsonPrimitive("a1000000-0000-4000-8000-000000000003"),
            "company_id" to JsonPrimitive(ALFA), "kind" to JsonPrimitive("inspection_due"), "title" to JsonPrimitive("Badanie UDT za 10 dni"),
            "body" to JsonPrimitive("Suwnica pomostowa 5 t"), "related_table" to JsonPrimitive("devices"), "related_id" to JsonPrimitive(FORKLIFT),
            "created_at" to JsonPrimitive("2026-01-01T08:00:00Z"), "read_at" to JsonNull, "pushed_at" to JsonNull,
        )
        // doWork is called directly on a built worker, bypassing WorkManager's scheduling.
        val result = runBlocking { TestListenableWorkerBuilder<ReminderWorker>(ctx).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        val n = nm.allNotifications.single()
        assertEquals("Badanie UDT za 10 dni", n.extras.getString("android.title"))
        assertNotEquals(JsonNull, backend.rows("notifications").last()["pushed_at"])
        // The notification's content intent starts a fresh activity; the manager has two
        // companies, so the company choice comes before the centre.
        scenario = ActivityScenario.launch(shadowOf(n.contentIntent).savedIntent)
        click("Alfa Logistyka Sp. z o.o.")
        waitFor("nieprzeczytane: 1")
    }

    @Test fun secondCheckKeepsReminderClaimedByFirst() {
        signedIn(EMPLOYEE)
        val claimed = CountDownLatch(1)
        val release = CountDownLatch(1)
        // The claim reads the notifications: the first read waits here, after the request has reached the stand-in.
        backend.tables["notifications"] = object : ArrayList<Row>(backend.rows("notifications")) {
            override fun iterator(): MutableIterator<Row> {
                // Only the first iteration waits, up to 15 s, for release; later ones run at once.
                if (claimed.count > 0) { claimed.countDown(); release.await(15, TimeUnit.SECONDS) }
                return super.iterator()
            }
        }
        Reminders.checkNow(ctx)
        assertTrue(claimed.await(15, TimeUnit.SECONDS))
        // The backend serves one request at a time under its lock, so this second claim runs only
        // after the first has stamped pushed_at, and it gets nothing to post.
        Reminders.checkNow(ctx)
        release.countDown()
        until { nm.allNotifications.isNotEmpty() }
        assertEquals("Badanie UDT po terminie", nm.allNotifications.single().extras.getString("android.title"))
        assertNotEquals(JsonNull, backend.rows("notifications").first { it["id"] == JsonPrimitive("13000000-0000-4000-8000-000000000003") }["pushed_at"])
    }

    @Test fun helpScreenOpensSettingsAndSendsTest() {
        signedIn(TECH)
        launch()
        // start() and onResumed() report as well: only the help screen's own report may be left.
        until { synchronized(backend) { backend.requests.count { it.endsWith("report_app_status") } } >= 2 }
        // Clearing app_status now means any battery=false row below comes from the help screen.
        synchronized(backend) { backend.rows("app_status").clear() }
        click("Powiadomienia mogą nie docierać")
        waitFor("Ustawienia producenta – Twój telefon")
        click("Otwórz optymalizację baterii")
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(ctx as android.app.Application).nextStartedActivity.action)
        click("Wyślij powiadomienie testowe")
        assertTrue(nm.allNotifications.any { it.extras.getString("android.title") == "Powiadomienie testowe" })
        // report_app_status stores its parameters without the p_ prefix, so p_battery lands as
        // battery.
        until { backend.rows("app_status").any { it["battery"] == JsonPrimitive(false) } }
    }
}
