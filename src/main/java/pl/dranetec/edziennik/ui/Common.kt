/*
 * Shared building blocks for the app's Compose screens, plus the date and status-label helpers
 * whose text they show. Every colored element takes its colors from Brand. toneColors maps each
 * Tone to a foreground and a soft background, so StatusPill, InfoBox and the status functions
 * agree on color. Dates arrive as ISO strings: formatDay, formatDayTime and daysUntil parse them,
 * and the three status functions turn the day count into a Polish label paired with a Tone. The
 * parsing helpers fall back to the raw text, a dash or null instead of throwing.
 */
package pl.dranetec.edziennik.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import pl.dranetec.edziennik.R

const val PRIVACY_URL = "https://app.example/polityka-prywatnosci/"

/**
 * Shared 12 dp spacing between children. spacedBy fits both Row and Column arrangements.
 */
val Gap = Arrangement.spacedBy(12.dp)

/** Kolory (pierwszy plan, tło) dla danego tonu. */
fun toneColors(t: Tone): Pair<Color, Color> = when (t) {
    Tone.OK -> Brand.ok to Brand.okSoft
    Tone.ATT -> Brand.att to Brand.attSoft
    Tone.BAD -> Brand.bad to Brand.badSoft
    // NEUTRAL pairs muted text with a plain surface color instead of a soft tint.
    Tone.NEUTRAL -> Brand.muted to Brand.surface2
}

/**
 * Full-width 54 dp button. When disabled it draws a flat surface3 brush with faint text. When busy
 * it keeps the enabled colors but shows a spinner in place of the label.
 */
@Composable
fun GradientButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    busy: Boolean = false,
) {
    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(54.dp)
            .background(
                if (enabled) Brand.primaryGradient
                else Brush.linearGradient(listOf(Brand.surface3, Brand.surface3)), shape
            )
            .border(1.dp, Color(0x33FFFFFF), shape)
            .clickable(enabled = enabled && !busy, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // busy blocks clicks only through the clickable above, so a busy, enabled button still
        // shows the gradient.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp
            )
        } else {
            Text(
                text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                color = if (enabled) Color.White else Brand.faint
            )
        }
    }
}

/**
 * RoundedCornerShape(50) means 50 percent corners, which gives fully round ends at any width. The
 * dot and the text both use the tone's foreground color.
 */
@Composable
fun StatusPill(text: String, tone: Tone, modifier: Modifier = Modifier) {
    val (fg, bg) = toneColors(tone)
    Row(
        modifier = modifier
            .background(bg, RoundedCornerShape(50))
            .border(1.dp, fg.copy(alpha = 0.25f), RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(6.dp).background(fg, CircleShape))
        Spacer(Modifier.width(6.dp))
        Text(text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = fg)
    }
}

/**
 * Nagłówek ekranu: logo, tytuł/podtytuł,
 * opcjonalna ikona wstecz i akcje, oraz cienka gradientowa linia na spodzie.
 */
@Composable
fun TopBar(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    logo: Boolean = false,
    actions: @Composable RowScope.() -> Unit = {},
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brand.surface)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only one leading element is drawn, and the back arrow wins over the logo when both are
        // given. With neither, an 8 dp spacer keeps the title off the edge.
        if (onBack != null) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Brand.ink)
            }
        } else if (logo) {
            Spacer(Modifier.width(8.dp))
            Image(
                painter = painterResource(R.drawable.logo_mark),
                contentDescription = "Acme.example",
                modifier = Modifier.size(34.dp),
            )
            Spacer(Modifier.width(4.dp))
        } else {
            Spacer(Modifier.width(8.dp))
        }
        // weight(1f) gives the title column the leftover width. Long titles then ellipsize instead
        // of pushing the actions off the right end.
        Column(
            modifier = Modifier.weight(1f).padding(horizontal = 4.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                color = Brand.ink, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (subtitle != null) {
                Text(
                    subtitle, fontSize = 13.sp, color = Brand.muted,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // actions run in the Row's scope, so they can use RowScope modifiers such as weight or
        // align.
        actions()
    }
    // TopBar emits two siblings, the Row and this 1 dp line. Inside a Column the line stacks
    // beneath the bar; inside a Box they would overlap. The line fades from a tinted primary color
    // into the line color.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(
                Brush.horizontalGradient(
                    listOf(
                        Brand.primary.copy(alpha = 0.55f), Brand.line, Brand.line,
                    )
                )
            )
    )
}

