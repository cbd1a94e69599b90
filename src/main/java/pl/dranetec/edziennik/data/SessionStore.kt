/*
 * Persists the signed-in session, selected company, notification flag and installation id in one
 * private preferences file, and a string cache in a second file. Sessions are stored as JSON under
 * a single key. All writes use apply(), so they reach disk asynchronously.
 */
package pl.dranetec.edziennik.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import kotlinx.serialization.json.Json

class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("edziennik", Context.MODE_PRIVATE)
    /**
     * Lets stored session JSON with extra keys still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun loadSession(): Session? {
        val raw = prefs.getString("session", null) ?: return null
        // Any decode failure yields null instead of throwing, so callers see it as no session.
        return try { json.decodeFromString(Session.serializer(), raw) } catch (e: Exception) { null }
    }

    fun saveSession(s: Session?) {
        prefs.edit().apply {
            // Saving null also drops the stored company, so clearing the session resets companyId
            // to null, while the cache file is left untouched.
            if (s == null) { remove("session"); remove("company") } else putString("session", json.encodeToString(Session.serializer(), s))
        }.apply()
    }

    /** Whether the user has already been asked about notifications. */
    var askedNotifications: Boolean
        get() = prefs.getString("asked_notifications", null) == "1"
        set(v) { prefs.edit().putString("asked_notifications", if (v) "1" else null).apply() }

    /** Stable per-installation UUID, generated and stored on first use. */
    val installationId: String get() {
        var id = prefs.getString("installation_id", null)
        if (id == null) { id = UUID.randomUUID().toString(); prefs.edit().putString("installation_id", id).apply() }
        return id
    }

    var companyId: String?
        get() = prefs.getString("company", null)
        set(v) { prefs.edit().putString("company", v).apply() }

    // ---- key/value cache persisted to a separate prefs file ----
    private val cache = context.getSharedPreferences("edziennik-cache", Context.MODE_PRIVATE)

    fun cacheGet(key: String): String? = cache.getString(key, null)
    fun cachePut(key: String, value: String) { cache.edit().putString(key, value).apply() }
    /**
     * Clears only the cache file; the session and other settings stay.
     */
    fun cacheClear() { cache.edit().clear().apply() }
}
