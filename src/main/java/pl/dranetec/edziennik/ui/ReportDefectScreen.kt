/*
 * Compose screen where a user describes a defect in a device, optionally attaches a camera photo,
 * and submits it through the view model. The description field and the quick-pick rows both write
 * to one text state. The camera result is compressed and decoded off the main thread into photo
 * and preview. send checks the text, calls vm.reportDefect with a client id that stays fixed while
 * the screen is remembered, then navigates back on success or shows the ApiException message; busy
 * disables the photo and send buttons meanwhile.
 */
package pl.dranetec.edziennik.ui

import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.dranetec.edziennik.data.ApiException
import pl.dranetec.edziennik.data.Images

/**
 * Preset phrases shown as tappable rows; tapping one fills or extends the description.
 */
private val QUICK = listOf(
    "Wyciek oleju", "Nie działa hamulec", "Uszkodzona opona/koło",
    "Nie działa sygnał dźwiękowy", "Uszkodzony łańcuch/lina", "Nie działają światła",
)

@Composable
fun ReportDefectScreen(vm: AppViewModel, deviceId: String, companyId: String, deviceName: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var text by remember { mutableStateOf("") }
    var photo by remember { mutableStateOf<ByteArray?>(null) }
    var preview by remember { mutableStateOf<Bitmap?>(null) }
    var tempPhoto by remember { mutableStateOf<Pair<File, Uri>?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Remembered across recompositions, so a retry after a failed send passes the same id again.
    val clientId = remember { UUID.randomUUID().toString() }

    // The callback reads the tempPhoto pair stored just before launch. A cancelled capture (ok
    // false) leaves the earlier photo in place. The preview is decoded from the compressed bytes,
    // with 800 passed to Images.decode, and a thrown exception becomes a toast instead of an error
    // message.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val t = tempPhoto
        if (ok && t != null) scope.launch {
            try {
                val c = withContext(Dispatchers.Default) { Images.compress(ctx, t.second) }
                photo = c
                preview = withContext(Dispatchers.Default) { Images.decode(c, 800) }
            } catch (e: Exception) {
                Toast.makeText(ctx, "Nie dodano zdjęcia: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    fun send() {
        // The check uses the trimmed length, so " ab " (two characters after trimming) is rejected
        // here even though the send button, which only checks isNotBlank, is enabled.
        if (text.trim().length < 3) { error = "Opisz krótko, co jest nie tak."; return }
        busy = true; error = null
        // On success the toast is shown and vm.back runs before busy is cleared. An ApiException
        // puts its message in error, which ErrorBox shows below.
        scope.launch {
            try {
                vm.reportDefect(deviceId, companyId, text.trim(), photo, clientId)
                Toast.makeText(ctx, "Zgłoszono usterkę – kierownik i konserwator dostali powiadomienie.", Toast.LENGTH_LONG).show()
                vm.back()
            } catch (e: ApiException) { error = e.message }
            busy = false
        }
    }

    Column(Modifier.fillMaxSize().background(Brand.screenGradient).imePadding()) {
        TopBar("Zgłoś usterkę", deviceName, { vm.back() })
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Gap,
        ) {
            InfoBox("Do czasu usunięcia usterki nie używaj urządzenia, jeśli może to być niebezpieczne.", Tone.ATT)
            SectionTitle("Co się dzieje?")
            OutlinedTextField(
                text, { if (it.length <= 2000) text = it }, Modifier.fillMaxWidth(),
                placeholder = { Text("Opisz usterkę") },
                minLines = 4,
            )

            Muted("Szybki wybór (dopisz szczegóły):")
            QUICK.forEach { q ->
                Text(
                    q,
                    Modifier.fillMaxWidth().background(Brand.surface2, RoundedCornerShape(10.dp))
                        .clickable { text = if (text.isBlank()) q else "$text, ${q.lowercase()}" }
                        .padding(horizontal = 12.dp, vertical = 9.dp),
                    color = Brand.ink2, fontSize = 14.sp,
                )
            }

            SectionTitle("Zdjęcie (zalecane)")
            preview?.let {
                Image(
                    it.asImageBitmap(), "Zdjęcie usterki",
                    Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(14.dp)),
                    contentScale = ContentScale.Crop,
                )
            }
            OutlinedButton(
                onClick = { val t = newPhotoTarget(ctx); tempPhoto = t; camera.launch(t.second) },
                modifier = Modifier.fillMaxWidth(), enabled = !busy,
            ) { Text(if (photo == null) "📷 Zrób zdjęcie" else "Zrób inne zdjęcie") }

            error?.let { ErrorBox(it) }
            GradientButton(
                "Wyślij zgłoszenie",
                { send() },
                enabled = !busy && text.isNotBlank(), busy = busy,
            )
            Text(
                "Zgłoszenie zobaczy kierownik i konserwator urządzenia. Dostaniesz powiadomienie, gdy usterka zostanie usunięta.",
                color = Brand.muted, fontSize = 13.sp, fontWeight = FontWeight.Normal,
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}