/**
 * Style flags are checked in a fixed order: danger, alert, tinted, highlight or primary, hairline,
 * then the default border. Only the first true flag applies, so danger = true with alert = true
 * gives the danger look.
 */
@Composable
fun Card(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    highlight: Boolean = false,
    tinted: Boolean = false,
    alert: Boolean = false,
    danger: Boolean = false,
    primary: Boolean = false,
    hairline: Boolean = false,
    large: Boolean = false,
    content: @Composable () -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    // Order matters here. The base gradient is drawn first and the chosen style paints over it.
    // clickable comes before padding, so the whole card, padding included, takes the click, and
    // the padding sits inside the border.
    val base = modifier
        .fillMaxWidth()
        .background(Brand.cardGradient, shape)
        .then(
            when {
                // danger and tinted add a soft fill on top of the card gradient; the other styles
                // only change the border.
                danger -> Modifier.background(Brand.badSoft, shape).border(1.dp, Brand.bad.copy(alpha = 0.5f), shape)
                alert -> Modifier.border(1.dp, Brand.att.copy(alpha = 0.6f), shape)
                tinted -> Modifier.background(Brand.attSoft, shape).border(1.dp, Brand.att.copy(alpha = 0.35f), shape)
                highlight || primary -> Modifier.border(1.dp, Brand.glowBorder, shape)
                hairline -> Modifier.border(0.5.dp, Brand.line, shape)
                else -> Modifier.border(1.dp, Brand.line, shape)
            }
        )
        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
        .padding(if (large) 24.dp else 16.dp)
    Column(base) { content() }
}

/**
 * Kotlin's uppercase() uses the invariant locale, so the result does not depend on the device
 * language.
 */
@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text.uppercase(), modifier = modifier.padding(top = 10.dp, bottom = 4.dp),
        fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = Brand.faint
    )
}

@Composable
fun Loading() {
    Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = Brand.primary)
    }
}

