/*
 * Builds the app's start screen in Compose, plus a screen for the offline queue and a drawn QR
 * icon. HomeScreen reads state from AppViewModel. It shows a fixed top bar and a scrolling column
 * of cards: start error, notification health, queued entries, QR scan, devices and qualifications.
 * A scanned code flows from scanQr into a coroutine that asks the view model for a target screen
 * and navigates there. The local scanning flag shows a busy label until that call returns.
 * PendingScreen lists queued entries and lets the user retry or delete ones the server rejected.
 */
package pl.dranetec.edziennik.ui

import android.Manifest
import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import pl.dranetec.edziennik.data.ApiException
import pl.dranetec.edziennik.data.Qualification
import pl.dranetec.edziennik.push.Reminders

/** Skan kodu QR z naklejki (Gms Barcode Scanner). */
fun scanQr(context: Context, onCode: (String) -> Unit) {
  // The scanner is limited to QR codes, so other barcode formats are not reported to the callback.
  val options = GmsBarcodeScannerOptions.Builder()
    .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
    .enableAutoZoom()
    .build()
  // A success whose rawValue is null calls nothing. No cancel listener is attached, so closing the
  // scanner gives no feedback.
  GmsBarcodeScanning.getClient(context, options).startScan()
    .addOnSuccessListener { barcode -> barcode.rawValue?.let(onCode) }
    .addOnFailureListener { e ->
      Toast.makeText(context, "Skaner niedostępny: ${e.message ?: "spróbuj ponownie"}",
        Toast.LENGTH_LONG).show()
    }
}

