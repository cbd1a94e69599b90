/*
 * Shows a button that marks a defect resolved by patching its log_defects row with the trimmed
 * note and repairer. The saving flag disables the button while the request runs. On success it
 * clears the resolving selection and increments the reload counter. An ApiException is shown as a
 * toast.
 */
package pl.dranetec.edziennik.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import pl.dranetec.edziennik.data.ApiException
import pl.dranetec.edziennik.data.Defect

@Composable
fun DeviceResolveButton(vm: AppViewModel, defect: Defect, note: MutableState<String>, repairer: MutableState<String>, context: Context, reload: MutableIntState, resolving: MutableState<Defect?>, saving: MutableState<Boolean>, scope: CoroutineScope) {
    // saving is set before the coroutine starts, so the button is disabled on the next
    // recomposition.
    Button(onClick = { saving.value = true; scope.launch {
        try {
            // Blank note or repairer is sent as null
            vm.api.patch("log_defects", "id=eq.${defect.id}", buildJsonObject {
                put("status", "resolved")
                put("resolution_note", note.value.trim().ifBlank { null })
                put("repaired_by", repairer.value.trim().ifBlank { null })
            })
            resolving.value = null
            reload.intValue++
        } catch (e: ApiException) { Toast.makeText(context, e.message, Toast.LENGTH_LONG).show() }
        // Reached after success or a caught ApiException, which re-enables the button.
        saving.value = false
    } }, enabled = !saving.value) { Text("Zamknij usterkę") }
}
