/*
 * Renders an inspected device's state on Compose screens: a status banner built from a
 * DeviceStatus, a read-only preview of one log entry, and a banner for an inspection result code.
 * EntryPreviewScreen keeps three pieces of remembered state (entry, errorText, signature). A
 * LaunchedEffect fills them: it calls the "log_entry_detail" RPC, decodes the row into
 * EntryDetail, then tries to load the signature bitmap through a signed URL. The layout then shows
 * an error, a loading state or the entry content, depending on that state. DtrBanner is used
 * inside the entry header and maps the entry's result code to colours, an icon and a subtitle.
 */
package pl.dranetec.edziennik.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import pl.dranetec.edziennik.data.DeviceStatus
import pl.dranetec.edziennik.data.EntryDetail
import pl.dranetec.edziennik.data.Labels

// Banner DOPUSZCZONE / NIE UŻYWAĆ z ikoną, powodami i ostrzeżeniami.
@Composable
fun AllowanceBanner(st: DeviceStatus, modifier: Modifier = Modifier) {
    // The single allowed flag picks the gradient, the icon glyph, the headline and the subtitle
    // together; reasons and warnings are rendered whatever its value.
    val ok = st.allowed
    val shape = RoundedCornerShape(20.dp)
    // The gradient pair for the allowed case is the same as the one DtrBanner uses for the "ok"
    // result.
    val bg = if (ok)
        Brush.linearGradient(listOf(Color(0xFF1F9D63), Color(0xFF0F5E3B)))
    else
        Brush.linearGradient(listOf(Color(0xFFD64532), Color(0xFF7A1F16)))
    // The padding comes after background and border in the modifier chain, so the content sits
    // inside the drawn shape rather than outside it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(bg, shape)
            .border(1.dp, Color(0x40FFFFFF), shape)
            .padding(20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The fixed 44dp circle keeps the glyph centred whichever of the two symbols is shown.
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
        // The spacer and bullet list are added only when there are reasons, so an empty list
        // leaves no gap under the headline.
        if (st.reasons.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            st.reasons.forEach {
                Text("• $it", color = Color.White, fontSize = 14.sp,
                    fontWeight = FontWeight.Medium)
            }
        }
    }
    // The warnings are emitted after the Column, in the caller's layout scope, so they fall
    // outside the gradient and the modifier passed in does not apply to them.
    if (st.warnings.isNotEmpty()) {
        Spacer(Modifier.height(10.dp))
        // All warnings are joined into one text; for example, ["A", "B"] becomes "• A\n• B\n"
        // followed by the fixed closing line.
        InfoBox(st.warnings.joinToString("\n") { "• $it" } +
            "\nZgłoś to przełożonemu lub konserwatorowi.", Tone.ATT)
    }
}