@Composable fun HomeScreen(vm: AppViewModel) {
  val ctx = LocalContext.current
  val scope = rememberCoroutineScope()
  val m = vm.membership
  // Held with remember, so these values last across recompositions but reset when HomeScreen
  // leaves composition. A null quals means the list is not loaded yet.
  var menuOpen by remember { mutableStateOf(false) }
  var quals by remember { mutableStateOf<List<Qualification>?>(null) }
  var qualsError by remember { mutableStateOf<String?>(null) }
  var scanning by remember { mutableStateOf(false) }

  // The callback gets whether permission was granted. A refusal does nothing further.
  val notifLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
    // Po udzieleniu zgody od razu sprawdź terminy
    if (it) Reminders.checkNow(ctx)
  }
  // Keyed on Unit, so this runs each time HomeScreen enters composition, not on recomposition. The
  // permission check applies only on Android 13 and later, where POST_NOTIFICATIONS is a runtime
  // permission.
  LaunchedEffect(Unit) {
    vm.refreshUnread()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Reminders.permitted(ctx)) {
      // O zgodę na powiadomienia pytamy automatycznie tylko raz
      if (!vm.store.askedNotifications) {
        // The flag is stored before the dialog is launched, so a dismissed or denied request is
        // still counted as asked.
        vm.store.askedNotifications = true
        notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
      }
    }
  }

  // Restarts whenever the employee id changes. If it becomes null, nothing runs and quals keeps
  // its previous value.
  LaunchedEffect(m?.employeeId) {
    m?.employeeId?.let {
      quals = try {
        // Asks for the employee's current qualifications, sorted by valid_until ascending with
        // undated entries last.
        vm.api.get("v_qualifications?select=id,type_name,category,number,scope,issued_on,valid_until,days_left&employee_id=eq.$it&is_current=eq.true&order=valid_until.asc.nullslast",
          ListSerializer(Qualification.serializer()))
      } catch (e: Exception) {
        // A failed load leaves quals null, and the card below shows the error instead of the loading text.
        qualsError = e.message ?: "Nie wczytano uprawnień"
        null
      }
    }
  }

  // Only the inner column scrolls, so the top bar stays in place.
  Column(Modifier.fillMaxSize().background(Brand.screenGradient)) {
    TopBar(m?.companyName ?: "e-dziennik", vm.api.session?.email, logo = true) {
      // Wysyłka pokazuje się tylko gdy faktycznie jest co wysłać
      if (vm.pending.isNotEmpty()) {
        IconButton(onClick = { sendNow(vm, ctx) }) { Text("⇧", fontSize = 22.sp) }
      }
      Box {
        IconButton(onClick = { vm.go(Screen.Notifications) }) {
          Text("🔔", fontSize = 20.sp)
        }
        // Plakietka z liczbą nieprzeczytanych
        if (vm.unread > 0) {
          // The badge caps its label, for example 12 unread shows "9+" and 9 shows "9".
          val n = vm.unread
          Box(
            Modifier.align(Alignment.TopEnd).padding(top = 6.dp, end = 6.dp)
              .size(18.dp).background(Brand.bad, CircleShape),
            contentAlignment = Alignment.Center
          ) {
            Text(if (n > 9) "9+" else "$n", color = Color.White,
              fontSize = 10.sp, fontWeight = FontWeight.Bold)
          }
        }
      }
      Box {
        IconButton(onClick = { menuOpen = true }) { Text("⋮", fontSize = 22.sp) }
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
          DropdownMenuItem(text = { Text("Pomoc i kontakt") }, onClick = { menuOpen = false; vm.go(Screen.Support()) })
          // Switching company is offered only when the user has more than one membership.
          if (vm.memberships.size > 1) {
            DropdownMenuItem(text = { Text("Zmień firmę") }, onClick = { menuOpen = false; vm.changeCompany() })
          }
          DropdownMenuItem(text = { Text("Wyloguj") }, onClick = { menuOpen = false; vm.logout() })
        }
      }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Gap) {
      // Błąd startu — łatwe ponowienie
      if (vm.startError != null) {
        // vm.startError is read again here after the null check above.
        ErrorBox(vm.startError!!)
        Muted("Zalogowano jako: ${vm.api.session?.email ?: "—"}")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          // Retry is disabled while vm.loading is true, so a second start cannot be tapped during
          // one in progress.
          Button(onClick = { vm.start() }, enabled = !vm.loading) { Text("Ponów") }
          OutlinedButton(onClick = { vm.logout() }) { Text("Wyloguj") }
        }
      }

      // Ostrzeżenie, gdy powiadomienia mogą nie docierać
      // Reminders.health is re-read only when vm.resumeTick changes, not on every recomposition.
      val health = remember(vm.resumeTick) { Reminders.health(ctx) }
      // The warning is hidden without a session. The when below shows only the first failing
      // cause, checked in this order: permission, then channel, then anything else.
      if (vm.api.session != null && !health.ok) {
        Card(onClick = { vm.go(Screen.NotificationHelp) }, tinted = true) {
          Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("🔔 Powiadomienia mogą nie docierać",
              color = Brand.att, fontWeight = FontWeight.SemiBold)
            Muted(
              when {
                !health.permission ->
                  "Telefon blokuje powiadomienia aplikacji – nie zobaczysz przypomnień o kończących się uprawnieniach."
                !health.channel ->
                  "Kategoria „Terminy i usterki” jest wyłączona w ustawieniach powiadomień."
                else -> "Telefon usypia aplikację w tle – przypomnienia mogą przychodzić z dużym opóźnieniem."
              }
            )
            Text("Napraw – instrukcja krok po kroku →", color = Brand.primary,
              fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
          }
        }
      }

      // Lokalna kolejka (offline)
      if (vm.pending.isNotEmpty()) {
        // One rejected entry changes the subtitle from the reassuring text to the rejection
        // notice.
        val blocked = vm.pending.count { it.blocked }
        Card(onClick = { vm.go(Screen.Pending) }, tinted = true) {
          Column {
            Text("Wpisy w telefonie do wysłania: ${vm.pending.size}", color = Brand.att, fontWeight = FontWeight.SemiBold)
            Muted(if (blocked > 0) "$blocked odrzucone przez serwer – zobacz szczegóły" else "Wyślą się same, gdy będzie zasięg")
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = { sendNow(vm, ctx) }) { Text("Wyślij teraz") }
          }
        }
      }

      // SKANUJ QR — główna akcja
      if (m != null) {
        Row(
          Modifier.fillMaxWidth()
            .background(Brand.primaryGradient, RoundedCornerShape(20.dp))
            .border(1.dp, Color(0x40FFFFFF), RoundedCornerShape(20.dp))
            .clickable(enabled = !scanning) {
              scanQr(ctx) { raw ->
                scanning = true
                scope.launch {
                  // Only ApiException is turned into a toast. scanning is reset after the
                  // try/catch, so it is reset whether navigation succeeds or an ApiException is
                  // caught.
                  try { vm.go(vm.screenFromQr(raw)) }
                  catch (e: ApiException) { Toast.makeText(ctx, e.message, Toast.LENGTH_LONG).show() }
                  scanning = false
                }
              }
            }
            .padding(22.dp),
          verticalAlignment = Alignment.CenterVertically
        ) {
          Column(Modifier.weight(1f)) {
            Text(if (scanning) "Szukam urządzenia…" else "Skanuj kod QR",
                 color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            // The subtitle reflects what a scan leads to: full device work or only a usage check.
            Text(
              if (m.canUseDevices) "Naklejka na urządzeniu → karta, dziennik i wpis konserwacji"
              else "Sprawdź, czy urządzenie jest dopuszczone do użytkowania",
              color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp
            )
          }
          Spacer(Modifier.width(14.dp))
          QrGlyph(Modifier.size(58.dp))
        }
      }

      // The devices card requires both a membership and device access.
      if (m != null && m.canUseDevices) {
        Card(onClick = { vm.go(Screen.Devices) }) {
          Text("Moje urządzenia", color = Brand.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
          Spacer(Modifier.height(2.dp))
          Muted("Lista wyszukiwarki, skaner QR i wystawianie zleceń")
        }
      }

      // MOJE UPRAWNIENIA
      if (m?.employeeId != null) {
        Card(onClick = { vm.go(Screen.Qualifications) }) {
          Column {
            Text("Moje uprawnienia", color = Brand.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            val list = quals
            // An error is shown only while the list is null, so a list that has loaded is shown
            // even if an earlier error was recorded.
            when {
              list == null && qualsError != null -> ErrorBox(qualsError!!)
              list == null -> Muted("Wczytuję…")
              list.isEmpty() -> Muted("Brak wpisanych uprawnień")
              else -> {
                // A null daysLeft counts as Int.MAX_VALUE, so undated entries are never picked
                // over dated ones. For example, days 30, null and 5 pick 5. If every entry is
                // null, minBy returns the first. The isEmpty branch above keeps minBy off an empty
                // list.
                val nearest = list.minBy { it.daysLeft ?: Int.MAX_VALUE }
                // The pair from qualificationStatus is passed to StatusPill as its two arguments.
                val st = qualificationStatus(nearest.validUntil)
                Muted("${list.size} uprawnień · najbliższy termin: ${nearest.typeName}")
                Spacer(Modifier.height(6.dp))
                StatusPill(st.first, st.second)
              }
            }
          }
        }
      } else if (m != null && !m.canUseDevices) {
        // Shown only when there is no employee link and no device access. A user with device
        // access but no employee link gets neither card.
        InfoBox("Twoje konto nie jest połączone z kartą pracownika. Poproś kadry o połączenie, aby widzieć swoje uprawnienia.", Tone.NEUTRAL)
      }

      // Placed last, so the loading indicator appears below all cards.
      if (vm.loading) Loading()
    }
  }
}

