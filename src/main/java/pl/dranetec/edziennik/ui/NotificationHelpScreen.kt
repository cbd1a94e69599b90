/*
 * Builds a checklist screen that shows whether the phone will deliver reminder notifications and
 * helps the user fix each blocker. A health snapshot from Reminders.health drives the status card
 * and three numbered StepCards. The buttons on those cards go through open, which launches a
 * system settings intent and falls back to app details or shows a toast. Brand-specific manual
 * steps come from brandSteps, and a test-notification button closes the list. The snapshot is
 * cached and re-read only when the local tick or vm.resumeTick changes, and every new snapshot
 * triggers vm.reportAppStatus.
 */
package pl.dranetec.edziennik.ui

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.dranetec.edziennik.push.Reminders

/**
 * The when has no else branch, so as an expression it compiles only if these five branches cover
 * every PhoneBrand value; adding a brand needs a new branch here. List order matters because the
 * screen labels the entries a), b), c) by index.
 */
fun brandSteps(b: PhoneBrand): List<String> = when (b) {
    PhoneBrand.SAMSUNG -> listOf(
        "Ustawienia → Aplikacje → Nadzoruj → Bateria → zaznacz „Bez ograniczeń”.",
        "Ustawienia → Pielęgnacja baterii i urządzenia → Bateria → Limity użycia w tle: Nadzoruj nie może być na listach „Aplikacje uśpione” ani „Aplikacje w głębokim uśpieniu” (jeśli jest – usuń ją).",
        "W tym samym miejscu dodaj Nadzoruj do „Aplikacje, które nigdy nie są usypiane”.",
    )
    PhoneBrand.XIAOMI -> listOf(
        "Ustawienia → Aplikacje → Zarządzaj aplikacjami → Nadzoruj.",
        "Włącz „Autostart”.",
        "Oszczędzanie baterii → wybierz „Bez ograniczeń”.",
        "Powiadomienia → włącz „Pokazuj powiadomienia” i kategorię „Terminy i usterki”.",
        "W widoku ostatnich aplikacji przytrzymaj Nadzoruj i stuknij kłódkę – telefon nie zamknie jej przy czyszczeniu pamięci.",
    )
    PhoneBrand.HUAWEI -> listOf(
        "Ustawienia → Bateria → Uruchamianie aplikacji → Nadzoruj.",
        "Wyłącz „Zarządzaj automatycznie”.",
        "W oknie, które się pokaże, włącz wszystkie trzy: Autostart, Uruchamianie pośrednie, Działanie w tle.",
        "Ustawienia → Aplikacje → Nadzoruj → Powiadomienia → włącz „Zezwalaj na powiadomienia”.",
    )
    PhoneBrand.OPPO -> listOf(
        "Ustawienia → Aplikacje → Zarządzanie aplikacjami → Nadzoruj.",
        "Użycie baterii → włącz „Zezwalaj na działanie w tle” i „Zezwalaj na autostart”.",
        "Powiadomienia → włącz „Zezwalaj na powiadomienia”.",
    )
    PhoneBrand.OTHER -> listOf(
        "Ustawienia → Aplikacje → Nadzoruj → Bateria (lub „Użycie baterii przez aplikację”) → „Bez ograniczeń”.",
        "Ustawienia → Aplikacje → Nadzoruj → Powiadomienia → włącz powiadomienia i kategorię „Terminy i usterki”.",
    )
}

// Opens a settings screen; falls back to the second intent when the first one is unavailable.
private fun open(ctx: Context, intent: Intent, fallback: Intent? = null) {
    try {
        // addFlags changes the passed intent itself. NEW_TASK lets startActivity succeed when ctx
        // is not an Activity context.
        ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        // The retry passes no fallback of its own, so at most one extra attempt is made. If the
        // fallback also has no handler, the toast below is shown.
        if (fallback != null) {
            open(ctx, fallback)
        } else {
            Toast.makeText(
                ctx,
                "Nie udało się otworzyć ustawień – zrób to ręcznie według kroków poniżej.",
                Toast.LENGTH_LONG,
            ).show()
        }
    } catch (e: SecurityException) {
        // A SecurityException only retries with the fallback. When none is given, the call ends
        // with no message to the user.
        if (fallback != null) {
            open(ctx, fallback)
        }
    }
}

