/*
 * Fills in maintenance log entries as a technician and checks what the backend stores: the entry,
 * its item rows, defects opened from NOK points and the signature and photo files. openEntry opens
 * a device's new-entry form and sign() draws on the signature pad by touch. One test cuts the
 * network to exercise the Outbox and a server refusal; another seeds a signature image and opens
 * an entry's preview.
 */
package pl.dranetec.edziennik

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.dranetec.edziennik.data.Outbox
import pl.dranetec.edziennik.ui.Screen

/** Maintenance log entry, outbox, entry preview. */
class EntryTest : AppTest() {
    /**
     * Counts include seeded rows: the forklift already has two entries and the platform one, hence
     * the expected 3 and 2 below.
     */
    private fun entries(device: String) = backend.rows("log_entries").filter { it["device_id"] == JsonPrimitive(device) }

    private fun openEntry(device: String) {
        signedIn(TECH)
        launch()
        waitFor("Skanuj kod QR")
        vm.go(Screen.DeviceView(device))
        click("Nowy wpis")
        waitFor("Zaznacz wszystkie")
    }

    /** The technician's finger on the signature pad, below its "Wyczyść" button. */
    private fun sign() {
        // The stroke starts 150 px left of and 60 px below the button's corner, then moves by (80,
        // 30) and (60, -20), ending 10 px left and 70 px below; if the layout moves the pad away
        // from there, the signature stays empty.
        val b = compose.onNode(hasText("Wyczyść") and hasClickAction()).fetchSemanticsNode().boundsInRoot
        compose.onRoot().performTouchInput {
            down(Offset(b.left - 150f, b.bottom + 60f)); moveBy(Offset(80f, 30f)); moveBy(Offset(60f, -20f)); up()
        }
    }

    @Test fun entryWithNokItemIsSignedSavedAndSent() {
        openEntry(FORKLIFT)
        waitFor("UDT/KWJ/2024/0153")
        click("Zapisz wpis")
        // Each refusal is checked right after its click, in the order the form checks them: unset
        // results (four points), NOK points without a description, then the missing signature.
        assertEquals("Zaznacz wynik we wszystkich punktach (4 brak)", toast())
        click("Zaznacz wszystkie")
        compose.onAllNodes(hasText("NOK") and hasClickAction())[3].performClick()
        click("Zapisz wpis")
        assertEquals("Opisz usterki przy punktach NOK", toast())
        type("Opis usterki", "Nie działa klakson")
        click("Dodaj zdjęcie")
        takePicture()
        until { compose.onAllNodes(hasContentDescription("Zdjęcie usterki")).fetchSemanticsNodes().isNotEmpty() }
        click("Zapisz wpis")
        assertEquals("Złóż podpis na dole ekranu", toast())
        sign()
        click("Zapisz wpis")
        until { entries(FORKLIFT).size == 3 }
        val e = entries(FORKLIFT).last()
        // One NOK point gives ok_with_remarks; the backend rejects the result ok whenever any item
        // is NOK.
        assertEquals(JsonPrimitive("ok_with_remarks"), e["result"])
        assertEquals(JsonPrimitive(1), e["count_nok"])
        assertTrue(e["signature_path"]!!.toString().trim('"') in backend.objects)
        val photo = backend.rows("log_entry_items").single { it["entry_id"] == e["id"] && it["result"] == JsonPrimitive("nok") }["photo_path"]
        assertTrue(photo.toString().trim('"') in backend.objects)
        assertTrue(backend.rows("log_defects").any { it["comment"] == JsonPrimitive("Nie działa klakson") && it["status"] == JsonPrimitive("open") })
        until { toast() == "Zapisano wpis. Usterki (1) trafiły do kadry." }
    }

    @Test fun outboxKeepsOfflineEntryAndRetriesRefusedOne() {
        openEntry(PLATFORM)
        click("Zaznacz wszystkie")
        sign()
        // The finally block switches the network back even if the wait fails, so later steps are
        // not left offline.
        backend.offline = true
        try {
            click("Zapisz wpis")
            until { toast() == "Brak zasięgu – wpis zapisany w telefonie, wyślę go później" }
        } finally { backend.offline = false }
        assertEquals(1, Outbox(ctx, api()).list().size)
        val device = backend.rows("devices").first { it["id"] == JsonPrimitive(PLATFORM) }
        // The device row is changed in place, so submit_log_entry refuses the resent entry as
        // decommissioned; setting it active again lets the retry go through.
        device["status"] = JsonPrimitive("decommissioned")
        vm.back(); vm.back()
        click("Wyślij teraz")
        waitFor("1 odrzucone przez serwer")
        click("Wpisy w telefonie do wysłania")
        waitFor("Serwer odrzucił wpis: Urządzenie wycofane – wpis niemożliwy.")
        device["status"] = JsonPrimitive("active")
        click("Spróbuj znów")
        waitFor("Wszystkie wpisy są wysłane.")
        assertEquals(2, entries(PLATFORM).size)
    }

    @Test fun previewShowsItemsQualificationAndSignature() {
        // A blank 40x20 PNG is stored under the seeded entry's folder and the entry is pointed at
        // it, so the preview has a signature file to fetch.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val entry = backend.rows("log_entries").first { it["id"] == JsonPrimitive(SEED_ENTRY) }
        backend.objects["$ALFA/log/$SEED_ENTRY/podpis.png"] = png
        entry["signature_path"] = JsonPrimitive("$ALFA/log/$SEED_ENTRY/podpis.png")
        signedIn(TECH)
        launch()
        waitFor("Skanuj kod QR")
        vm.go(Screen.EntryView(SEED_ENTRY))
        waitFor("SPRAWDZONE PUNKTY (4) · OK 3 · NOK 1")
        waitFor("Nie świeci światło cofania")
        waitFor("UDT/KWJ/2024/0153")
        waitFor("PODPIS KONSERWATORA")
    }

    companion object {
        const val SEED_ENTRY = "11000000-0000-4000-8000-000000000002"
    }
}