/** Wysyła kolejkę i informuje ile poszło. */
private fun sendNow(vm: AppViewModel, ctx: Context) {
  // The callback gets the number sent and the number left. For example, 3 and 0 gives "all sent",
  // 2 and 1 gives the partial message, and any case with 0 sent gives the failure text.
  vm.sendPending { sent, left ->
    val msg = when {
      sent > 0 && left == 0 -> "Wysłano wszystkie wpisy ($sent)"
      sent > 0 -> "Wysłano $sent, zostało $left – brak zasięgu?"
      else -> "Nie udało się wysłać – sprawdź internet"
    }
    Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
  }
}

/**
 * Reads vm.pending directly, so the list follows whatever the view model currently holds.
 */
@Composable fun PendingScreen(vm: AppViewModel) {
  val ctx = LocalContext.current
  Column(Modifier.fillMaxSize().background(Brand.screenGradient)) {
    TopBar("Wpisy do wysłania", "${vm.pending.size} w telefonie", onBack = { vm.back() })
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Gap) {
      if (vm.pending.isEmpty()) Muted("Wszystkie wpisy są wysłane.")
      for (p in vm.pending) {
        Card {
          Column {
            Text(p.deviceName, fontWeight = FontWeight.SemiBold)
            // Counts only items whose result is exactly "nok".
            Muted("${formatDayTime(p.performedAt)} · ${p.items.count { it.result == "nok" }} NOK")
            if (p.lastError != null) {
              Spacer(Modifier.height(6.dp))
              // A blocked entry gets an error box. Others show their last failure as information,
              // since they will be retried.
              if (p.blocked) ErrorBox("Serwer odrzucił wpis: ${p.lastError}")
              else InfoBox("Ostatnia próba: ${p.lastError}")
            }
            if (p.blocked) {
              Spacer(Modifier.height(8.dp))
              Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The entry is saved with its error and blocked flag cleared before sending, so
                // the next send attempts it again. The toast reports "Wysłano" if any entry was
                // sent, not necessarily this one.
                OutlinedButton(onClick = {
                  vm.outbox.save(p.copy(lastError = null, blocked = false))
                  vm.sendPending { s, _ -> Toast.makeText(ctx, if (s > 0) "Wysłano" else "Nadal nie można wysłać", Toast.LENGTH_SHORT).show() }
                }) { Text("Spróbuj znów") }
                // refreshPending follows the removal so vm.pending, and this list, reflect the
                // outbox.
                Button(onClick = { vm.outbox.remove(p.id); vm.refreshPending() }) { Text("Usuń") }
              }
            }
          }
        }
      }
    }
  }
}

