package pl.dranetec.edziennik.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Any result other than "ok" or "ok_with_remarks", including unrecognised values, gets the red
 * gradient and the "niesprawne" subtitle.
 */
@Composable
fun DtrBanner(result: String) {
    // Gradient start and end colours for the inspection result
    val (c1, c2) = when (result) {
        "ok" -> Color(0xFF1F9D63) to Color(0xFF0F5E3B)
        "ok_with_remarks" -> Color(0xFFC7840F) to Color(0xFF7E4F12)
        else -> Color(0xFFD64532) to Color(0xFF7A1F16)
    }
    // The same 14.dp corner shape is passed to background and border so the outline follows the
    // gradient's rounded edge. Colour 0x40FFFFFF is white at alpha 0x40/0xFF, about 25%.
    Row(
        Modifier.fillMaxWidth()
            .background(Brush.linearGradient(listOf(c1, c2)), RoundedCornerShape(14.dp))
            .border(1.dp, Color(0x40FFFFFF), RoundedCornerShape(14.dp))
            .padding(14.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(40.dp)
                .background(Color(0x33FFFFFF), CircleShape), contentAlignment = Alignment.Center
        ) {
            // Only "not_operational" shows "!". Every other value, even one that gets the red
            // styling, shows the check mark.
            Text(
                when (result) {
                    "not_operational" -> "!"; else -> "✓"
                }, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold
            )
        }
        Spacer(Modifier.width(12.dp))
        Column {
            // This heading is the same for every result.
            Text(
                "PRZEGLĄD WYKONANO ZGODNIE Z DTR", color = Color.White, fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                when (result) {
                    "ok" -> "Urządzenie sprawne"
                    "ok_with_remarks" -> "Urządzenie sprawne – z uwagami"; else -> "Urządzenie niesprawne – wyłączone z eksploatacji"
                }, color = Color.White.copy(alpha = 0.9f), fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
