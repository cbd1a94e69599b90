/*
 * Holds the app's dark palette and the theme wrapper that installs it. `Brand` holds raw colours
 * and three gradients built from them, and screens use these directly. `AppTheme` maps part of the
 * same palette onto a Material dark colour scheme, so stock Material components match the custom
 * screens.
 */
package pl.dranetec.edziennik.ui

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Ton statusu: w porządku, uwaga, źle, neutralny. */
enum class Tone { OK, ATT, BAD, NEUTRAL }

/** Kolory i gradienty aplikacji (ciemny motyw). */
object Brand {
    /**
     * Background and the three surface levels below get progressively lighter for layered cards.
     */
    val bg = Color(0xFF0B1220)
    val surface = Color(0xFF111A2E)
    val surface2 = Color(0xFF18233B)
    val surface3 = Color(0xFF26324D)
    val ink = Color(0xFFF2F5FB)
    val ink2 = Color(0xFFC9D1E3)
    val muted = Color(0xFF97A3BC)
    val faint = Color(0xFF74819E)
    val line = Color(0xFF2A3652)
    val primary = Color(0xFF5B93FF)
    val primaryDark = Color(0xFF2D5BD0)
    val primarySoft = Color(0x265B93FF)
    val ok = Color(0xFF3CCB83)
    val okSoft = Color(0x223CCB83)
    val att = Color(0xFFF2B134)
    val attSoft = Color(0x22F2B134)
    val bad = Color(0xFFFF6B5B)
    val badSoft = Color(0x22FF6B5B)
    /**
     * Derived from `primary` with alpha 0.6, so it follows any change to `primary`.
     */
    val glowBorder = primary.copy(alpha = 0.6f)

    /**
     * The brushes are built from the colours above, so they must stay after them in this object.
     */
    val screenGradient = Brush.verticalGradient(listOf(bg, Color(0xFF101A31)))
    val primaryGradient = Brush.linearGradient(listOf(primary, primaryDark))
    val cardGradient = Brush.verticalGradient(listOf(surface2, surface))
}

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // Only the listed roles are overridden. Every other role keeps the `darkColorScheme` default.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Brand.primary,
            onPrimary = Color.White,
            background = Brand.bg,
            onBackground = Brand.ink,
            surface = Brand.surface,
            onSurface = Brand.ink,
            onSurfaceVariant = Brand.muted,
            outline = Brand.line,
            error = Brand.bad,
        ),
    ) {
        // Text and icons without an explicit colour default to `Brand.ink` instead of the scheme's
        // content colour.
        CompositionLocalProvider(LocalContentColor provides Brand.ink, content = content)
    }
}
