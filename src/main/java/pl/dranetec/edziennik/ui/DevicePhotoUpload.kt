/*
 * Compresses the image at the given Uri, uploads it under a path built from the device's company
 * and id, then inserts a device_photos row that points at that path. On success it shows a toast
 * and increments the reload counter. Any exception shows its message in a toast instead.
 */
package pl.dranetec.edziennik.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import pl.dranetec.edziennik.data.Device
import pl.dranetec.edziennik.data.Images

suspend fun uploadDevicePhoto(context: Context, device: Device, vm: AppViewModel, t: Pair<File, Uri>, reload: MutableIntState, uploading: MutableState<Boolean>) {
    val (_, uri) = t
    try {
        // Compression runs on the Default dispatcher so the CPU work stays off the caller's
        // thread.
        val bytes = withContext(Dispatchers.Default) { Images.compress(context, uri) }
        // The millisecond timestamp keeps names distinct per upload, e.g. company 5, device 12
        // gives 5/devices/12/zdjecia/<millis>.jpg.
        val path = "${device.companyId}/devices/${device.id}/zdjecia/${System.currentTimeMillis()}.jpg"
        vm.api.upload(path, bytes, "image/jpeg")
        // The row is inserted only after the upload returns, so a failed upload writes no record;
        // created_by is null without a session.
        vm.api.insert("device_photos", buildJsonObject {
            put("company_id", device.companyId)
            put("device_id", device.id)
            put("path", path)
            put("created_by", vm.api.session?.userId)
        })
        Toast.makeText(context, "Dodano zdjęcie urządzenia", Toast.LENGTH_SHORT).show(); reload.intValue++
    } catch (e: Exception) {
        Toast.makeText(context, "Nie dodano zdjęcia: ${e.message}", Toast.LENGTH_LONG).show()
    }
    // The temporary camera file is removed whether or not the upload succeeded
    t.first.delete(); uploading.value = false
}