@Composable
fun ErrorBox(text: String, modifier: Modifier = Modifier) {
    Text(
        text, modifier = modifier.fillMaxWidth()
            .background(Brand.badSoft, RoundedCornerShape(12.dp))
            .border(1.dp, Brand.bad.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
            .padding(12.dp), color = Brand.bad, fontSize = 14.sp
    )
}

/**
 * Same layout as ErrorBox, but colored by tone with ATT as the default. tone comes before
 * modifier, so a positional second argument is a Tone.
 */
@Composable
fun InfoBox(text: String, tone: Tone = Tone.ATT, modifier: Modifier = Modifier) {
    val (fg, bg) = toneColors(tone)
    Text(
        text, modifier = modifier.fillMaxWidth()
            .background(bg, RoundedCornerShape(12.dp))
            .border(1.dp, fg.copy(alpha = 0.25f), RoundedCornerShape(12.dp))
            .padding(12.dp), color = fg, fontSize = 14.sp
    )
}

@Composable
fun Fact(label: String, value: String?) {
    Column(Modifier.padding(vertical = 4.dp)) {
        Text(
            label.uppercase(), fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold, color = Brand.faint
        )
        // A null value shows an em dash, the same placeholder formatDay uses for null.
        Text(value ?: "—", fontSize = 15.sp, fontWeight = FontWeight.Medium, color = Brand.ink)
    }
}

@Composable
fun Muted(text: String, modifier: Modifier = Modifier) {
    Text(
        text, color = Brand.muted, fontSize = 14.sp, modifier = modifier,
        style = MaterialTheme.typography.bodyMedium
    )
}

/**
 * FLAG_ACTIVITY_NEW_TASK lets this start an activity from a non-Activity Context. If no app can
 * open the link, nothing happens and nothing is reported.
 */
fun openUrl(ctx: Context, url: String) {
    try {
        ctx.startActivity(
            Intent(
                Intent.ACTION_VIEW, Uri.parse(url)
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (_: ActivityNotFoundException) {
        // brak aplikacji do linków — pomijamy
    }
}

// ---------- Pomocnicze etykiety i daty ----------

private val dayFmt = DateTimeFormatter.ofPattern("dd.MM.yyyy")
/**
 * Neither formatter carries a zone, so formatDayTime first converts the instant to the device zone
 * and then applies this pattern.
 */
private val dayTimeFmt = DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm")

/** Data sformatowana po polsku; nierozpoznana zwracana "jak jest", brak – myślnik. */
fun formatDay(iso: String?): String =
    iso?.let { runCatching { LocalDate.parse(it.take(10)).format(dayFmt) }.getOrDefault(it) } ?: "—"

/**
 * A null input yields the dash inside runCatching. A string without an offset makes
 * OffsetDateTime.parse throw, and the fallback formatDay then shows only the date part, or the raw
 * string if that fails too.
 */
fun formatDayTime(iso: String?): String {
    return runCatching {
        if (iso == null) "—"
        else OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()).format(
            dayTimeFmt
        )
    }
        .getOrElse { formatDay(iso) }
}

/** Liczba dni do daty (ujemna = po terminie); null gdy brak lub niepoprawna. */
fun daysUntil(iso: String?): Long? = runCatching {
    // take(10) keeps the yyyy-MM-dd prefix, so full timestamps also parse, with their time and
    // offset ignored. LocalDate.now() uses the device zone. A date three days ahead gives 3, and
    // yesterday gives -1.
    iso?.let { ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(it.take(10))) }
}.getOrNull()

/**
 * The singular is used only for exactly 1; every other count, including 0 and 2, uses the plural
 * form.
 */
private fun plDays(n: Long): String = if (n == 1L) "1 dzień" else "$n dni"

/** Status podzespołu jako (etykieta, ton). */
fun inspectionStatus(status: String, next: String?): Pair<String, Tone> {
    // The two fixed statuses are checked before any date, so they win even when a next date
    // exists. Any other status string goes on to the date check.
    if (status == "out_of_service") return "Wyłączone z eksploatacji" to Tone.BAD
    if (status == "decommissioned") return "Wycofane" to Tone.NEUTRAL
    // A missing or unparsable next date both end here with a neutral label.
    val d = daysUntil(next) ?: return "Brak terminu badania" to Tone.NEUTRAL
    return when {
        // The overdue count is negated for the label: d = -5 gives "Badanie po terminie 5 dni"
        // with BAD.
        d < 0 -> "Badanie po terminie ${plDays(-d)}" to Tone.BAD
        d == 0L -> "Badanie dziś" to Tone.ATT
        // 1 to 30 days ahead is ATT with a count. From 31 days on, the label shows the formatted
        // date instead and turns OK.
        d <= 30 -> "Badanie za ${plDays(d)}" to Tone.ATT
        else -> "Badanie ${formatDay(next)}" to Tone.OK
    }
}

/**
 * Returns null instead of a label when due is missing or unparsable, so there is nothing to show
 * for such a due date.
 */
fun maintenanceStatus(due: String?): Pair<String, Tone>? {
    val d = daysUntil(due) ?: return null
    return when {
        d < 0 -> "Konserwacja po terminie ${plDays(-d)}" to Tone.BAD
        d == 0L -> "Konserwacja dziś" to Tone.ATT
        // The warning window is 7 days, shorter than the 30 used for inspections. Past it the
        // wording still gives a count but the tone becomes OK, so d = 8 gives "Konserwacja za 8
        // dni" with OK.
        d <= 7 -> "Konserwacja za ${plDays(d)}" to Tone.ATT
        else -> "Konserwacja za ${plDays(d)}" to Tone.OK
    }
}

/** Status uprawnienia (etykieta, ton). Uprawnienie bez terminu = ważne bezterminowo. */
fun qualificationStatus(validUntil: String?): Pair<String, Tone> {
    // Unlike the other status functions, an unparsable date is treated here the same as a missing
    // one, so it also counts as valid.
    val d = daysUntil(validUntil) ?: return "Bezterminowe" to Tone.OK
    return when {
        d < 0 -> "Wygasło ${plDays(-d)} temu" to Tone.BAD
        d == 0L -> "Wygasa dziś" to Tone.ATT
        d <= 30 -> "Wygasa za ${plDays(d)}" to Tone.ATT
        // Bands run 1–30 days ATT, 31–90 OK with a remaining count, and above 90 OK with the
        // formatted date.
        d <= 90 -> "Ważne, zostało ${plDays(d)}" to Tone.OK
        else -> "Ważne do ${formatDay(validUntil)}" to Tone.OK
    }
}

/** Ton wpisu dziennika wg wyniku. */
fun entryTone(result: String): Tone = when (result) {
    "ok" -> Tone.OK
    "ok_with_remarks" -> Tone.ATT
    else -> Tone.BAD
}
