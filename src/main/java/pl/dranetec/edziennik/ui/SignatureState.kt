/*
 * Holds the strokes captured by SignaturePad and the size the pad last reported. toPng turns the
 * finished strokes into a PNG at that size. pendingItems writes that image and the defect photos
 * into an entry directory and builds one PendingItem for each checklist item.
 */
package pl.dranetec.edziennik.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import java.io.ByteArrayOutputStream
import java.io.File
import pl.dranetec.edziennik.data.ChecklistItem
import pl.dranetec.edziennik.data.PendingItem

class SignatureState {
    /**
     * Finished strokes, each a list of positions in canvas pixels; being snapshot state lists,
     * changes to them trigger a redraw.
     */
    val strokes = mutableStateListOf<List<Offset>>()
    val current = mutableStateListOf<Offset>()
    var size: IntSize = IntSize.Zero

    fun isEmpty() = strokes.isEmpty() && current.isEmpty()

    fun clear() {
        strokes.clear()
        current.clear()
    }

    /** Rasteruje podpis do PNG na białym tle. */
    fun toPng(): ByteArray {
        // A size of zero, before the pad is measured, is raised to 1 because a bitmap needs
        // positive dimensions.
        val w = size.width.coerceAtLeast(1)
        val h = size.height.coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(AndroidColor.WHITE)
        val paint = Paint().apply {
            color = AndroidColor.rgb(0x0D, 0x1A, 0x59)
            style = Paint.Style.STROKE
            // Width scales with the bitmap: 800 px wide gives 5, while 320 px gives 2, which is
            // raised to 3.
            strokeWidth = (w / 160f).coerceIn(3f, 9f)
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            isAntiAlias = true
        }
        // Only finished strokes are drawn, so a stroke still in progress is left out of the image.
        for (s in strokes) {
            if (s.isEmpty()) continue
            val p = Path().apply {
                moveTo(s[0].x, s[0].y)
                if (s.size == 1) lineTo(s[0].x + 0.5f, s[0].y + 0.5f)
                for (i in 1 until s.size) lineTo(s[i].x, s[i].y)
            }
            c.drawPath(p, paint)
        }
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        // The bitmap is recycled once its bytes are in the stream.
        bmp.recycle()
        return out.toByteArray()
    }

    /**
     * Zapisuje podpis (podpis.png) i zdjęcia usterek do katalogu wpisu w outboxie
     * i zwraca punkty wpisu. Opis i zdjęcie idą tylko przy punktach NOK.
     */
    fun pendingItems(dir: File, list: List<ChecklistItem>, answers: Map<String, Answer>): List<PendingItem> {
        File(dir, "podpis.png").writeBytes(toPng())
        // Items with no answer get the result "na". A photo is saved only for NOK answers that
        // have a preview, named by the 1-based index in the list, so the third item gives
        // usterka_3.jpg.
        return list.mapIndexed { i, item ->
            val a = answers[item.id]
            val nok = a?.result == "nok"
            val photo = a?.preview?.takeIf { nok }?.let { bmp ->
                val name = "usterka_${i + 1}.jpg"
                File(dir, name).outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 85, it) }
                name
            }
            PendingItem(
                checklistItemId = item.id,
                position = item.position,
                text = item.text,
                result = a?.result ?: "na",
                comment = a?.comment?.trim()?.takeIf { nok && it.isNotEmpty() },
                photoFile = photo,
            )
        }
    }
}
