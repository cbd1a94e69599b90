package pl.dranetec.edziennik.data

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Klient PostgREST backendu (Supabase-kompatybilny) – bez żadnych SDK, samym
 * OkHttp. Trzyma sesję (JWT + refresh) i sam odświeża access token.
 */
class Api(
    private val baseUrl: String,
    private val apiKey: String,
    private val store: SessionStore,
    private val background: Boolean = false,
) {
    /**
     * Decoding ignores fields the server adds, and turns nulls for non-nullable fields that have
     * defaults into those defaults. Encoding leaves out null values but writes default values, so
     * request bodies built from models always carry every field.
     */
    val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true; coerceInputValues = true }
    /**
     * One shared client serves every call. Connecting may take up to 15 s, each read 30 s and each
     * write 60 s, and upload and download use the same limits.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()
    /**
     * Every JSON body is sent with this type. Only upload uses the content type the caller passes
     * in.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * The refresh runs under this lock, so coroutines sharing this instance do not spend the same
     * refresh token twice. A caller that waited re-checks expiry inside the lock and finds the
     * session already renewed.
     */
    private val refreshLock = Mutex()

    /**
     * The session is read from the store once, when the object is built. Only saveTokens, signOut
     * and the disk adoption in freshToken change it afterwards.
     */
    var session: Session? = store.loadSession()
        private set

    /** Backend skonfigurowany (endpoint https + klucz). */
    val configured: Boolean get() = baseUrl.startsWith("https://") && apiKey.isNotBlank()

    // --- Auth ----------------------------------------------------------------

    suspend fun signIn(email: String, password: String): Session {
        val body = buildJsonObject {
            put("email", email.trim()); put("password", password)
        }
        val req = Request.Builder()
            .url("$baseUrl/auth/v1/token?grant_type=password")
            .header("apikey", apiKey)
            .post(body.toString().toRequestBody(jsonType)).build()
        val res = call(req, auth = false)
        // The trimmed e-mail is used as the fallback when the token response has no user e-mail.
        return saveTokens(json.decodeFromString(TokenResponse.serializer(), res), email.trim())
    }

    suspend fun recoverPassword(email: String) {
        val body = buildJsonObject { put("email", email.trim()) }
        // The redirect address is a query value that contains ':' and '/', so it is URL-encoded.
        val req = Request.Builder()
            .url("$baseUrl/auth/v1/recover?redirect_to=${URLEncoder.encode(RESET_URL, "UTF-8")}")
            .header("apikey", apiKey)
            .post(body.toString().toRequestBody(jsonType)).build()
        // The response body is thrown away. A failure reaches the caller only as an ApiException.
        call(req, auth = false)
    }

    /**
     * Clears both the in-memory and the stored session. After this, any authenticated call fails
     * in freshToken with 401 before a request is sent.
     */
    fun signOut() { session = null; store.saveSession(null) }

    private fun saveTokens(t: TokenResponse, email: String): Session {
        val s = Session(
            t.accessToken, t.refreshToken,
            expiresAt = System.currentTimeMillis() / 1000 + t.expiresIn,
            userId = t.user.id, email = t.user.email ?: email,
        )
        session = s; store.saveSession(s); return s
    }

    /** Zapewnia ważny access token (odświeża, gdy zbliża się wygaśnięcie). */
    private suspend fun freshToken(): String {
        var s = session ?: throw ApiException("Zaloguj się ponownie", 401)
        // A refresh starts when 120 s or less remain. With expiresAt 1,003,600 and now 1,003,500
        // there are 100 s left, so it refreshes. An already expired token gives a negative value
        // and also refreshes.
        if (s.expiresAt - System.currentTimeMillis() / 1000 <= 120) {
            refreshLock.withLock {
                s = session ?: throw ApiException("Zaloguj się ponownie", 401)
                // Inny proces mógł już odświeżyć sesję – weź nowszą kopię z dysku.
                val disk = store.loadSession()
                // The stored copy is taken only if it belongs to the same user and expires later.
                // A different account or an older copy is ignored.
                if (disk != null && disk.userId == s.userId && disk.expiresAt > s.expiresAt) {
                    session = disk; s = disk
                }
                // Checked again after a possible adoption from disk, so a copy that is fresh
                // enough skips the network call.
                if (s.expiresAt - System.currentTimeMillis() / 1000 <= 120) {
                    val body = buildJsonObject { put("refresh_token", s.refreshToken) }
                    val req = Request.Builder()
                        .url("$baseUrl/auth/v1/token?grant_type=refresh_token")
                        .header("apikey", apiKey)
                        .post(body.toString().toRequestBody(jsonType)).build()
                    try {
                        val res = call(req, auth = false)
                        // The previous session's e-mail is the fallback if the response has no
                        // user e-mail.
                        s = saveTokens(json.decodeFromString(TokenResponse.serializer(), res), s.email)
                    } catch (e: ApiException) {
                        // Tylko odrzucenie tokena przez backend (4xx) kończy sesję,
                        // i to nie w procesie tła.
                        if (e.status in 400..499 && !background) signOut()
                        // Every failure ends here as a 401-style error. The session stays stored
                        // on a 5xx, on status 0 (no connection) and in background mode, so a later
                        // call can try again.
                        throw ApiException("Sesja wygasła – zaloguj się ponownie", 401)
                    }
                }
            }
        }
        return s.accessToken
    }

    // --- PostgREST -----------------------------------------------------------

    suspend fun <T> get(pathAndQuery: String, serializer: KSerializer<T>): T {
        // The path and query go into the URL unchanged, so the caller must encode filter values
        // itself.
        val req = Request.Builder().url("$baseUrl/rest/v1/$pathAndQuery").get().build()
        return json.decodeFromString(serializer, call(req))
    }

    suspend fun rpc(name: String, body: JsonObject): JsonElement {
        val req = Request.Builder()
            .url("$baseUrl/rest/v1/rpc/$name")
            .post(body.toString().toRequestBody(jsonType)).build()
        // An empty response body becomes JSON null instead of a parse error.
        return json.parseToJsonElement(call(req).ifBlank { "null" })
    }

    /** POST do edge function. */
    suspend fun function(name: String, body: JsonObject): JsonElement {
        val req = Request.Builder()
            .url("$baseUrl/functions/v1/$name")
            .post(body.toString().toRequestBody(jsonType)).build()
        // Blank responses are handled as in rpc. The result is the raw JSON element, left for the
        // caller to read.
        return json.parseToJsonElement(call(req).ifBlank { "null" })
    }

    suspend fun insert(table: String, body: JsonObject) {
        val req = Request.Builder()
            .url("$baseUrl/rest/v1/$table")
            .header("Prefer", "return=minimal")
            .post(body.toString().toRequestBody(jsonType)).build()
        call(req)
    }

    suspend fun patch(table: String, filter: String, body: JsonObject) {
        val req = Request.Builder()
            .url("$baseUrl/rest/v1/$table?$filter")
            .header("Prefer", "return=minimal")
            .patch(body.toString().toRequestBody(jsonType)).build()
        call(req)
    }

    // --- Storage -------------------------------------------------------------

    suspend fun upload(path: String, bytes: ByteArray, contentType: String) {
        val req = Request.Builder()
            .url("$baseUrl/storage/v1/object/documents/$path")
            .header("x-upsert", "false")
            .post(bytes.toRequestBody(contentType.toMediaType())).build()
        try { call(req) } catch (e: ApiException) {
            val msg = e.message.orEmpty()
            // A duplicate is recognised by status 409 or by the message text, compared without
            // case.
            val duplicate = e.status == 409 || msg.contains("Duplicate", true) || msg.contains("already exists", true)
            if (!duplicate) throw e
        }
    }

    suspend fun signedUrl(path: String): String? {
        // The signed link stays valid for 3600 seconds.
        val body = buildJsonObject { put("expiresIn", 3600) }
        val req = Request.Builder()
            .url("$baseUrl/storage/v1/object/sign/documents/$path")
            .post(body.toString().toRequestBody(jsonType)).build()
        val res = json.decodeFromString(SignedUrl.serializer(), call(req))
        val rel = res.signedURL ?: return null
        // The server returns a path relative to the storage root, so it is prefixed with baseUrl
        // plus /storage/v1 to make a full URL.
        return "$baseUrl/storage/v1$rel"
    }

    /** Pobiera surowe bajty z podpisanego URL-a (lub publicznego). */
    suspend fun download(url: String): ByteArray = withContext(Dispatchers.IO) {
        // No apikey or Authorization header is sent. Access depends only on the URL itself.
        val req = Request.Builder().url(url).get().build()
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw ApiException("Nie pobrano pliku", r.code)
            // A missing body gives an empty array, not null.
            r.body?.bytes() ?: ByteArray(0)
        }
    }

    // --- Wewnętrzne ----------------------------------------------------------

    private suspend fun call(request: Request, auth: Boolean = true): String {
        // Every request gets the apikey header, which replaces one already set by the caller.
        val builder = request.newBuilder().header("apikey", apiKey)
        if (auth) {
            // freshToken may refresh first, or throw 401 before anything is sent.
            val tok = freshToken()
            builder.header("Authorization", "Bearer $tok")
        }
        val req = builder.build()
        // The blocking execute runs on the IO dispatcher so the calling coroutine's thread is not
        // blocked.
        return withContext(Dispatchers.IO) {
            try {
                http.newCall(req).execute().use { r ->
                    val text = r.body?.string().orEmpty()
                    // The body is read before the status check so a failing response can supply
                    // its message and code.
                    if (!r.isSuccessful) throw ApiException(errorText(text, r.code), r.code, errorCode(text))
                    text
                }
            } catch (e: IOException) {
                // Connection errors become status 0, which the 4xx check in freshToken does not
                // count as the token being rejected.
                throw ApiException("Brak połączenia z serwerem. Sprawdź internet.", 0)
            }
        }
    }

    // Pole `code` z treści odpowiedzi błędu, jeśli jest.
    private fun errorCode(body: String): String? = try {
        // Returns null when the body is not a JSON object or has no code field.
        json.parseToJsonElement(body).jsonObject["code"]?.jsonPrimitive?.content
    } catch (_: Exception) { null }

    private fun errorText(body: String, status: Int): String {
        val msg = try {
            val o = json.parseToJsonElement(body).jsonObject
            // These keys are tried in order, and the first non-blank value wins.
            listOf("message", "msg", "error_description", "error")
                .firstNotNullOfOrNull { o[it]?.jsonPrimitive?.content?.takeIf(String::isNotBlank) }
        } catch (_: Exception) { null }
        // Known backend messages are mapped to Polish text for the user. Any other message is kept
        // as it is.
        val clean = when {
            msg == null -> "Błąd serwera ($status)"
            msg == "Invalid login credentials" -> "Nieprawidłowy e-mail lub hasło"
            msg.contains("row-level security") -> "Brak uprawnień do tej operacji"
            msg.contains("JWT expired") -> "Sesja wygasła – zaloguj się ponownie"
            else -> msg
        }
        // Removes a leading upper-case prefix. For example, "ERROR: bad input" becomes "bad
        // input". Digits stop the match, so such a prefix stays.
        return clean.replace(Regex("^[A-Z_]+: "), "")
    }

    companion object {
        const val RESET_URL = "https://app.example/ustaw-haslo"

        /**
         * Token ze skanu QR: ostatni UUID w zeskanowanym tekście, małymi literami.
         * Brak UUID → null.
         */
        fun tokenFromQr(raw: String): String? {
            // Matches 8-4-4-4-12 hex groups anywhere in the text. The last match is lower-cased,
            // so a capital-letter UUID gives the same token.
            val re = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}".toRegex()
            return re.findAll(raw).lastOrNull()?.value?.lowercase()
        }
    }
}