/** Uproszczony symbol kodu QR — trzy białe ramki narożne i kilka modułów. */
@Composable fun QrGlyph(modifier: Modifier = Modifier) {
  // Everything is laid out on a 7×7 grid of unit = width / 7. Height is not read, so a square
  // modifier such as size(58.dp) is expected.
  Canvas(modifier) {
    val unit = size.width / 7f
    val ink = Color.White
    val ghost = Color.White.copy(alpha = 0.35f)
    // Each finder is a stroked 3×3 outline with a filled 1×1 square one unit in from its corner.
    fun finder(x: Float, y: Float) {
      drawRoundRect(ink, topLeft = Offset(x, y),
        size = Size(unit * 3, unit * 3),
        cornerRadius = CornerRadius(unit * 0.6f),
        style = Stroke(unit * 0.55f))
      drawRoundRect(ink, topLeft = Offset(x + unit, y + unit),
        size = Size(unit, unit),
        cornerRadius = CornerRadius(unit * 0.25f))
    }
    // Finders at cells (0,0), (4,0) and (0,4) fill the top-left, top-right and bottom-left corners
    // of the 7-cell grid.
    finder(0f, 0f); finder(unit * 4, 0f); finder(0f, unit * 4)
    // Five modules fill the bottom-right corner. Colour comes from (cx + cy) % 4: (4,4) gives 8
    // and (6,6) gives 12, both solid, while the other three give 10 and are faint. The 0.9-unit
    // size leaves gaps between neighbours.
    listOf(4 to 4, 6 to 4, 5 to 5, 4 to 6, 6 to 6).forEach { (cx, cy) ->
      drawRoundRect(if ((cx + cy) % 4 == 0) ink else ghost,
        topLeft = Offset(cx * unit, cy * unit),
        size = Size(unit * 0.9f, unit * 0.9f),
        cornerRadius = CornerRadius(unit * 0.2f))
    }
  }
}
