/*
 * Runs as a WorkManager job in which each early exit returns success, so WorkManager schedules no
 * retry. Only a failed claim with status 0 asks for another attempt.
 */
package pl.dranetec.edziennik.push

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import pl.dranetec.edziennik.BuildConfig
import pl.dranetec.edziennik.data.Api
import pl.dranetec.edziennik.data.ApiException
import pl.dranetec.edziennik.data.PushItem
import pl.dranetec.edziennik.data.SessionStore

/**
 * Odbiera z Supabase niewysłane przypomnienia (kontrakt
 * `claim_push_notifications`) i wyświetla je systemową notyfikacją.
 * Bez sesji, konfiguracji lub uprawnienia kończy się cichym sukcesem.
 */
class ReminderWorker(ctx: Context, params: WorkerParameters) :
  CoroutineWorker(ctx, params) {

  override suspend fun doWork(): Result {
    val app = applicationContext

    val store = SessionStore(app)
    // The session is checked before any client is built, so signed-out users cause no network
    // call.
    if (store.loadSession() == null) return Result.success()

    // trimEnd strips every trailing slash from the base URL, so a value ending in "/" loses it.
    val api = Api(BuildConfig.SUPABASE_URL.trimEnd('/'), BuildConfig.SUPABASE_KEY, store, background = true)
    if (!api.configured) return Result.success()
    if (!Reminders.permitted(app)) return Result.success()

    // Asks for at most 20 items per run. Only ApiException is caught here, so decoding errors
    // propagate out of doWork.
    val items = try {
      api.json.decodeFromJsonElement(
        ListSerializer(PushItem.serializer()),
        api.rpc("claim_push_notifications", buildJsonObject { put("p_limit", 20) }),
      )
    } catch (e: ApiException) {
      // status 0 → ponów; pozostałe błędy → zakończ bez ponawiania
      return if (e.status == 0) Result.retry() else Result.success()
    }

    // Reached only after a successful claim. The run then reports success whatever the list holds.
    Reminders.show(app, items)
    return Result.success()
  }
}
