/*
 * Provides the base for the Robolectric UI tests: each test launches MainActivity in a tall phone
 * configuration and talks to a backend started once per class. Before each test, setup fixes
 * WorkManager, the ViewModel factory and the FileProvider, which the app's camera flow needs.
 * Helpers find and act on Compose nodes by text, and every wait also drains the main looper,
 * because the app's coroutines resume there. `launch` must run before `vm` or `takePicture`, since
 * both use the stored scenario.
 */
package pl.dranetec.edziennik

import android.content.Context
import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo
import android.provider.MediaStore
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import pl.dranetec.edziennik.data.Api
import pl.dranetec.edziennik.data.SessionStore
import pl.dranetec.edziennik.ui.AppViewModel
import stubs.StubBackend

/** The app as its user runs it: MainActivity over the stand-in backend (fresh seed per test class). */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
abstract class AppTest {
    // Effects resume on the main thread, as on a device (the default test dispatcher would resume them on the caller's thread).
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    /**
     * The test application context, so SessionStore and Outbox built here see the same files as
     * the app.
     */
    val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Set only by `launch`.
     */
    lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun initWorkManager() {
        // Robolectric does not start manifest providers (androidx.startup): the host's part is done here.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // The lifecycle library keeps its factory, and with it the first test's Application, in a static.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        // Registers FileProvider under the authority that `newPhotoTarget` builds from the package
        // name plus ".fileprovider". FileProvider requires `grantUriPermissions`.
        Robolectric.buildContentProvider(FileProvider::class.java)
            .create(ProviderInfo().apply { authority = "pl.dranetec.edziennik.fileprovider"; grantUriPermissions = true })
    }

    /**
     * Waits for any clickable substring match. It then clicks the exact match if exactly one
     * exists, otherwise the substring match, which fails if several nodes match.
     */
    fun click(text: String) {
        until { compose.onAllNodes(hasText(text, substring = true) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        val exact = hasText(text) and hasClickAction()
        val one = compose.onAllNodes(exact).fetchSemanticsNodes().size == 1
        compose.onNode(if (one) exact else hasText(text, substring = true) and hasClickAction()).performClick()
    }
    /**
     * `type` appends text to the field, while `replace` overwrites it.
     */
    fun type(label: String, text: String) = compose.onNode(hasText(label, substring = true) and hasSetTextAction()).performTextInput(text)
    fun replace(label: String, text: String) = compose.onNode(hasText(label, substring = true) and hasSetTextAction()).performTextReplacement(text)
    fun toast(): String? = ShadowToast.getTextOfLatestToast()
    /** Waits while the main looper runs what the app's coroutines post back to it. */
    fun until(timeout: Long = 15_000, check: () -> Boolean) = compose.waitUntil(timeout) {
        // Each poll first runs the posted tasks, so the check sees their results.
        shadowOf(Looper.getMainLooper()).idle()
        check()
    }

    /** The camera's part: writes a JPEG to the file the app asked for and returns RESULT_OK. */
    fun takePicture() {
        // Lets the app's click finish launching the camera intent before it is inspected.
        compose.waitForIdle()
        scenario.onActivity { a ->
            val started = shadowOf(a).nextStartedActivityForResult
            // The app passes its FileProvider URI as the output, so the bytes are written through
            // the content resolver.
            val uri = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            ctx.contentResolver.openOutputStream(uri)!!.use { it.write(jpeg()) }
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent())
        }
    }

    /**
     * A blank 64×48 RGB image encoded as a real JPEG.
     */
    fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it)
    }.toByteArray()

    fun outboxDir() = File(ctx.filesDir, "outbox")

    /**
     * Each call makes a new Api over a new SessionStore, so it starts from whatever session is
     * stored at that moment.
     */
    fun api(background: Boolean = false) = Api(BuildConfig.SUPABASE_URL, BuildConfig.SUPABASE_KEY, SessionStore(ctx), background)

    /** A stored session, as left by an earlier sign-in. */
    fun signedIn(email: String) = runBlocking { api().signIn(email, PASSWORDS.getValue(email)) }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /**
     * Asking the activity's ViewModelProvider returns the same instance the activity uses.
     */
    val vm: AppViewModel get() {
        lateinit var v: AppViewModel
        scenario.onActivity { v = ViewModelProvider(it)[AppViewModel::class.java] }
        return v
    }

    /**
     * Matches on substring, so partial Polish phrases are enough.
     */
    fun waitFor(text: String, timeout: Long = 15_000) = until(timeout) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The IDs, QR payloads, emails and passwords match the seed data the backend starts with.
     */
    companion object {
        const val TECH = "technik@alfa.example"
        const val EMPLOYEE = "pracownik@alfa.example"
        const val MANAGER = "kierownik@alfa.example"
        const val NOBODY = "nowy@alfa.example"
        const val ALFA = "c1000000-0000-4000-8000-000000000001"
        const val BETA = "c1000000-0000-4000-8000-000000000002"
        const val FORKLIFT = "d1000000-0000-4000-8000-000000000001"
        const val PLATFORM = "d1000000-0000-4000-8000-000000000002"
        const val PALLET_TRUCK = "d1000000-0000-4000-8000-000000000004"
        const val FORKLIFT_QR = "https://app.example/qr/5F1C2A9E-3B7D-4C21-9A0E-7D2B61C4E801"
        const val PLATFORM_QR = "8e4d7b10-6a2f-4f3c-b5d1-2c9e0a7f3b02"
        const val PALLET_TRUCK_QR = "c4d5e6f7-0a1b-4c2d-9e3f-4a5b6c7d8e04"
        val PASSWORDS = mapOf(TECH to "Technik123", EMPLOYEE to "Pracownik123", MANAGER to "Kierownik123", NOBODY to "Nowy123")
        lateinit var backend: StubBackend

        @BeforeClass @JvmStatic fun startBackend() { backend = StubBackend.fromProperties().start() }
        @AfterClass @JvmStatic fun stopBackend() { backend.stop() }
    }
}