@Composable
fun EntryPreviewScreen(vm: AppViewModel, entryId: String) {
    // These three values are written only by the LaunchedEffect below; the layout reads them to
    // choose between error, loading and content.
    var entry by remember { mutableStateOf<EntryDetail?>(null) }
    var errorText by remember { mutableStateOf<String?>(null) }
    var signature by remember { mutableStateOf<Bitmap?>(null) }

    // The effect is keyed on entryId, so it runs once per id and is cancelled and restarted if the
    // id changes.
    LaunchedEffect(entryId) {
        try {
            // The RPC body is the JSON object {"p_entry": entryId}.
            val body = buildJsonObject { put("p_entry", entryId) }
            val row = vm.api.rpc("log_entry_detail", body)
            // Decoding throws if the row does not match EntryDetail; the outer catch then turns
            // that into errorText.
            val detail = vm.api.json.decodeFromJsonElement(EntryDetail.serializer(), row)
            // The entry is published before the signature fetch, so the content appears while the
            // signature is still loading.
            entry = detail
            // This inner try keeps signature failures away from errorText; on any exception the
            // preview simply has no signature.
            signature = try {
                // No signature path, or a null signed URL, leaves the signature null.
                // loadDeviceBitmap runs on Dispatchers.Default, off the main thread.
                detail.signaturePath?.let { p ->
                    vm.api.signedUrl(p)?.let { withContext(Dispatchers.Default) { loadDeviceBitmap(vm, it) } }
                }
            } catch (e: Exception) { null }  // podgląd bez podpisu — nie blokuj
        } catch (e: Exception) {
            // The fixed message is used when the exception carries no message.
            errorText = e.message ?: "Nie wczytano wpisu"
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Brand.screenGradient)
    ) {
        // The subtitle stays null until the entry is loaded.
        TopBar(title = "Wpis do dziennika", subtitle = entry?.deviceName, onBack = { vm.back() })
        // Copying the delegated state into a local val lets the else branch smart-cast e to
        // non-null.
        val e = entry
        when {
            // The branch order matters: an error is shown only while no entry has loaded, and
            // loading is shown when neither entry nor error is set.
            e == null && errorText != null -> ErrorBox(errorText!!, modifier = Modifier.padding(16.dp))
            e == null -> Loading()
            else -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Nagłówek wpisu
                Card(primary = true) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("DATA PRZEGLĄDU", color = Brand.faint, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                                Text(formatDayTime(e.performedAt), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            }
                            // The label comes from Labels.entryResult and falls back to the raw
                            // result code when the map has no entry for it.
                            StatusPill(
                                Labels.entryResult[e.result] ?: e.result,
                                entryTone(e.result)
                            )
                        }
                        // DTR-baner
                        DtrBanner(e.result)
                        // The remarks line appears only when the entry has a note.
                        e.note?.let {
                            Text("Uwagi: $it", fontSize = 14.sp)
                        }
                    }
                }

                // Dane konserwatora
                Card {
                    Column {
                        Fact("Konserwator (imię i nazwisko)", e.employeeName)
                        // A missing qualification number shows a fixed placeholder instead of
                        // leaving the field empty.
                        Fact("Nr uprawnień", e.qualificationNumber ?: "nie wpisano w ewidencji")
                        // With both a name and a date the value is "name (ważne do date)"; with a
                        // name only it is the name; with no name Fact receives null.
                        Fact(
                            "Rodzaj uprawnień",
                            e.qualificationName?.let { q ->
                                e.qualificationValidUntil?.let { "$q (ważne do ${formatDay(it)})" } ?: q
                            }
                        )
                    }
                }

                // Sprawdzone punkty
                SectionTitle("Sprawdzone punkty (${e.items.size})" +
                    " · OK ${e.countOk}" + if (e.countNok > 0) " · NOK ${e.countNok}" else "")
                Card {
                    Column {
                        // A one-pixel divider goes before every item except the first, and
                        // numbering is 1-based, so idx 0 shows "1.".
                        e.items.forEachIndexed { idx, it ->
                            if (idx > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(Brand.line))
                            Row(
                                Modifier.fillMaxWidth().padding(vertical = 8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                Text("${idx + 1}.", Modifier.width(26.dp), color = Brand.faint, fontSize = 13.sp)
                                Column(Modifier.weight(1f)) {
                                    // Items whose result is "nok" get the bad colour for their
                                    // text, and a comment line is added only when one exists.
                                    Text(it.itemText, color = if (it.result == "nok") Brand.bad else Brand.ink, fontSize = 15.sp)
                                    it.comment?.let { c -> Text(c, color = Brand.bad, fontSize = 13.sp) }
                                }
                                Spacer(Modifier.width(8.dp))
                                // "ok" maps to OK, "nok" maps to NOK, and any other value,
                                // including unexpected codes, maps to a neutral N/D.
                                val (lab, tone) = when (it.result) {
                                    "ok" -> "OK" to Tone.OK
                                    "nok" -> "NOK" to Tone.BAD
                                    else -> "N/D" to Tone.NEUTRAL
                                }
                                StatusPill(lab, tone)
                            }
                        }
                    }
                }

                // Podpis
                signature?.let { bmp ->
                    SectionTitle("Podpis konserwatora")
                    // The whole signature section, title included, is left out when no bitmap was
                    // loaded.
                    Box(
                        Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp))
                            .padding(10.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // ContentScale.Fit keeps the signature's aspect ratio inside the
                        // full-width, 110dp-high box.
                        Image(
                            bitmap = bmp.asImageBitmap(),
                            contentDescription = "Podpis",
                            modifier = Modifier.fillMaxWidth().height(110.dp),
                            contentScale = ContentScale.Fit
                        )
                    }
                }
                // This fixed note tells the user that entries cannot be changed; the screen itself
                // offers no editing controls.
                Muted("Wpisów w dzienniku nie można zmieniać – to dokument konserwacji urządzenia.")
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

/**
 * DtrBanner checks result against fixed codes: "ok" and "ok_with_remarks" get their own gradient
 * and subtitle, and every other value shares the third pair and the out-of-service subtitle.
 */
@Composable
fun DtrBanner(result: String) {
    // Gradient start and end colours for the inspection result
    val (c1, c2) = when (result) {
        "ok" -> Color(0xFF1F9D63) to Color(0xFF0F5E3B)
        "ok_with_remarks" -> Color(0xFFC7840F) to Color(0xFF7E4F12)
        else -> Color(0xFFD64532) to Color(0xFF7A1F16)
    }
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
            // Only "not_operational" shows "!"; every other code, unknown ones included, shows
            // "✓".
            Text(
                when (result) {
                    "not_operational" -> "!"; else -> "✓"
                }, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold
            )
        }
        Spacer(Modifier.width(12.dp))
        Column {
            // The headline is the same for every result; only the colours, icon and subtitle vary.
            Text(
                "PRZEGLĄD WYKONANO ZGODNIE Z DTR", color = Color.White, fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            // This subtitle follows the same three-way split as the gradient, so an unknown code
            // reads as out of service.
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
