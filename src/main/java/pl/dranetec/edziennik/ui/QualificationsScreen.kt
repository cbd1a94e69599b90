/*
 * Shows the signed-in employee's current qualifications as cards, each with a validity status
 * pill. A LaunchedEffect fetches the list once per employee ID and writes either `quals` or
 * `error`. The Column reads those two state values to pick between an error box, a loading
 * indicator, an empty-state message and the cards. A null `quals` means "not loaded yet", and an
 * empty list means "nothing to show".
 */
package pl.dranetec.edziennik.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.builtins.ListSerializer
import pl.dranetec.edziennik.data.ApiException
import pl.dranetec.edziennik.data.Qualification

/** Aktualne uprawnienia pracownika z ich ważnością. */
@Composable
fun QualificationsScreen(vm: AppViewModel) {
    // The membership can be null, so every use below goes through `?.`.
    val m = vm.membership
    // Null is the loading state: the spinner shows only while both this and `error` are null.
    var quals by remember { mutableStateOf<List<Qualification>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on the employee ID, so switching membership re-runs the fetch. With no employee, the
    // list is set to empty at once, so the screen shows the empty message rather than loading
    // forever.
    LaunchedEffect(m?.employeeId) {
        val emp = m?.employeeId ?: run { quals = emptyList(); return@LaunchedEffect }
        try {
            // Asks only for current rows of this employee, sorted by `valid_until` ascending with
            // nulls last. The soonest-expiring entries come first and open-ended ones come last.
            quals = vm.api.get(
                "v_qualifications?select=id,type_name,category,number,scope,issued_on,valid_until,days_left&employee_id=eq.$emp&is_current=eq.true&order=valid_until.asc.nullslast",
                ListSerializer(Qualification.serializer()),
            )
        } catch (e: ApiException) { error = e.message }
    }

    // Only ApiException is caught. Its message goes to `error` while `quals` stays null, which
    // leaves no cards and no spinner.
    Column(Modifier.fillMaxSize().background(Brand.screenGradient)) {
        TopBar("Moje uprawnienia", m?.companyName, onBack = { vm.back() })
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Gap,
        ) {
            // A local copy lets the null checks below smart-cast a delegated state value.
            val list = quals
            error?.let { ErrorBox(it) }
            if (list == null && error == null) Loading()
            else if (list != null && list.isEmpty()) Muted("Brak wpisanych uprawnień.")
            // `orEmpty` renders nothing while loading or after an error, so no separate branch is
            // needed.
            list.orEmpty().forEach { q ->
                Card {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(q.typeName, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, color = Brand.ink)
                        // `qualificationStatus` turns the expiry date into a pair of label and
                        // tone, which is destructured straight into the pill.
                        val (label, tone) = qualificationStatus(q.validUntil)
                        StatusPill(label, tone)
                        Row(Modifier.fillMaxWidth()) {
                            Column(Modifier.weight(1f)) {
                                Fact("Kategoria", q.category)
                                Fact("Wydane", q.issuedOn?.let { formatDay(it) })
                            }
                            Column(Modifier.weight(1f)) {
                                Fact("Numer", q.number)
                                // A null expiry shows as "bezterminowo" instead of a blank fact.
                                // Other facts pass null through, so Fact takes nullable values.
                                Fact("Ważne do", q.validUntil?.let { formatDay(it) } ?: "bezterminowo")
                            }
                        }
                        // The scope row is added only when a scope exists.
                        q.scope?.let { Fact("Zakres", it) }
                    }
                }
            }
        }
    }
}
