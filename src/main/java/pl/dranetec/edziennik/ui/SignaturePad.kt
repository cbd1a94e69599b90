/*
 * Draws a white signature box of fixed height and records finger strokes into a SignatureState.
 * The pointer handler adds positions to current while a finger is down and then moves the finished
 * stroke into strokes. The Canvas redraws from both lists, and the measured size is stored on the
 * state so later rasterising uses the same pixel space as the recorded positions.
 */
package pl.dranetec.edziennik.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp

@Composable
fun SignaturePad(state: SignatureState, modifier: Modifier = Modifier) {
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(170.dp)
            .background(Color.White, RoundedCornerShape(12.dp))
            .border(1.5.dp, Brand.line, RoundedCornerShape(12.dp))
            .onSizeChanged { state.size = it }
            .pointerInput(Unit) {
                // Each gesture follows only the first pointer that touches down, and consuming its
                // changes keeps them from reaching other handlers.
                awaitEachGesture {
                    val first = awaitFirstDown()
                    first.consume()
                    state.current.clear()
                    state.current.add(first.position)
                    while (true) {
                        val event = awaitPointerEvent()
                        // The stroke ends when that pointer is missing from an event or is no
                        // longer pressed.
                        val ch = event.changes.firstOrNull { it.id == first.id } ?: break
                        if (!ch.pressed) break
                        state.current.add(ch.position)
                        ch.consume()
                    }
                    // A copy is stored because current is cleared and reused for the next stroke.
                    state.strokes.add(state.current.toList())
                    state.current.clear()
                }
            },
    ) {
        // The guide line sits 34 dp above the bottom edge and is inset 24 dp on each side.
        drawLine(
            Brand.line,
            Offset(24.dp.toPx(), size.height - 34.dp.toPx()),
            Offset(size.width - 24.dp.toPx(), size.height - 34.dp.toPx()),
            strokeWidth = 1.dp.toPx(),
        )
        val style = Stroke(width = 2.6.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
        // The stroke still in progress is drawn with the finished ones, so the line follows the
        // finger live.
        for (s in state.strokes + listOf(state.current.toList())) {
            if (s.isEmpty()) continue
            val p = Path().apply {
                moveTo(s[0].x, s[0].y)
                // A stroke with a single point gets a half-pixel segment so the round cap draws a
                // visible dot.
                if (s.size == 1) lineTo(s[0].x + 0.5f, s[0].y + 0.5f)
                for (i in 1 until s.size) lineTo(s[i].x, s[i].y)
            }
            // This ink colour has the same components as the paint in toPng, so the two should be
            // changed together.
            drawPath(p, Color(0xFF0D1A59), style = style)
        }
    }
}
