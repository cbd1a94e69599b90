package pl.dranetec.edziennik.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import pl.dranetec.edziennik.data.ApiException
import pl.dranetec.edziennik.data.Device

/** Urządzenia wybranej firmy: wyszukiwarka, statusy, skaner QR. */
@Composable
fun DevicesScreen(vm: AppViewModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val m = vm.membership
    var devices by remember { mutableStateOf<List<Device>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    var scanning by remember { mutableStateOf(false) }

    LaunchedEffect(m?.companyId, vm.resumeTick) {
        val cid = m?.companyId ?: return@LaunchedEffect
        try {
            devices = vm.api.get("v_devices?select=*&company_id=eq.$cid&order=name", ListSerializer(Device.serializer()))
            error = null
        } catch (e: ApiException) { error = e.message }
    }

    // Szukanie po nazwie, numerach i miejscu, bez rozróżniania wielkości liter.
    val q = query.trim().lowercase()
    val shown = devices.orEmpty().filter { d ->
        q.isEmpty() || listOfNotNull(d.name, d.registrationNumber, d.serialNumber, d.locationName)
            .any { q in it.lowercase() }
    }

    Column(Modifier.fillMaxSize().background(Brand.screenGradient)) {
        TopBar("Moje urządzenia", m?.companyName, onBack = { vm.back() })
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Gap,
        ) {
            GradientButton(
                if (scanning) "Szukam urządzenia…" else "Skanuj kod QR",
                {
                    scanQr(ctx) { raw ->
                        scanning = true
                        scope.launch {
                            try { vm.go(Screen.DeviceView(vm.deviceIdFromQr(raw))) }
                            catch (e: ApiException) { Toast.makeText(ctx, e.message, Toast.LENGTH_LONG).show() }
                            scanning = false
                        }
                    }
                },
                enabled = !scanning,
            )
            OutlinedTextField(
                query, { query = it }, Modifier.fillMaxWidth(),
                label = { Text("Szukaj: nazwa, numer, miejsce") }, singleLine = true,
            )
            error?.let { ErrorBox(it) }
            if (devices == null && error == null) Loading()
            else if (devices != null && shown.isEmpty())
                Muted(if (q.isEmpty()) "Brak urządzeń w tej firmie." else "Nic nie pasuje do wyszukiwania.")
            shown.forEach { d ->
                Card(onClick = { vm.go(Screen.DeviceView(d.id)) }) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(d.name, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, color = Brand.ink)
                        Muted(listOfNotNull(d.typeName, d.registrationNumber?.let { "nr ewid. $it" }, d.locationName).joinToString(" · "))
                        DevicePills(d)
                    }
                }
            }
        }
    }
}

/** Statusy urządzenia: badanie, konserwacja, otwarte usterki. */
@Composable
fun DevicePills(d: Device) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        val (label, tone) = inspectionStatus(d.status, d.nextInspectionOn)
        StatusPill(label, tone)
        maintenanceStatus(d.maintenanceDueOn)?.let { StatusPill(it.first, it.second) }
        if (d.openDefects > 0) StatusPill("Otwarte usterki: ${d.openDefects}", Tone.BAD)
    }
}
