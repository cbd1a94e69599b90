/*
 * Drives the device screens as a technician and as an employee, then checks the texts shown and
 * the rows and stored files the backend ends up with. Writes started by a click are awaited by
 * polling the backend's in-memory tables inside until{}.
 */
package pl.dranetec.edziennik

import androidx.compose.ui.test.onAllNodesWithContentDescription
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.dranetec.edziennik.ui.Screen

/** QR scan, devices list, device card, device status, defect report. */
class DeviceTest : AppTest() {
    /** The scanner's decoded text, handed to the code HomeScreen runs with it. */
    private fun scan(raw: String) = runBlocking { vm.screenFromQr(raw) }.also { vm.go(it) }

    @Test fun technicianScanOpensDeviceCard() {
        signedIn(TECH)
        launch()
        waitFor("Skanuj kod QR")
        assertEquals(Screen.DeviceView(FORKLIFT), scan(FORKLIFT_QR))
        waitFor("H2X393S04512")
        waitFor("Wózek jezdniowy – konserwacja miesięczna")
    }

    @Test fun devicesListWithSearch() {
        signedIn(TECH)
        launch()
        click("Moje urządzenia")
        waitFor("Suwnica pomostowa 5 t")
        // The list is filtered by the typed text: the platform must stay listed and the forklift
        // must disappear.
        type("Szukaj", "hala b")
        waitFor("Podest ruchomy JLG 450AJ")
        assertTrue(compose.onAllNodes(androidx.compose.ui.test.hasText("Wózek widłowy Linde H25")).fetchSemanticsNodes().isEmpty())
        click("Podest ruchomy JLG 450AJ")
        waitFor("N3412005678")
    }

    @Test fun deviceCardClosesDefectAddsPhotoAndOpensEntry() {
        signedIn(TECH)
        launch()
        waitFor("Skanuj kod QR")
        vm.go(Screen.DeviceView(PLATFORM))
        waitFor("Zacina się zawór zejścia awaryjnego")
        click("Usterka usunięta")
        type("Co zrobiono", "Wymieniono zawór")
        click("Zamknij usterkę")
        // The row map is taken once and re-read in until{}: the backend's PATCH puts the new
        // values into the stored map itself, so this same reference shows the change.
        val defect = backend.rows("log_defects").first { it["id"] == JsonPrimitive("12000000-0000-4000-8000-000000000001") }
        until { defect["status"] == JsonPrimitive("resolved") }
        assertEquals(JsonPrimitive("Wymieniono zawór"), defect["resolution_note"])

        click("Dodaj zdjęcie")
        takePicture()
        until { backend.rows("device_photos").isNotEmpty() }
        // A JSON string prints with its quotes, hence trim('"') to get the bare storage path.
        val path = backend.rows("device_photos").single()["path"]!!.toString().trim('"')
        // The path starts with company, device and a zdjecia folder, and the bytes must be in the
        // stored objects, which the backend's insert into device_photos demands as well.
        assertTrue(path.startsWith("$ALFA/devices/$PLATFORM/zdjecia/") && path in backend.objects)
        until { toast() != null }
        assertEquals("Dodano zdjęcie urządzenia", toast())
        until { compose.onAllNodesWithContentDescription("Zdjęcie urządzenia").fetchSemanticsNodes().isNotEmpty() }

        click("Konserwator: Jan Kowalski")
        waitFor("Zacina się zawór zejścia awaryjnego")
        waitFor("SPRAWDZONE PUNKTY (2)")
    }

    @Test fun employeeScanShowsStatusAndReportsDefect() {
        signedIn(EMPLOYEE)
        launch()
        waitFor("Sprawdź, czy urządzenie jest dopuszczone")
        scan(PLATFORM_QR)
        waitFor("NIE UŻYWAĆ")
        waitFor("Badanie UDT po terminie")
        waitFor("Konserwator: Jan Kowalski")
        click("Zgłoś usterkę")
        waitFor("CO SIĘ DZIEJE?")
        // Two letters are refused in the app before sending; the backend's report_defect would
        // also reject text under three characters.
        type("Opisz usterkę", "ab")
        click("Wyślij zgłoszenie")
        waitFor("Opisz krótko, co jest nie tak.")
        // The chosen chip is appended to the typed text, giving "ab, wyciek oleju", which the poll
        // below looks for.
        click("Wyciek oleju")
        click("Zrób zdjęcie")
        takePicture()
        waitFor("Zrób inne zdjęcie")
        click("Wyślij zgłoszenie")
        until { backend.rows("log_defects").any { it["item_text"] == JsonPrimitive("ab, wyciek oleju") } }
        val row = backend.rows("log_defects").last()
        val photo = row["photo_path"]!!.toString().trim('"')
        assertTrue(photo.startsWith("$ALFA/reports/$PLATFORM/") && photo in backend.objects)
        waitFor("NIE UŻYWAĆ")
    }
}
