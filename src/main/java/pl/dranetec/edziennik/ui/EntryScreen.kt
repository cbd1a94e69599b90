/*
 * Builds the screen where a technician records one maintenance log entry for a device. It loads
 * the device's checklist, using a local cache when the API fails, and collects an OK, NOK or N/D
 * answer per point, with a fault description and an optional photo for each NOK. It also takes an
 * overall result, a note and a finger signature, and shows the technician's qualification in the
 * statement. On save it checks the input, writes the signature and photos into the entry's outbox
 * folder, stores the pending entry, then tries to send it. The toast shown and whether the screen
 * closes depend on the send outcome and on the entry's blocked flag.
 */
package pl.dranetec.edziennik.ui

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import pl.dranetec.edziennik.data.ApiException
import pl.dranetec.edziennik.data.ChecklistItem
import pl.dranetec.edziennik.data.Device
import pl.dranetec.edziennik.data.Images
import pl.dranetec.edziennik.data.Labels
import pl.dranetec.edziennik.data.PendingEntry
import pl.dranetec.edziennik.data.ServiceQualification
import pl.dranetec.edziennik.data.Statement

@Composable
fun EntryScreen(vm: AppViewModel, device: Device) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One id for the entry's whole life on screen: it names the outbox folder, becomes the
    // PendingEntry id and is used to find the entry in vm.pending afterwards. After a rejected
    // send, saving again reuses the same id.
    val entryId = remember { UUID.randomUUID().toString() }

    var items by remember { mutableStateOf<List<ChecklistItem>?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Keyed by checklist item id; each Answer's result, comment and preview are changed in place
    // by the buttons, text field and camera callback. A null result counts as unanswered.
    val answers = remember { mutableStateMapOf<String, Answer>() }
    var result by remember { mutableStateOf("ok") }
    // Set only when the user picks a result by hand; after that the NOK effect stops choosing the
    // result itself.
    var resultTouched by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf("") }
    val signature = remember { SignatureState() }
    // Becomes true on the first save attempt, even a failed one, and from then on turns on the
    // inline hints for unanswered points, empty fault descriptions and a missing signature.
    var tried by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }

    // Photo capture for a NOK item: take the photo into app storage, preview it.
    var photoFor by remember { mutableStateOf<String?>(null) }
    // Set together with photoFor just before the camera starts, so the result callback knows which
    // file was written and which item it belongs to.
    var target by remember { mutableStateOf<Pair<File, Uri>?>(null) }

    // Technician's qualification, shown in the statement.
    var me by remember { mutableStateOf<ServiceQualification?>(null) }
    // Any failure, and a JSON null reply, leave the qualification null, so the statement shows
    // without the technician facts instead of an error.
    LaunchedEffect(device.id) {
        me = try {
            val raw = vm.api.rpc("my_service_qualification", buildJsonObject { put("p_device", device.id) })
            if (raw !is JsonNull)
                vm.api.json.decodeFromJsonElement(ServiceQualification.serializer(), raw) else null
        } catch (e: Exception) {
            null
        }
    }

    // Without a checklist id the effect returns at once, leaving items and loadError both null.
    LaunchedEffect(device.checklistId) {
        val cl = device.checklistId ?: return@LaunchedEffect
        val ser = ListSerializer(ChecklistItem.serializer())
        val cacheKey = "checklist:$cl"
        try {
            // On success the fetched list is written to the cache under the checklist's key. A
            // later ApiException falls back to that copy, and an error shows only when no cached
            // copy exists either.
            val loaded = vm.api.get(
                "checklist_items?select=id,position,text,is_required" +
                    "&template_id=eq.$cl&archived=eq.false&order=position", ser,
            )
            vm.store.cachePut(cacheKey, vm.api.json.encodeToString(ser, loaded))
            items = loaded
        } catch (e: ApiException) {
            items = vm.store.cacheGet(cacheKey)?.let { vm.api.json.decodeFromString(ser, it) }
            if (items == null) loadError = e.message
        }
        // Adds an empty answer only for items that have none, so answers already given survive a
        // rerun of this effect.
        items?.forEach { if (answers[it.id] == null) answers[it.id] = Answer() }
    }

    // Read during composition from the snapshot map, so changing any answer's result recomposes
    // the screen and reruns the NOK effect below.
    val nok = answers.values.count { it.result == "nok" }

    // Keep the result in line with the NOK count until the user picks one; "ok" is never allowed with NOK items.
    LaunchedEffect(nok) {
        // Example: while untouched, marking two points NOK gives ok_with_remarks, and clearing
        // them goes back to ok. If the user chose ok by hand and a point becomes NOK, the next
        // line still moves it to ok_with_remarks. Any other hand-picked result, such as
        // not_operational, is left as it is.
        if (!resultTouched) result = if (nok > 0) "ok_with_remarks" else "ok"
        if (nok > 0 && result == "ok") result = "ok_with_remarks"
    }

    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val t = target
        val id = photoFor
        // A cancelled capture, or a missing target, leaves the earlier preview in place. A
        // successful one replaces the item's preview with the new photo decoded from the file.
        if (ok && t != null && id != null) {
            scope.launch {
                answers[id]?.preview = Images.decode(t.first.readBytes(), 1200)
            }
        }
    }

    // Checks run in order: checklist loaded, every point answered, every NOK point described,
    // signature present. The first failure shows a toast and stops. With no checklist it returns
    // without any message.
    fun save() {
        tried = true
        val list = items ?: return
        val missing = list.count { answers[it.id]?.result == null }
        val noComment = list.count { answers[it.id]?.result == "nok" && answers[it.id]?.comment.isNullOrBlank() }
        // When both problems exist, the toast reports only the number of unanswered points, for
        // example three of twelve unanswered gives a count of 3.
        if (missing > 0 || noComment > 0) {
            Toast.makeText(
                context,
                if (missing > 0) "Zaznacz wynik we wszystkich punktach ($missing brak)"
                else "Opisz usterki przy punktach NOK",
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        if (signature.isEmpty()) {
            Toast.makeText(context, "Złóż podpis na dole ekranu", Toast.LENGTH_LONG).show()
            return
        }
        // Keeps the back arrow from leaving the screen and marks the save button busy until the
        // send finishes.
        saving = true
        scope.launch {
            val dir = vm.outbox.dir(entryId)
            // Signature and NOK photos are written into the entry's outbox folder off the main thread.
            val items = withContext(Dispatchers.IO) {
                signature.pendingItems(dir, list, answers)
            }
            val entry = PendingEntry(
                id = entryId,
                companyId = device.companyId,
                deviceId = device.id,
                deviceName = device.name,
                result = result,
                note = note.trim(),
                performedAt = OffsetDateTime.now().toString(),
                items = items,
                signatureFile = "podpis.png",
            )
            // The entry is stored before the send, so a failed send still leaves it in the outbox.
            // The refreshed pending list then tells a server rejection apart from a connection
            // failure.
            vm.outbox.save(entry)
            val err = vm.outbox.send(entry)
            vm.refreshPending()
            saving = false
            val stored = vm.pending.firstOrNull { it.id == entryId }
            // A null error means the send succeeded. A blocked stored entry means the server
            // rejected it, and the screen stays open so the user can react. Any other error is
            // treated as no connection: the entry waits in the phone and the screen closes.
            if (err == null) {
                Toast.makeText(
                    context,
                    if (nok > 0) "Zapisano wpis. Usterki ($nok) trafiły do kadry." else "Zapisano wpis w dzienniku",
                    Toast.LENGTH_LONG,
                ).show()
                vm.back()
            } else if (stored?.blocked == true) {
                Toast.makeText(context, "Serwer odrzucił wpis: $err", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(context, "Brak zasięgu – wpis zapisany w telefonie, wyślę go później", Toast.LENGTH_LONG).show()
                vm.back()
            }
        }
    }

    Column(
        Modifier.fillMaxSize().background(Brand.screenGradient),
    ) {
        TopBar("Wpis do dziennika", device.name, onBack = { if (!saving) vm.back() })
        val list = items
        when {
            // A null list with no error shows the loading indicator.
            list == null -> if (loadError != null) ErrorBox(loadError!!, modifier = Modifier.padding(16.dp)) else Loading()
            else -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Muted(
                        "${device.checklistName ?: "Lista kontrolna"} · ${list.size} punktów",
                        modifier = Modifier.weight(1f),
                    )
                    // Marks only unanswered points as OK; answers already set to NOK or N/D stay
                    // as they are.
                    TextButton(onClick = {
                        list.forEach { answers[it.id]?.let { a -> if (a.result == null) a.result = "ok" } }
                    }) { Text("Zaznacz wszystkie") }
                }

                // Points are numbered from one by their place in the loaded list, which the query
                // orders by position. Items without an answer entry are skipped.
                list.forEachIndexed { i, item ->
                    val a = answers[item.id] ?: return@forEachIndexed
                    Card {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(
                                "${i + 1}. ${item.text}",
                                fontSize = 15.sp,
                                color = if (a.result == "nok") Brand.bad else Brand.ink,
                            )
                            if (tried && a.result == null) {
                                Text("Zaznacz wynik", color = Brand.bad, fontSize = 13.sp)
                            }
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // Each button stores its own code, so choosing another button
                                // replaces the previous answer. The NOK code is what opens the
                                // description and photo controls below.
                                ResultButton("OK", a.result == "ok", Color(0xFF1F9D63), Modifier.weight(1f)) { a.result = "ok" }
                                ResultButton("NOK", a.result == "nok", Color(0xFFD64532), Modifier.weight(1f)) { a.result = "nok" }
                                ResultButton("N/D", a.result == "na", Color(0xFF4A566B), Modifier.weight(1f)) { a.result = "na" }
                            }
                            if (a.result == "nok") {
                                OutlinedTextField(
                                    value = a.comment,
                                    onValueChange = { a.comment = it },
                                    label = { Text("Opis usterki") },
                                    modifier = Modifier.fillMaxWidth(),
                                    isError = tried && a.comment.isBlank(),
                                )
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    a.preview?.let {
                                        Image(
                                            bitmap = it.asImageBitmap(), contentDescription = "Zdjęcie usterki",
                                            Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)),
                                            contentScale = ContentScale.Crop,
                                        )
                                        Spacer(Modifier.width(10.dp))
                                    }
                                    // Each tap makes a new target file and points photoFor at this
                                    // item. Only the latest successful photo is previewed.
                                    OutlinedButton(onClick = {
                                        val t = newPhotoTarget(context)
                                        target = t
                                        photoFor = item.id
                                        camera.launch(t.second)
                                    }) { Text("Dodaj zdjęcie") }
                                }
                            }
                        }
                    }
                }

                SectionTitle("Wynik konserwacji")
                Card {
                    Column {
                        Labels.entryResult.forEach { (code, label) ->
                            val disabled = code == "ok" && nok > 0
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.fillMaxWidth()
                                    .selectable(
                                        selected = result == code,
                                        enabled = !disabled,
                                        role = Role.RadioButton,
                                        onClick = { result = code; resultTouched = true },
                                    )
                                    .padding(vertical = 4.dp),
                            ) {
                                // The whole row is the click target through selectable; the radio
                                // button itself has no handler.
                                RadioButton(selected = result == code, onClick = null, enabled = !disabled)
                                Spacer(Modifier.width(8.dp))
                                Text(label, color = if (disabled) Brand.muted else Brand.ink)
                            }
                        }
                        // Shown only for the not_operational result, to warn that saving takes the
                        // device out of service and notifies staff.
                        if (result == "not_operational") {
                            Spacer(Modifier.height(6.dp))
                            InfoBox(
                                "Po zapisie urządzenie zostanie wyłączone z eksploatacji, a kadra dostanie powiadomienie.",
                                Tone.BAD,
                            )
                        }
                    }
                }

                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    label = { Text("Uwagi") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2,
                )

                Card(hairline = true) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Oświadczenie konserwatora", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                        // The statement text follows the selected result and updates as soon as
                        // the result changes.
                        Text(Statement.of(result), fontSize = 14.sp)
                        me?.let { q ->
                            Spacer(Modifier.height(4.dp))
                            Fact("Konserwator", q.employeeName)
                            // A missing qualification number is shown as a request to have staff
                            // fill it in, not as an empty field.
                            Fact("Nr uprawnień", q.qualificationNumber ?: "brak numeru w ewidencji – poproś kadry o uzupełnienie")
                            q.qualificationName?.let { name ->
                                Muted(name + (q.qualificationValidUntil?.let { ", ważne do ${formatDay(it)}" } ?: ""))
                            }
                        }
                        Muted("Data przeglądu zapisze się automatycznie.")
                    }
                }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    SectionTitle("Podpis konserwatora", modifier = Modifier.weight(1f))
                    // Clearing the pad empties the signature, so save() refuses the entry until
                    // the user signs again.
                    TextButton(onClick = { signature.clear() }) { Text("Wyczyść") }
                }
                SignaturePad(signature)
                // Only shown after a save attempt, like the other inline hints.
                if (tried && signature.isEmpty()) {
                    Text("Złóż podpis palcem w polu powyżej", color = Brand.bad, fontSize = 13.sp)
                }

                Muted("Wpisu nie da się później zmienić ani usunąć – to wymóg dziennika konserwacji.")
                // The button is drawn busy while saving is true.
                GradientButton("Zapisz wpis", { save() }, busy = saving)
                Spacer(Modifier.height(32.dp))
            }
        }
    }
}

/**
 * Draws the selected answer as a solid button in its own colour with bold white text, and the
 * others as outlined buttons. Both variants share the same height and shape, so switching the
 * answer does not move the row.
 */
@Composable
private fun ResultButton(
    label: String,
    selected: Boolean,
    color: Color,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    if (selected) {
        Button(
            onClick = onClick,
            modifier = modifier.height(46.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = Color.White),
        ) { Text(label, fontWeight = FontWeight.Bold) }
    } else {
        OutlinedButton(
            onClick = onClick,
            modifier = modifier.height(46.dp),
            shape = RoundedCornerShape(10.dp),
        ) { Text(label, color = Brand.ink) }
    }
}
