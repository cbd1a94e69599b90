package pl.dranetec.edziennik

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.dranetec.edziennik.data.Api
import pl.dranetec.edziennik.data.SessionStore
import pl.dranetec.edziennik.ui.AppViewModel
import stubs.StubBackend

/** The app as its user runs it: MainActivity over the stand-in backend (fresh seed per test class). */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    val ctx: Context get() = ApplicationProvider.getApplicationContext()
    lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun initWorkManager() {
        // Robolectric does not start manifest providers (androidx.startup): the host's part is done here.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    fun api(background: Boolean = false) = Api(BuildConfig.SUPABASE_URL, BuildConfig.SUPABASE_KEY, SessionStore(ctx), background)

    /** A stored session, as left by an earlier sign-in. */
    fun signedIn(email: String) = runBlocking { api().signIn(email, PASSWORDS.getValue(email)) }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    val vm: AppViewModel get() {
        lateinit var v: AppViewModel
        scenario.onActivity { v = ViewModelProvider(it)[AppViewModel::class.java] }
        return v
    }

    fun waitFor(text: String, timeout: Long = 15_000) = compose.waitUntil(timeout) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    companion object {
        const val TECH = "technik@alfa.example"
        const val EMPLOYEE = "pracownik@alfa.example"
        const val MANAGER = "kierownik@alfa.example"
        const val NOBODY = "nowy@alfa.example"
        val PASSWORDS = mapOf(TECH to "Technik123", EMPLOYEE to "Pracownik123", MANAGER to "Kierownik123", NOBODY to "Nowy123")
        lateinit var backend: StubBackend

        @BeforeClass @JvmStatic fun startBackend() { backend = StubBackend.fromProperties().start() }
        @AfterClass @JvmStatic fun stopBackend() { backend.stop() }
    }
}