@Composable
fun NotificationHelpScreen(vm: AppViewModel) {
    val ctx = LocalContext.current
    // This is a local refresh counter. Incrementing it changes a remember key, so the health
    // snapshot below is read again.
    var tick by remember { mutableStateOf(0) }
    // The snapshot is kept across recompositions and recomputed only when tick or vm.resumeTick
    // changes. Without these keys the screen would keep showing the state from its first
    // composition.
    val h = remember(tick, vm.resumeTick) { Reminders.health(ctx) }
    // The brand is detected once when the screen enters composition and is never re-evaluated
    // afterwards.
    val brand = remember { PhoneBrand.detect() }

    // The effect runs on first composition and restarts whenever h is not equal to the previous
    // key. Each re-read that yields a different snapshot therefore reports status again.
    LaunchedEffect(h) { vm.reportAppStatus() }

    Column(Modifier.fillMaxSize().background(Brand.screenGradient)) {
        // The subtitle and the status card below both switch on h.ok.
        TopBar(
            "Powiadomienia na telefonie",
            if (h.ok) "wszystko ustawione" else "do ustawienia",
            onBack = { vm.back() },
        )
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Gap,
        ) {
            // status
            Card(alert = !h.ok) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        if (h.ok) "Powiadomienia są ustawione prawidłowo ✓"
                        else "Telefon może blokować przypomnienia",
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 16.sp,
                        color = if (h.ok) Brand.ok else Brand.att,
                    )
                    Muted(
                        if (h.ok)
                            "Przypomnienia o kończących się uprawnieniach, badaniach i usterkach pojawią się w pasku powiadomień."
                        else
                            "Wykonaj kroki oznaczone na czerwono. Po powrocie z ustawień stan odświeży się sam.",
                    )
                }
            }

            // Steps 1–3 read h.permission, h.channel and h.battery in that order. Steps 1 and 2
            // open the same notification settings, with app details as the fallback.
            StepCard(
                1, h.permission, "Zezwól na powiadomienia",
                "Włącz „Pokazuj powiadomienia” dla aplikacji Nadzoruj.",
                "Otwórz ustawienia powiadomień",
            ) { open(ctx, Reminders.notificationSettings(ctx), Reminders.appDetails(ctx)) }

            StepCard(
                2, h.channel, "Włącz kategorię „Terminy i usterki”",
                "W ustawieniach powiadomień aplikacji ta kategoria musi być włączona – to w niej przychodzą przypomnienia.",
                "Otwórz ustawienia powiadomień",
            ) { open(ctx, Reminders.notificationSettings(ctx), Reminders.appDetails(ctx)) }

            // The battery optimisation request falls back to app details when no activity handles
            // it or launching it is refused.
            StepCard(
                3, h.battery, "Wyłącz oszczędzanie baterii dla aplikacji",
                "Bez tego telefon usypia aplikację i przypomnienia przychodzą z wielogodzinnym opóźnieniem. Na liście przełącz na „Wszystkie aplikacje”, znajdź Nadzoruj i wybierz „Nie optymalizuj” (lub „Bez ograniczeń”).",
                "Otwórz optymalizację baterii",
            ) { open(ctx, Reminders.batteryRequest(ctx), Reminders.appDetails(ctx)) }

            Card {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The number 4 is hard-coded to follow the three StepCards above. Reordering
                    // or adding steps means renumbering here and in the step 5 card.
                    Text("4. Ustawienia producenta – ${brand.label}", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                    Muted("Niektóre telefony mają dodatkowe blokady działania w tle. Sprawdź po kolei:")
                    brandSteps(brand).forEachIndexed { i, s ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // Adding the index to the Char 'a' gives the next letter. For example,
                            // i = 0 gives "a)" and i = 4 gives "e)", the last label for the five
                            // Xiaomi steps.
                            Text("${'a' + i})", fontWeight = FontWeight.SemiBold, fontSize = 14.sp, color = Brand.primary)
                            Text(s, fontSize = 14.sp, color = Brand.ink2, modifier = Modifier.weight(1f))
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // The Xiaomi button names an explicit component. If that activity is
                        // missing, the ActivityNotFoundException path opens app details instead.
                        if (brand == PhoneBrand.XIAOMI) {
                            OutlinedButton(onClick = {
                                val i = Intent().setComponent(
                                    ComponentName(
                                        "com.miui.securitycenter",
                                        "com.miui.permcenter.autostart.AutoStartManagementActivity",
                                    )
                                )
                                open(ctx, i, Reminders.appDetails(ctx))
                            }) { Text("Otwórz ustawienia Xiaomi") }
                        }
                        // There is no fallback here, so a failure shows the manual-steps toast
                        // from open.
                        OutlinedButton(onClick = { open(ctx, Reminders.appDetails(ctx)) }) {
                            Text("Informacje o aplikacji")
                        }
                    }
                }
            }

            Card {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("5. Sprawdź", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                    Muted("Wyślij powiadomienie testowe – powinno pojawić się od razu w pasku u góry ekranu.")
                    // Reminders.showTest returns false when it could not post, and the user is
                    // then pointed to step 1.
                    GradientButton(
                        "Wyślij powiadomienie testowe",
                        onClick = {
                            if (!Reminders.showTest(ctx)) {
                                Toast.makeText(
                                    ctx, "Powiadomienia są zablokowane – wykonaj krok 1.", Toast.LENGTH_LONG,
                                ).show()
                            }
                            tick++
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }

            Muted("Nawet gdy telefon zablokuje powiadomienia, przypomnienia przyjdą e-mailem i będą widoczne pod dzwonkiem w aplikacji.")
        }
    }
}

@Composable
private fun StepCard(n: Int, ok: Boolean, title: String, text: String, btn: String, onClick: () -> Unit) {
    // The single ok flag controls the alert styling, the circle colour, the number-or-checkmark
    // badge, the pill text and whether the button appears.
    Card(alert = !ok) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(26.dp).background(if (ok) Brand.ok else Brand.bad, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // The step number is visible only while the check fails. Once it passes, the
                    // checkmark replaces it.
                    Text(if (ok) "✓" else "$n", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                Text(title, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, modifier = Modifier.weight(1f))
                StatusPill(if (ok) "włączone" else "wyłączone", if (ok) Tone.OK else Tone.BAD)
            }
            Text(text, fontSize = 14.sp, color = Brand.ink2)
            // The action button is removed when the step passes, so onClick can only fire for a
            // failing check.
            if (!ok) {
                OutlinedButton(onClick) { Text(btn) }
            }
        }
    }
}
