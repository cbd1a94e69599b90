/*
 * Renders the status screen for one device from a DeviceStatus snapshot, using the view model for
 * navigation and for the photo's signed URL. The photo loads in a coroutine tied to the photo path
 * and appears only once a bitmap exists. Below it come the allowance banner, a card of identifying
 * facts, an optional list of open defects and the maintenance log, then a button to report a
 * defect. Local state is limited to the loaded bitmap and whether it is shown enlarged.
 */
package pl.dranetec.edziennik.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.dranetec.edziennik.data.DeviceStatus
import pl.dranetec.edziennik.data.Labels

/**
 * Everything shown comes from st. The two remembered values survive recomposition but start over
 * when the screen leaves composition.
 */
@Composable
fun DeviceStatusScreen(vm: AppViewModel, st: DeviceStatus) {
    // Stays null while loading, when there is no photo path and after any failure. The Image below
    // is then left out entirely.
    var photo by remember { mutableStateOf<Bitmap?>(null) }
    // Flipped by tapping the photo. It switches the image height between 170dp and 320dp.
    var bigPhoto by remember { mutableStateOf(false) }

    // Loads the device photo through a signed URL; any failure leaves no photo.
    LaunchedEffect(st.photoPath) {
        // Keyed on st.photoPath, so a new path cancels the running load and starts another. An
        // unchanged path keeps the current bitmap.
        photo = try {
            // A null photoPath gives a null url, so signedUrl is not called and photo becomes
            // null. Decoding runs on Dispatchers.Default, away from the main thread.
            val url = st.photoPath?.let { vm.api.signedUrl(it) }
            if (url == null) null else withContext(Dispatchers.Default) { loadDeviceBitmap(vm, url) }
        } catch (_: Exception) { null }
    }

    Column(Modifier.fillMaxSize().background(Brand.screenGradient)) {
        TopBar(st.name, st.typeName, onBack = { vm.back() })
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AllowanceBanner(st)

            // Shown only once a bitmap exists. Crop fills the width at either height, so a tap
            // changes only how much of the image shows.
            photo?.let { ph ->
                Image(
                    bitmap = ph.asImageBitmap(),
                    contentDescription = "Zdjęcie urządzenia",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(if (bigPhoto) 320.dp else 170.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .border(1.dp, Brand.line, RoundedCornerShape(16.dp))
                        .clickable { bigPhoto = !bigPhoto },
                )
            }

            Card {
                Column {
                    Row(Modifier.fillMaxWidth()) {
                        Column(Modifier.weight(1f)) {
                            Fact("Nr ewidencyjny", st.registrationNumber)
                            // The next inspection date is formatted only when present; otherwise
                            // null is passed to Fact.
                            Fact("Następne badanie", st.nextInspectionOn?.let { formatDay(it) })
                        }
                        Column(Modifier.weight(1f)) {
                            Fact("Nr fabryczny", st.serialNumber)
                            Fact("Udźwig", st.capacity)
                        }
                    }
                    st.locationName?.let { Muted(it) }
                }
            }

            // The defect section appears only for a non-empty list. The title carries the count,
            // so three defects give "(3)".
            if (st.defects.isNotEmpty()) {
                SectionTitle("Usterki do usunięcia (${st.defects.size})")
                Card(danger = true) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        st.defects.forEach { d ->
                            Column {
                                Text(d.itemText, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, color = Brand.bad)
                                // A defect's comment line is added only when the comment is not
                                // null.
                                d.comment?.let { Text(it, fontSize = 14.sp) }
                                Muted("zgłoszona ${formatDayTime(d.createdAt)}")
                            }
                        }
                    }
                }
            }

            SectionTitle("Dziennik konserwacji")
            if (st.log.isEmpty()) Muted("Brak wpisów w dzienniku konserwacji.")
            else {
                Muted("Kliknij wpis, aby zobaczyć szczegóły: sprawdzone punkty i podpis konserwatora.")
                st.log.forEach { e ->
                    Card(onClick = e.id?.let { id -> { vm.go(Screen.EntryView(id)) } }) {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(formatDayTime(e.performedAt), fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                                // Result codes missing from Labels.entryResult fall back to the
                                // raw code as the pill text. The tone always comes from entryTone.
                                StatusPill(Labels.entryResult[e.result] ?: e.result, entryTone(e.result))
                            }
                            // A missing employee name shows as a dash. A missing qualification
                            // number shows its own placeholder text.
                            Text("Konserwator: ${e.employeeName ?: "—"}", fontSize = 14.sp)
                            Muted("Nr uprawnień: ${e.qualificationNumber ?: "nie wpisano w ewidencji"}")
                            e.note?.let { Text(it, fontSize = 14.sp) }
                            Text("Szczegóły wpisu →", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = Brand.primary)
                        }
                    }
                }
                // Depends only on the list size here: 10 or more entries show the note, 9 or fewer
                // do not.
                if (st.log.size >= 10) Muted("Pokazano 10 ostatnich wpisów.")
            }

            // Passes the device id, company id and name to ReportDefect, so that screen does not
            // need to look the device up.
            GradientButton("⚠ Zgłoś usterkę", { vm.go(Screen.ReportDefect(st.id, st.companyId, st.name)) })
            Muted("Zauważyłeś usterkę? Nie używaj urządzenia i zgłoś ją tutaj – kierownik i konserwator dostaną powiadomienie od razu. Wpisy do dziennika wykonuje konserwator z ważnymi uprawnieniami.")
            Spacer(Modifier.height(16.dp))
        }
    }
}
