package pl.dranetec.edziennik.data

import android.content.Context
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import kotlin.coroutines.cancellation.CancellationException

/**
 * Outbox offline. Zgloszenie jest zapisywane lokalnie jako plik JSON; wysylka
 * upload'ow zdjec/podpisu + RPC odbywa sie pozniej.
 */
class Outbox(context: Context, private val api: Api) {

    private val root = File(context.filesDir, "outbox").apply { mkdirs() }

    /** Katalog plikow (podpis, zdjecia) danego zgloszenia; tworzony w razie potrzeby. */
    fun dir(entryId: String): File = File(root, entryId).apply { mkdirs() }

    fun list(): List<PendingEntry> {
        // listFiles returns null when the directory can't be read, which yields an empty list.
        // Per-entry subdirectories are excluded.
        val files = root.listFiles { f -> f.isFile && f.name.endsWith(".json") } ?: return emptyList()
        return files.mapNotNull {
            try {
                api.json.decodeFromString(PendingEntry.serializer(), it.readText())
            } catch (ex: Exception) {
                // Files that fail to decode are skipped but stay on disk.
                null
            }
        }.sortedBy { it.performedAt }
    }

    fun save(e: PendingEntry) {
        File(root, "${e.id}.json").writeText(api.json.encodeToString(PendingEntry.serializer(), e))
    }

    fun remove(id: String) {
        File(root, "$id.json").delete()
        File(root, id).deleteRecursively()
    }

    /**
     * Probuje wyslac zgloszenie (upload podpisu i zdjec, potem RPC submit_log_entry).
     * Po sukcesie usuwa je z outboxa, po bledzie zapisuje je z komunikatem bledu.
     * Zwraca null przy sukcesie, komunikat bledu przy porazce.
     */
    suspend fun send(e: PendingEntry): String? {
        val dir = dir(e.id)
        try {
            val sigPath = "${e.companyId}/log/${e.id}/podpis.png"
            api.upload(sigPath, File(dir, e.signatureFile).readBytes(), "image/png")

            val items = e.items.map { item ->
                var photoPath: String? = null
                // Without a photo, photo_path is sent as null.
                if (item.photoFile != null) {
                    photoPath = "${e.companyId}/log/${e.id}/${item.photoFile}"
                    api.upload(photoPath, File(dir, item.photoFile).readBytes(), "image/jpeg")
                }
                buildJsonObject {
                    put("checklist_item_id", item.checklistItemId)
                    put("position", item.position)
                    put("item_text", item.text)
                    put("result", item.result)
                    put("comment", item.comment)
                    put("photo_path", photoPath)
                }
            }
            val payload = buildJsonObject {
                put("p_id", e.id)
                put("p_client_id", e.id)
                put("p_device", e.deviceId)
                put("p_result", e.result)
                put("p_note", e.note)
                put("p_performed_at", e.performedAt)
                put("p_signature_path", sigPath)
                put("p_items", JsonArray(items))
            }
            api.rpc("submit_log_entry", payload)
            // Removal happens only after the RPC succeeds, so a failed upload or RPC leaves the
            // JSON and files for a retry, which builds the same paths from companyId and id.
            remove(e.id)
            return null
        } catch (ex: ApiException) {
            // Permanent API errors mark the entry blocked, and sendAll then skips it. Other
            // exceptions keep the existing blocked flag.
            save(e.copy(lastError = ex.message, blocked = ex.isPermanent))
            return ex.message ?: "Nie wysłano"
        } catch (ex: CancellationException) {
            // Cancellation is no send error: the entry stays as it was and sendAll stops.
            throw ex
        } catch (ex: Exception) {
            save(e.copy(lastError = ex.message))
            return ex.message ?: "Nie wysłano"
        }
    }

    /** Wysyla wszystkie niezablokowane kopie. Zwraca liczbe wyslanych. */
    suspend fun sendAll(): Int {
        var ok = 0
        // Entries are sent one by one, oldest performedAt first. A failure does not stop the rest.
        for (e in list().filter { !it.blocked }) {
            if (send(e) == null) ok++
        }
        return ok
    }
}
