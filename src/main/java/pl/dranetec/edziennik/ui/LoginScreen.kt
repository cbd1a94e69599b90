/*
 * Compose screens for signing in, recovering a password and then picking a company membership.
 * LoginScreen keeps its form state in remembered variables. Its two local functions check the
 * input, set busy, and launch a coroutine that calls vm.api, writing any failure into error. A
 * resetMode flag swaps the card between the sign-in form and the recovery form, and both forms
 * share the same email and error state. CompaniesScreen shows vm.memberships and passes the tapped
 * one to vm.choose. roleName turns role codes into Polish labels.
 */
package pl.dranetec.edziennik.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import pl.dranetec.edziennik.R
import pl.dranetec.edziennik.data.ApiException

@Composable
fun LoginScreen(vm: AppViewModel) {
    // Both modes read and write this value, so an address typed on the sign-in form is already
    // filled in when the user opens the recovery form.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // A null value hides the error box. Both modes share it, so every mode switch clears it to
    // stop a message from one form showing on the other.
    var error by remember { mutableStateOf<String?>(null) }
    // tryb "nie pamiętam hasła": to samo okno, inny tytuł i przycisk
    var resetMode by remember { mutableStateOf(false) }
    // Holds the trimmed address after a successful recovery request. While it is non-null, the
    // recovery card shows the confirmation text instead of the form.
    var resetSent by remember { mutableStateOf<String?>(null) }
    // The scope is tied to this composition, so coroutines launched from it are cancelled when
    // LoginScreen leaves the composition.
    val scope = rememberCoroutineScope()

    fun sendReset() {
        val e = email.trim()
        if (!e.matches(Regex("^\\S+@\\S+\\.\\S+$"))) {
            error = "Podaj adres e-mail, na który masz konto"
            return
        }
        // busy is set before the launch and cleared only at the end of the coroutine, so it covers
        // the whole network call.
        busy = true; error = null
        scope.launch {
            try {
                vm.api.recoverPassword(e)
                resetSent = e
            } catch (ex: ApiException) {
                // A 429 status gets a fixed wait-and-retry message. Any other ApiException shows
                // its own message.
                error = if (ex.status == 429) "Zbyt wiele prób. Odczekaj minutę i spróbuj ponownie." else ex.message
            } catch (ex: Exception) {
                error = ex.message ?: "Nie udało się wysłać linku – sprawdź internet"
            }
            // This runs after success and after both caught failure types.
            busy = false
        }
    }

    // Only blank fields are rejected here. Unlike sendReset, the email is passed to signIn
    // untrimmed and without a format check.
    fun submit() {
        if (email.isBlank() || password.isBlank()) { error = "Podaj e-mail i hasło"; return }
        busy = true; error = null
        scope.launch {
            try {
                vm.api.signIn(email, password)
                // The view model is told about the login only if signIn returned without throwing.
                vm.onLoggedIn()
            } catch (e: ApiException) {
                error = e.message
            } catch (e: Exception) {
                error = e.message ?: "Nie udało się zalogować"
            }
            busy = false
        }
    }

    // verticalScroll together with imePadding lets the centred content scroll when the on-screen
    // keyboard takes up part of the height.
    Column(
        Modifier
            .fillMaxSize()
            .background(Brand.screenGradient)
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(40.dp))
        Image(
            painter = painterResource(R.drawable.logo_full),
            contentDescription = "Demopanel.example",
            modifier = Modifier.width(250.dp).height(125.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.height(10.dp))
        Text("e-DZIENNIK KONSERWATORA", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = Brand.primary)
        Spacer(Modifier.height(28.dp))

        Card(large = true) {
            Column {
                // resetMode only decides which form the card shows. The email, password and busy
                // values stay the same across the switch.
                if (resetMode) {
                    Text("Nie pamiętasz hasła?", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = Brand.ink)
                    Spacer(Modifier.height(4.dp))
                    // Until a recovery request succeeds, the email field and send button are
                    // shown. After that, only the confirmation box is shown.
                    if (resetSent == null) {
                        Muted("Podaj swój e-mail. Wyślemy link do ustawienia nowego hasła.")
                        Spacer(Modifier.height(18.dp))
                        OutlinedTextField(
                            value = email,
                            onValueChange = { email = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Adres e-mail") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
                            singleLine = true,
                        )
                        if (error != null) {
                            Spacer(Modifier.height(12.dp))
                            ErrorBox(error!!)
                        }
                        Spacer(Modifier.height(20.dp))
                        GradientButton("Wyślij link", { sendReset() }, busy = busy)
                    } else {
                        Spacer(Modifier.height(10.dp))
                        // resetSent is built into the text, so the user sees the exact trimmed
                        // address the link was requested for.
                        InfoBox(
                            "Jeśli konto " + resetSent + " istnieje, wysłaliśmy na nie link do ustawienia nowego hasła. " +
                                "Otwórz maila od Demopanel (sprawdź też folder SPAM), kliknij link, ustaw hasło i wróć tutaj, żeby się zalogować. " +
                                "Link działa przez godzinę.",
                            Tone.OK,
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    // Clearing resetSent here means the next visit to recovery mode starts at the
                    // form again, not at the old confirmation.
                    TextButton(onClick = { resetMode = false; resetSent = null; error = null }, modifier = Modifier.fillMaxWidth()) {
                        Text("← Wróć do logowania", color = Brand.muted)
                    }
                } else {
                    Text("Zaloguj się", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = Brand.ink)
                    Spacer(Modifier.height(4.dp))
                    Muted("Tym samym kontem co w panelu – na adres, na który przyszło zaproszenie.")
                    Spacer(Modifier.height(18.dp))

                    // A missing server configuration only adds a warning. The fields and the
                    // sign-in button stay on screen, and submit does not check this flag.
                    if (!vm.api.configured) {
                        ErrorBox("Aplikacja nie ma adresu serwera. Uzupełnij plik supabase.properties i zbuduj ją ponownie.")
                        Spacer(Modifier.height(12.dp))
                    }

                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Adres e-mail") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                        singleLine = true,
                    )
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Hasło") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                    )
                    if (error != null) {
                        Spacer(Modifier.height(12.dp))
                        ErrorBox(error!!)
                    }
                    Spacer(Modifier.height(20.dp))
                    GradientButton("Zaloguj się", { submit() }, busy = busy)
                    Spacer(Modifier.height(6.dp))
                    // Entering recovery mode clears the sign-in error but keeps the typed email.
                    TextButton(onClick = { resetMode = true; error = null }, modifier = Modifier.fillMaxWidth()) {
                        Text("Nie pamiętam hasła", color = Brand.primary)
                    }
                }
            }
        }

        Spacer(Modifier.height(24.dp))
        // The context is read here during composition because the onClick lambda below is not
        // composable and cannot read LocalContext itself.
        val ctx = LocalContext.current
        TextButton(onClick = { openUrl(ctx, "https://demopanel.example/polityka-prywatnosci/") }) {
            Text("Polityka prywatności", color = Brand.primary, fontSize = 13.sp)
        }
        Text("© Demopanel.example", color = Brand.faint, fontSize = 12.sp)
    }
}

/**
 * Shows one tappable card per membership with the company name and its role labels. A tap passes
 * that membership to vm.choose, and the top bar offers vm.logout.
 */
@Composable
fun CompaniesScreen(vm: AppViewModel) {
    Column(Modifier.fillMaxSize().background(Brand.screenGradient)) {
        // The session email may be null here, and it is passed to TopBar as it is.
        TopBar("Wybierz firmę", vm.api.session?.email) {
            TextButton(onClick = { vm.logout() }) { Text("Wyloguj", color = Brand.primary) }
        }
        Column(Modifier.padding(16.dp), verticalArrangement = Gap) {
            // Every membership is laid out at once in a plain Column, in the order of
            // vm.memberships.
            vm.memberships.forEach { m ->
                Card(onClick = { vm.choose(m) }) {
                    Column {
                        Text(m.companyName, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, color = Brand.ink)
                        // Roles are joined with a comma. For example, ["manager", "technician"]
                        // becomes "kierownik, konserwator".
                        Muted(m.roles.joinToString(", ") { r -> roleName(r) })
                    }
                }
            }
        }
    }
}

/**
 * Known codes map to Polish labels. Any other code is returned unchanged, so "auditor" shows as
 * "auditor".
 */
fun roleName(r: String) = when (r) {
    "technician" -> "konserwator"; "manager" -> "kierownik"; "company_admin" -> "administrator"; "employee" -> "pracownik"; else -> r
}
