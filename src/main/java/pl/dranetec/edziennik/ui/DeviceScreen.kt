package pl.dranetec.edziennik.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import pl.dranetec.edziennik.data.ApiException
import pl.dranetec.edziennik.data.Defect
import pl.dranetec.edziennik.data.Device
import pl.dranetec.edziennik.data.EntrySummary
import pl.dranetec.edziennik.data.Labels

/** Karta urządzenia: dane, zdjęcie, usterki, dziennik konserwacji, nowy wpis. */
@Composable
fun DeviceScreen(vm: AppViewModel, id: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var device by remember { mutableStateOf<Device?>(null) }
    var defects by remember { mutableStateOf<List<Defect>>(emptyList()) }
    var entries by remember { mutableStateOf<List<EntrySummary>>(emptyList()) }
    var photo by remember { mutableStateOf<Bitmap?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var target by remember { mutableStateOf<Pair<File, Uri>?>(null) }
    // Licznik przeładowań: rośnie po dodaniu zdjęcia i po zamknięciu usterki.
    val reload = remember { mutableIntStateOf(0) }
    val uploading = remember { mutableStateOf(false) }
    val resolving = remember { mutableStateOf<Defect?>(null) }
    val note = remember { mutableStateOf("") }
    val repairer = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }

    LaunchedEffect(id, reload.intValue, vm.resumeTick) {
        try {
            val d = vm.api.get("v_devices?select=*&id=eq.$id", ListSerializer(Device.serializer())).firstOrNull()
                ?: throw ApiException("Nie znaleziono urządzenia.")
            device = d
            defects = vm.api.get(
                "log_defects?select=id,item_text,comment,created_at,status&device_id=eq.$id&status=eq.open&order=created_at.desc",
                ListSerializer(Defect.serializer()),
            )
            entries = vm.api.get(
                "v_log_entries?select=id,performed_at,result,count_ok,count_nok,employee_name,note" +
                    "&device_id=eq.$id&order=performed_at.desc&limit=20",
                ListSerializer(EntrySummary.serializer()),
            )
            error = null
            // Zdjęcie jest dodatkiem: błąd pobrania tylko je ukrywa.
            photo = try {
                d.photoPath?.let { vm.api.signedUrl(it) }?.let { withContext(Dispatchers.Default) { loadDeviceBitmap(vm, it) } }
            } catch (_: Exception) { null }
        } catch (e: ApiException) { error = e.message }
    }

    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val t = target
        val d = device
        if (ok && t != null && d != null) {
            uploading.value = true
            scope.launch { uploadDevicePhoto(ctx, d, vm, t, reload, uploading) }
        } else t?.first?.delete()
    }

    val d = device
    Column(Modifier.fillMaxSize().background(Brand.screenGradient)) {
        TopBar(d?.name ?: "Urządzenie", d?.typeName, onBack = { vm.back() })
        if (d == null) {
            if (error != null) ErrorBox(error!!, modifier = Modifier.padding(16.dp)) else Loading()
            return@Column
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Gap,
        ) {
            error?.let { ErrorBox(it) }
            photo?.let {
                Image(
                    it.asImageBitmap(), "Zdjęcie urządzenia",
                    Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(16.dp))
                        .border(1.dp, Brand.line, RoundedCornerShape(16.dp)),
                    contentScale = ContentScale.Crop,
                )
            }
            DevicePills(d)
            Card {
                Column {
                    Row(Modifier.fillMaxWidth()) {
                        Column(Modifier.weight(1f)) {
                            Fact("Nr ewidencyjny", d.registrationNumber)
                            Fact("Producent", d.manufacturer)
                            Fact("Udźwig", d.capacity)
                            Fact("Następne badanie", d.nextInspectionOn?.let { formatDay(it) })
                        }
                        Column(Modifier.weight(1f)) {
                            Fact("Nr fabryczny", d.serialNumber)
                            Fact("Model", d.model)
                            Fact("Miejsce", d.locationName)
                            Fact("Konserwacja do", d.maintenanceDueOn?.let { formatDay(it) })
                        }
                    }
                    Fact("Lista kontrolna", d.checklistName)
                    Fact("Wymagane uprawnienia", d.requiredQualification)
                }
            }
            OutlinedButton(
                onClick = { val t = newPhotoTarget(ctx); target = t; camera.launch(t.second) },
                modifier = Modifier.fillMaxWidth(), enabled = !uploading.value,
            ) { Text(if (uploading.value) "Wysyłam zdjęcie…" else "📷 Dodaj zdjęcie") }

            if (defects.isNotEmpty()) {
                SectionTitle("Usterki do usunięcia (${defects.size})")
                defects.forEach { defect ->
                    Card(danger = true) {
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(defect.itemText, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, color = Brand.bad)
                            defect.comment?.let { Text(it, fontSize = 14.sp) }
                            Muted("zgłoszona ${formatDayTime(defect.createdAt)}")
                            if (resolving.value?.id == defect.id) {
                                OutlinedTextField(note.value, { note.value = it }, Modifier.fillMaxWidth(), label = { Text("Co zrobiono") })
                                OutlinedTextField(repairer.value, { repairer.value = it }, Modifier.fillMaxWidth(), label = { Text("Kto naprawił") })
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    DeviceResolveButton(vm, defect, note, repairer, ctx, reload, resolving, saving, scope)
                                    TextButton(onClick = { resolving.value = null }) { Text("Anuluj") }
                                }
                            } else {
                                OutlinedButton(onClick = { note.value = ""; repairer.value = ""; resolving.value = defect }) {
                                    Text("Usterka usunięta…")
                                }
                            }
                        }
                    }
                }
            }

            SectionTitle("Dziennik konserwacji")
            if (entries.isEmpty()) Muted("Brak wpisów w dzienniku konserwacji.")
            entries.forEach { e ->
                Card(onClick = { vm.go(Screen.EntryView(e.id)) }) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(formatDayTime(e.performedAt), fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                            StatusPill(Labels.entryResult[e.result] ?: e.result, entryTone(e.result))
                        }
                        Text("Konserwator: ${e.employeeName ?: "—"}", fontSize = 14.sp)
                        Muted("OK ${e.countOk}" + if (e.countNok > 0) " · NOK ${e.countNok}" else "")
                        e.note?.let { Text(it, fontSize = 14.sp) }
                    }
                }
            }

            if (d.checklistId != null) GradientButton("Nowy wpis", { vm.go(Screen.Entry(d)) })
            else Muted("Urządzenie nie ma listy kontrolnej – wpisu nie da się dodać.")
            OutlinedButton(onClick = { vm.go(Screen.ReportDefect(d.id, d.companyId, d.name)) }, modifier = Modifier.fillMaxWidth()) {
                Text("⚠ Zgłoś usterkę")
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}
