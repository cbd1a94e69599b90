/*
 * Checks pure helpers and small classes without a backend or a screen: date-based labels with
 * their tones, statement and role texts, QR token extraction, phone brand detection and signature
 * rendering. Dates are built relative to today with day(), so each case sits at a fixed distance
 * from today. Robolectric supplies Build and the bitmap classes.
 */
package pl.dranetec.edziennik

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import pl.dranetec.edziennik.data.Api
import pl.dranetec.edziennik.data.Statement
import pl.dranetec.edziennik.ui.PhoneBrand
import pl.dranetec.edziennik.ui.SignatureState
import pl.dranetec.edziennik.ui.Tone
import pl.dranetec.edziennik.ui.brandSteps
import pl.dranetec.edziennik.ui.formatDay
import pl.dranetec.edziennik.ui.inspectionStatus
import pl.dranetec.edziennik.ui.maintenanceStatus
import pl.dranetec.edziennik.ui.qualificationStatus
import pl.dranetec.edziennik.ui.roleName

/** Rules without the backend: labels, statement, QR token, permanence of errors, brands, signature image. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private fun day(n: Long) = LocalDate.now().plusDays(n).toString()

    @Test fun inspectionAndMaintenanceLabels() {
        // out_of_service wins over a date 100 days ahead.
        assertEquals("Wyłączone z eksploatacji" to Tone.BAD, inspectionStatus("out_of_service", day(100)))
        assertEquals("Brak terminu badania" to Tone.NEUTRAL, inspectionStatus("active", null))
        assertEquals("Badanie po terminie 3 dni" to Tone.BAD, inspectionStatus("active", day(-3)))
        assertEquals("Badanie dziś" to Tone.ATT, inspectionStatus("active", day(0)))
        assertEquals("Badanie za 1 dzień" to Tone.ATT, inspectionStatus("active", day(1)))
        // At 0 and 1 days the label is ATT; at 31 days it turns to the formatted date with
        // Tone.OK.
        assertEquals("Badanie ${formatDay(day(31))}" to Tone.OK, inspectionStatus("active", day(31)))
        assertNull(maintenanceStatus("brak"))
        // 7 days is ATT and 8 is OK, so the maintenance warning ends at seven days.
        assertEquals("Konserwacja za 7 dni" to Tone.ATT, maintenanceStatus(day(7)))
        assertEquals("Konserwacja za 8 dni" to Tone.OK, maintenanceStatus(day(8)))
    }

    @Test fun qualificationLabelsAndDates() {
        assertEquals("Bezterminowe" to Tone.OK, qualificationStatus(null))
        assertEquals("Wygasło 1 dzień temu" to Tone.BAD, qualificationStatus(day(-1)))
        // 30 days ahead is still ATT, 90 is OK with a day count, and 91 switches to a date label.
        assertEquals("Wygasa za 30 dni" to Tone.ATT, qualificationStatus(day(30)))
        assertEquals("Ważne, zostało 90 dni" to Tone.OK, qualificationStatus(day(90)))
        assertTrue(qualificationStatus(day(91)).first.startsWith("Ważne do "))
        assertEquals("05.03.2026", formatDay("2026-03-05T10:00:00Z"))
        // Text that is not a date comes back unchanged, and null gives an em dash.
        assertEquals("wkrótce", formatDay("wkrótce"))
        assertEquals("—", formatDay(null))
    }

    @Test fun statementRolesAndQrToken() {
        assertTrue(Statement.of("ok_with_remarks").endsWith("Urządzenie sprawne – z uwagami."))
        assertTrue(Statement.of("").endsWith("wyłączone z eksploatacji."))
        assertEquals("konserwator", roleName("technician"))
        assertEquals("auditor", roleName("auditor"))
        // Of the two UUIDs in the text the second is returned, lowercased; a text with none gives
        // null.
        assertEquals("8e4d7b10-6a2f-4f3c-b5d1-2c9e0a7f3b02",
            Api.tokenFromQr("X 11111111-2222-3333-4444-555555555555 / 8E4D7B10-6A2F-4F3C-B5D1-2C9E0A7F3B02"))
        assertNull(Api.tokenFromQr("https://app.example/qr/123"))
    }

    @Test fun phoneBrandDetectionAndSteps() {
        // MANUFACTURER is static, so it is set by reflection; sub-brand names map to their parent
        // brand's constant.
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "HONOR")
        assertEquals(PhoneBrand.HUAWEI, PhoneBrand.detect())
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "Redmi")
        assertEquals(PhoneBrand.XIAOMI, PhoneBrand.detect())
        assertEquals(5, brandSteps(PhoneBrand.XIAOMI).size)
        assertEquals(2, brandSteps(PhoneBrand.OTHER).size)
    }

    /**
     * NATIVE mode makes Robolectric draw real pixels, which the pixel checks need.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun signatureIsDrawnOnWhite() {
        val s = SignatureState()
        // Before size is set, toPng still yields a decodable image one pixel wide.
        val empty = BitmapFactory.decodeByteArray(s.toPng(), 0, s.toPng().size)
        assertEquals(1, empty.width)
        s.size = IntSize(200, 100)
        s.strokes.add(listOf(Offset(20f, 50f), Offset(180f, 50f)))
        // current is the stroke in progress; its single point at (100, 90) must leave no mark,
        // while the finished stroke along y = 50 must.
        s.current.add(Offset(100f, 90f))
        assertFalse(s.isEmpty())
        val png = s.toPng()
        val bmp = BitmapFactory.decodeByteArray(png, 0, png.size)
        assertEquals(200, bmp.width)
        assertTrue(bmp.getPixel(100, 50) != Color.WHITE)
        assertEquals(Color.WHITE, bmp.getPixel(100, 90))
        // An untouched corner is opaque white, so the background is painted rather than left
        // transparent.
        assertEquals(Color.WHITE, bmp.getPixel(5, 5))
    }
}
