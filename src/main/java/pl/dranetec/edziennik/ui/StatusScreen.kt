package pl.dranetec.edziennik.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import pl.dranetec.edziennik.data.DeviceStatus

// Banner DOPUSZCZONE / NIE UŻYWAĆ z ikoną, powodami i ostrzeżeniami.
@Composable
fun AllowanceBanner(st: DeviceStatus, modifier: Modifier = Modifier) {
    // This one flag picks the gradient, icon, title and subtitle together, so they cannot
    // disagree.
    val ok = st.allowed
    val shape = RoundedCornerShape(20.dp)
    val bg = if (ok)
        Brush.linearGradient(listOf(Color(0xFF1F9D63), Color(0xFF0F5E3B)))
    else
        Brush.linearGradient(listOf(Color(0xFFD64532), Color(0xFF7A1F16)))
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(bg, shape)
            .border(1.dp, Color(0x40FFFFFF), shape)
            .padding(20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(44.dp).background(Color(0x33FFFFFF), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(if (ok) "✓" else "✕", color = Color.White,
                    fontSize = 24.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(14.dp))
            Column {
                Text(if (ok) "DOPUSZCZONE DO UŻYTKOWANIA" else "NIE UŻYWAĆ",
                    color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(
                    if (ok) "Urządzenie ma ważne badanie i jest sprawne"
                    else "Urządzenie nie jest dopuszczone do użytkowania",
                    color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
            }
        }
        // The spacer sits inside the check so a banner with no reasons ends without an empty gap.
        if (st.reasons.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            st.reasons.forEach {
                Text("• $it", color = Color.White, fontSize = 14.sp,
                    fontWeight = FontWeight.Medium)
            }
        }
    }
    // Emitted after the Column, so the warnings box and its spacer go into the caller's layout,
    // not onto the coloured banner, and the modifier does not reach them; warnings show whether or
    // not the device is allowed.
    if (st.warnings.isNotEmpty()) {
        Spacer(Modifier.height(10.dp))
        // Each warning becomes its own bulleted line, followed by one fixed line asking to report
        // it.
        InfoBox(st.warnings.joinToString("\n") { "• $it" } +
            "\nZgłoś to przełożonemu lub konserwatorowi.", Tone.ATT)
    }
}
