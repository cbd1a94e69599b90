// Stand-in backend (not the real service): a small Supabase-compatible server for running and testing
// e-dziennik on this machine. It serves over HTTPS on localhost exactly the calls that data/Api.kt makes
// (auth, PostgREST tables, views and RPCs, storage, the support-bot function), on in-memory tables loaded
// from stubs/seed.json. Sign-in and the support assistant are plain stand-ins (seed users and answers).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Properties
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

typealias Row = MutableMap<String, JsonElement>

/** Error answered as JSON: PostgREST's {code, message}, or auth / storage shapes. */
class HttpError(val status: Int, val body: JsonObject) : Exception(body.toString())

fun dbError(status: Int, code: String, message: String) =
    HttpError(status, buildJsonObject { put("code", code); put("message", message) })

class StubBackend(
    val port: Int,
    val apiKey: String,
    seed: File = File("stubs/seed.json"),
    keystore: File = File("target/stub-keystore.p12"),
) {
    /** Lifetime of access tokens in seconds. */
    var tokenSeconds = 3600L
    val tables = mutableMapOf<String, MutableList<Row>>()
    val settings: JsonObject
    val objects = mutableMapOf<String, ByteArray>()
    /** Every request as "METHOD path", for tests that check what reached the backend. */
    val requests = mutableListOf<String>()
    val recoveries = mutableListOf<String>()
    private val lastRecovery = mutableMapOf<String, Long>()
    private val access = mutableMapOf<String, Pair<String, Long>>()
    private val refresh = mutableMapOf<String, String>()
    private val signed = mutableMapOf<String, Pair<String, Long>>()
    private val server: HttpsServer

    init {
        val root = Json.parseToJsonElement(seed.readText()).jsonObject
        settings = root["settings"]!!.jsonObject
        for ((name, v) in root) if (v is JsonArray) {
            tables[name] = v.map { r -> r.jsonObject.mapValues { (_, e) -> relative(e) }.toMutableMap() }.toMutableList()
        }
        val ks = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, PASS) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASS) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("localhost", port), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex -> serve(ex) }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)
    fun rows(table: String): MutableList<Row> = tables.getOrPut(table) { mutableListOf() }

    // ---- HTTP ---------------------------------------------------------------

    /** While true, connections are dropped as by a lost network (tests call it). */
    @Volatile var offline = false

    private fun serve(ex: HttpExchange) {
        if (offline) { ex.close(); return }
        var status = 200
        var out: ByteArray = ByteArray(0)
        var type = "application/json"
        try {
            val path = ex.requestURI.rawPath
            val query = parseQuery(ex.requestURI.rawQuery)
            val body = ex.requestBody.readBytes()
            // Each request runs under one lock on the whole backend, so requests are served one at
            // a time, unlike a Supabase server, which handles them concurrently; a request that
            // blocks holds up every other one.
            synchronized(this) {
                requests += "${ex.requestMethod} $path"
                // A signed URL carries its own token and no key.
                if (ex.requestMethod == "GET" && path.startsWith("/storage/v1/object/sign/documents/")) {
                    out = download(path.removePrefix("/storage/v1/object/sign/documents/"), query["token"])
                    type = "application/octet-stream"
                    return@synchronized
                }
                if (ex.requestHeaders.getFirst("apikey") != apiKey) {
                    throw HttpError(401, buildJsonObject { put("message", "Invalid API key") })
                }
                val result: JsonElement = if (path.startsWith("/auth/v1/")) {
                    auth(path.removePrefix("/auth/v1/"), query, body)
                } else {
                    val uid = user(ex.requestHeaders.getFirst("Authorization"))
                    when {
                        path.startsWith("/rest/v1/rpc/") -> rpc(uid, path.removePrefix("/rest/v1/rpc/"), obj(body))
                        path.startsWith("/rest/v1/") -> rest(uid, ex.requestMethod, path.removePrefix("/rest/v1/"), query, body)
                        path == "/functions/v1/support-bot" -> supportBot(uid, obj(body))
                        path.startsWith("/storage/v1/object/sign/documents/") ->
                            sign(uid, path.removePrefix("/storage/v1/object/sign/documents/"))
                        path.startsWith("/storage/v1/object/documents/") ->
                            upload(uid, path.removePrefix("/storage/v1/object/documents/"), body, ex.requestHeaders.getFirst("x-upsert"))
                        else -> throw HttpError(404, buildJsonObject { put("message", "Not found") })
                    }
                }
                // The Prefer header is never read: a PATCH answers 204 and a POST 201, both with
                // an empty body, while PostgREST returns the rows when asked for
                // return=representation.
                if (result is JsonObject && result["_status"] != null) status = result["_status"]!!.jsonPrimitive.int()
                else out = result.toString().toByteArray()
            }
        } catch (e: HttpError) {
            status = e.status; out = e.body.toString().toByteArray()
        } catch (e: Exception) {
            status = 500; out = buildJsonObject { put("message", e.toString()) }.toString().toByteArray()
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (out.isEmpty()) -1 else out.size.toLong())
        if (out.isNotEmpty()) ex.responseBody.use { it.write(out) } else ex.close()
    }

    private fun obj(body: ByteArray): JsonObject =
        if (body.isEmpty()) JsonObject(emptyMap()) else Json.parseToJsonElement(body.decodeToString()).jsonObject

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { p -> p.substringBefore('=').dec() to p.substringAfter('=', "").dec() }

    private fun String.dec() = URLDecoder.decode(replace("+", "%2B"), "UTF-8")

    // ---- Auth (stand-in sign-in service) ------------------------------------

    private fun auth(path: String, q: Map<String, String>, body: ByteArray): JsonElement {
        val b = obj(body)
        // Only the password and refresh_token grants and recover are served; other auth endpoints
        // Supabase has, such as logout, signup or user, answer 404.
        return when {
            path == "token" && q["grant_type"] == "password" -> {
                val u = rows("users").firstOrNull {
                    it.s("email").equals(b.s("email"), true) && it.s("password") == b.s("password")
                } ?: throw HttpError(400, buildJsonObject { put("error", "invalid_grant"); put("error_description", "Invalid login credentials") })
                tokens(u)
            }
            path == "token" && q["grant_type"] == "refresh_token" -> {
                val uid = refresh.remove(b.s("refresh_token"))
                    ?: throw HttpError(400, buildJsonObject { put("error", "invalid_grant"); put("error_description", "Invalid Refresh Token: Refresh Token Not Found") })
                tokens(rows("users").first { it.s("id") == uid })
            }
            path == "recover" -> {
                val email = b.s("email").orEmpty().lowercase()
                val now = System.currentTimeMillis()
                if (now - (lastRecovery[email] ?: 0L) < 60_000) {
                    throw HttpError(429, buildJsonObject { put("code", "over_email_send_rate_limit"); put("msg", "For security purposes, you can only request this after 60 seconds.") })
                }
                lastRecovery[email] = now
                // The mail goes out only to an existing account; the answer is the same either way.
                if (rows("users").any { it.s("email") == email }) recoveries += "$email ${q["redirect_to"]}"
                JsonObject(emptyMap())
            }
            else -> throw HttpError(404, buildJsonObject { put("message", "Not found") })
        }
    }

    private fun tokens(u: Row): JsonObject {
        // Tokens are random strings kept in maps, not signed JWTs as Supabase Auth issues, so a
        // client cannot read the user or expiry out of them.
        val a = "at-" + UUID.randomUUID()
        val r = "rt-" + UUID.randomUUID()
        access[a] = u.s("id")!! to System.currentTimeMillis() / 1000 + tokenSeconds
        refresh[r] = u.s("id")!!
        return buildJsonObject {
            put("access_token", a); put("token_type", "bearer"); put("expires_in", tokenSeconds); put("refresh_token", r)
            put("user", buildJsonObject { put("id", u.s("id")); put("email", u.s("email")) })
        }
    }

    private fun user(header: String?): String {
        val (uid, exp) = access[header?.removePrefix("Bearer ")]
            ?: throw HttpError(401, buildJsonObject { put("code", "PGRST301"); put("message", "Invalid JWT") })
        if (exp <= System.currentTimeMillis() / 1000) throw HttpError(401, buildJsonObject { put("code", "PGRST301"); put("message", "JWT expired") })
        return uid
    }

    // ---- Scoping ------------------------------------------------------------

    private fun memberships(uid: String) = rows("memberships").filter { it.s("user_id") == uid && it.b("is_active") }
    private fun companies(uid: String) = memberships(uid).map { it.s("company_id") }.toSet()
    private fun canUseDevices(uid: String, cid: String?) = memberships(uid).any {
        it.s("company_id") == cid && it["roles"]!!.jsonArray.any { r -> r.jsonPrimitive.content in DEVICE_ROLES }
    }
    private fun employeeOf(uid: String, cid: String?) = memberships(uid).firstOrNull { it.s("company_id") == cid }?.s("employee_id")
    private fun device(id: String?) = rows("devices").firstOrNull { it.s("id") == id }
    private fun forbidden() = dbError(403, "42501", "new row violates row-level security policy")

    /** Rows of a table or view that the user may see. */
    private fun visible(uid: String, table: String): List<Row> {
        val mine = companies(uid)
        return when (table) {
            "memberships", "notifications", "support_threads" -> rows(table).filter { it.s("user_id") == uid }
                .map { if (table == "memberships") embedCompany(it) else it }
            "support_messages" -> {
                val threads = rows("support_threads").filter { it.s("user_id") == uid }.map { it.s("id") }.toSet()
                rows(table).filter { it.s("thread_id") in threads }
            }
            "devices", "log_defects" -> rows(table).filter { it.s("company_id") in mine }
            "checklist_items" -> {
                val lists = rows("checklists").filter { it.s("company_id") in mine }.map { it.s("id") }.toSet()
                rows(table).filter { it.s("template_id") in lists }
            }
            "v_devices" -> rows("devices").filter { it.s("company_id") in mine }.map { deviceView(it) }
            "v_log_entries" -> rows("log_entries").filter { it.s("company_id") in mine }.map { entryView(it) }
            "v_qualifications" -> {
                val emps = memberships(uid).mapNotNull { it.s("employee_id") }.toSet()
                rows("qualifications").filter { it.s("employee_id") in emps }.map { q ->
                    (q + ("days_left" to days(q.s("valid_until")))).toMutableMap()
                }
            }
            else -> throw dbError(404, "42P01", "relation \"public.$table\" does not exist")
        }
    }

    private fun embedCompany(m: Row): Row =
        (m + ("companies" to buildJsonObject { put("name", rows("companies").first { it.s("id") == m.s("company_id") }.s("name")) })).toMutableMap()

    private fun deviceView(d: Row): Row {
        val id = d.s("id")
        val entries = rows("log_entries").filter { it.s("device_id") == id }
        val v = d.toMutableMap()
        v["days_left"] = days(d.s("next_inspection_on"))
        v["photo_path"] = rows("device_photos").filter { it.s("device_id") == id }.maxByOrNull { it.s("created_at")!! }?.get("path") ?: JsonNull
        v["effective_checklist_id"] = d["checklist_id"] ?: JsonNull
        v["checklist_name"] = rows("checklists").firstOrNull { it.s("id") == d.s("checklist_id") }?.get("name") ?: JsonNull
        v["last_log_at"] = entries.maxByOrNull { it.s("performed_at")!! }?.get("performed_at") ?: JsonNull
        v["last_log_result"] = entries.maxByOrNull { it.s("performed_at")!! }?.get("result") ?: JsonNull
        v["open_defects"] = JsonPrimitive(openDefects(id).size)
        return v
    }

    private fun entryView(e: Row): Row {
        val v = e.toMutableMap()
        val q = qualificationFor(e.s("employee_id"), device(e.s("device_id")))
        v["employee_name"] = rows("employees").firstOrNull { it.s("id") == e.s("employee_id") }?.get("full_name") ?: JsonNull
        v["qualification_name"] = q?.get("type_name") ?: JsonNull
        v["qualification_number"] = q?.get("number") ?: JsonNull
        v["qualification_valid_until"] = q?.get("valid_until") ?: JsonNull
        return v
    }

    /** The employee's current qualification that the device requires (or their first current one). */
    private fun qualificationFor(employee: String?, d: Row?): Row? {
        val current = rows("qualifications").filter { it.s("employee_id") == employee && it.b("is_current") }
        return current.firstOrNull { it.s("type_name") == d?.s("required_qualification_name") } ?: current.firstOrNull()
    }

    private fun openDefects(deviceId: String?) = rows("log_defects").filter { it.s("device_id") == deviceId && it.s("status") == "open" }

    // ---- PostgREST ----------------------------------------------------------

    private fun rest(uid: String, method: String, table: String, q: Map<String, String>, body: ByteArray): JsonElement {
        // Any query key other than select, order and limit, such as offset, is taken as a column
        // filter, and Range headers are not read.
        val filters = q.filterKeys { it !in setOf("select", "order", "limit") }
        return when (method) {
            "GET" -> {
                var list = visible(uid, table).filter { r -> filters.all { (c, f) -> matches(r[c], f) } }
                q["order"]?.let { o -> list = list.sortedWith(order(o)) }
                q["limit"]?.let { list = list.take(it.toInt()) }
                JsonArray(list.map { project(it, q["select"] ?: "*") })
            }
            "PATCH" -> {
                val b = obj(body)
                val allowed = PATCHABLE[table] ?: throw forbidden()
                if (!allowed.containsAll(b.keys)) throw forbidden()
                val hit = visible(uid, table).filter { r -> filters.all { (c, f) -> matches(r[c], f) } }
                if (table == "log_defects" && hit.any { !canUseDevices(uid, it.s("company_id")) }) throw forbidden()
                hit.forEach { r ->
                    r.putAll(b)
                    if (table == "log_defects" && b.s("status") == "resolved") {
                        r["resolved_at"] = JsonPrimitive(Instant.now().toString()); r["resolved_by"] = JsonPrimitive(uid)
                    }
                }
                JsonObject(mapOf("_status" to JsonPrimitive(204)))
            }
            "POST" -> {
                val b = obj(body)
                if (table != "device_photos" || !canUseDevices(uid, b.s("company_id")) ||
                    device(b.s("device_id"))?.s("company_id") != b.s("company_id") || b.s("created_by") != uid) throw forbidden()
                if (b.s("path") !in objects) throw dbError(400, "23503", "photo file is not stored")
                rows(table) += (b + mapOf("id" to JsonPrimitive(UUID.randomUUID().toString()), "created_at" to JsonPrimitive(Instant.now().toString()))).toMutableMap()
                JsonObject(mapOf("_status" to JsonPrimitive(201)))
            }
            else -> throw HttpError(405, buildJsonObject { put("message", "Method not allowed") })
        }
    }

    private fun matches(v: JsonElement?, f: String): Boolean {
        val op = f.substringBefore('.')
        val arg = f.substringAfter('.')
        val s = (v as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
        // Only eq, is.null and in are understood: PostgREST's other operators such as neq, gt, lt
        // or like give a 400 here, is.true and is.false match nothing, and in-lists are split on
        // commas with no quote handling.
        return when (op) {
            "eq" -> s == arg
            "is" -> arg == "null" && s == null
            "in" -> s != null && s in arg.removePrefix("(").removeSuffix(")").split(',')
            else -> throw dbError(400, "PGRST100", "unknown operator $op")
        }
    }

    private fun compare(a: JsonElement?, b: JsonElement?): Int {
        val x = (a as? JsonPrimitive)
        val y = (b as? JsonPrimitive)
        val nx = x?.doubleOrNull
        val ny = y?.doubleOrNull
        return if (nx != null && ny != null) nx.compareTo(ny) else x!!.content.compareTo(y!!.content)
    }

    /** col[.desc][.nullslast]: nulls come last ascending, first descending, unless nullslast. */
    private fun order(spec: String): Comparator<Row> {
        // Only one column is ordered and nullsfirst is not read, while PostgREST takes a
        // comma-separated list of columns and honours both nullsfirst and nullslast.
        val bits = spec.split('.')
        val col = bits[0]
        val desc = "desc" in bits
        val nullsFirst = desc && "nullslast" !in bits
        return Comparator { a, b ->
            val x = a[col]?.takeIf { it !is JsonNull }
            val y = b[col]?.takeIf { it !is JsonNull }
            when {
                x == null && y == null -> 0
                x == null -> if (nullsFirst) -1 else 1
                y == null -> if (nullsFirst) 1 else -1
                else -> compare(x, y).let { if (desc) -it else it }
            }
        }
    }

    /** select=a,b,embedded(c): the listed columns, with one embedded relation. */
    private fun project(r: Row, select: String): JsonObject {
        if (select == "*") return JsonObject(r)
        // Embedded relations are not resolved by foreign key as in PostgREST: only a JSON object
        // already in the row is filtered, and visible() adds one only for memberships; aliases,
        // casts and nested embeds are not parsed.
        val cols = Regex("""[^,()]+(\([^)]*\))?""").findAll(select).map { it.value.trim() }
        return JsonObject(cols.associate { c ->
            val name = c.substringBefore('(')
            if ('(' in c) {
                val inner = c.substringAfter('(').removeSuffix(")").split(',')
                name to JsonObject((r[name] as? JsonObject ?: JsonObject(emptyMap())).filterKeys { it in inner })
            } else name to (r[name] ?: throw dbError(400, "42703", "column $name does not exist"))
        })
    }

    // ---- RPC ----------------------------------------------------------------

    private fun rpc(uid: String, name: String, p: JsonObject): JsonElement = when (name) {
        "device_status" -> {
            val d = device(p.s("p_device"))?.takeIf { it.s("company_id") in companies(uid) }
                ?: throw dbError(400, "P0002", "Nie znaleziono urządzenia.")
            status(d)
        }
        "device_status_by_qr" -> status(rows("devices").firstOrNull { it.s("qr_token") == p.s("p_token") }
            ?: throw dbError(400, "P0002", "Nie znaleziono urządzenia o tym kodzie."))
        "submit_log_entry" -> submitLogEntry(uid, p)
        "log_entry_detail" -> {
            val e = rows("log_entries").firstOrNull { it.s("id") == p.s("p_entry") && it.s("company_id") in companies(uid) }
                ?: throw dbError(400, "P0002", "Nie znaleziono wpisu.")
            val d = device(e.s("device_id"))!!
            JsonObject(entryView(e) + mapOf(
                "device_name" to d["name"]!!, "registration_number" to (d["registration_number"] ?: JsonNull),
                "items" to JsonArray(rows("log_entry_items").filter { it.s("entry_id") == e.s("id") }.sortedBy { it.i("position") }.map { JsonObject(it) }),
            ))
        }
        "my_service_qualification" -> {
            val d = device(p.s("p_device"))?.takeIf { it.s("company_id") in companies(uid) }
            val emp = employeeOf(uid, d?.s("company_id"))
            if (d == null || emp == null) JsonNull else {
                val q = qualificationFor(emp, d)
                buildJsonObject {
                    put("employee_name", rows("employees").first { it.s("id") == emp }.s("full_name"))
                    put("qualification_name", q?.s("type_name")); put("qualification_number", q?.s("number"))
                    put("qualification_valid_until", q?.s("valid_until"))
                }
            }
        }
        "report_defect" -> reportDefect(uid, p)
        "claim_push_notifications" -> {
            val list = rows("notifications").filter { it.s("user_id") == uid && it.s("pushed_at") == null }
                .sortedBy { it.s("created_at") }.take(p.i("p_limit") ?: 20)
            list.forEach { it["pushed_at"] = JsonPrimitive(Instant.now().toString()) }
            JsonArray(list.map { n -> buildJsonObject { put("id", n.s("id")); put("title", n.s("title")); put("body", n.s("body")) } })
        }
        "report_app_status" -> {
            rows("app_status").removeAll { it.s("installation") == p.s("p_installation") }
            rows("app_status") += (p.mapKeys { it.key.removePrefix("p_") } + mapOf("user_id" to JsonPrimitive(uid))).toMutableMap()
            JsonNull
        }
        "public_settings" -> settings
        "support_mark_read" -> { thread(uid, p.s("p_thread"))["unread_user"] = JsonPrimitive(false); JsonNull }
        "support_escalate" -> {
            val t = thread(uid, p.s("p_thread"))
            if (t.s("status") == "closed") throw dbError(400, "P0001", "Rozmowa jest zamknięta.")
            t["status"] = JsonPrimitive("open")
            message(t, "system", "Przekazano administracji. Odpowiemy ${settings.s("support_response_time")}.")
            JsonNull
        }
        "support_finish" -> {
            val t = thread(uid, p.s("p_thread"))
            t["status"] = JsonPrimitive("closed")
            message(t, "system", "Rozmowa zakończona.")
            JsonNull
        }
        else -> throw dbError(404, "PGRST202", "Could not find the function public.$name")
    }

    /** Status for the QR screen: allowed when in service, inspection valid; warnings for the rest. */
    private fun status(d: Row): JsonObject {
        val reasons = mutableListOf<String>()
        val warnings = mutableListOf<String>()
        val fmt = DateTimeFormatter.ofPattern("dd.MM.yyyy")
        when (d.s("status")) {
            "out_of_service" -> reasons += "Urządzenie wyłączone z eksploatacji"
            "decommissioned" -> reasons += "Urządzenie wycofane z użytkowania"
        }
        val next = d.s("next_inspection_on")?.let(LocalDate::parse)
        val today = LocalDate.now()
        when {
            next == null -> reasons += "Brak terminu badania UDT"
            next.isBefore(today) -> reasons += "Badanie UDT po terminie (od ${next.format(fmt)})"
            !next.isAfter(today.plusDays(14)) -> warnings += "Badanie UDT ${next.format(fmt)} – zbliża się termin"
        }
        d.s("maintenance_due_on")?.let(LocalDate::parse)?.takeIf { it.isBefore(today) }?.let {
            warnings += "Konserwacja po terminie (od ${it.format(fmt)})"
        }
        val defects = openDefects(d.s("id"))
        if (defects.isNotEmpty()) warnings += "Zgłoszone usterki: ${defects.size}"
        val log = rows("log_entries").filter { it.s("device_id") == d.s("id") }.sortedByDescending { it.s("performed_at") }
        return JsonObject(deviceView(d) + mapOf(
            "allowed" to JsonPrimitive(reasons.isEmpty()),
            "reasons" to JsonArray(reasons.map(::JsonPrimitive)),
            "warnings" to JsonArray(warnings.map(::JsonPrimitive)),
            "log" to JsonArray(log.take(10).map { JsonObject(entryView(it)) }),
            "defects" to JsonArray(defects.sortedByDescending { it.s("created_at") }.map { JsonObject(it) }),
        ))
    }

    private fun submitLogEntry(uid: String, p: JsonObject): JsonElement {
        rows("log_entries").firstOrNull { it.s("client_id") == p.s("p_client_id") }?.let { return it["id"]!! }
        val d = device(p.s("p_device")) ?: throw dbError(400, "P0002", "Nie znaleziono urządzenia.")
        val cid = d.s("company_id")
        if (!canUseDevices(uid, cid)) throw dbError(403, "42501", "Brak uprawnień do wpisu w dzienniku tego urządzenia.")
        if (d.s("status") == "decommissioned") throw dbError(400, "P0001", "Urządzenie wycofane – wpis niemożliwy.")
        val result = p.s("p_result")
        if (result !in setOf("ok", "ok_with_remarks", "not_operational")) throw dbError(400, "22P02", "invalid input value for enum log_result: \"$result\"")
        val items = p["p_items"]?.jsonArray?.map { it.jsonObject }.orEmpty()
        if (items.isEmpty()) throw dbError(400, "P0001", "Wpis bez punktów listy kontrolnej.")
        if (items.any { it.s("result") !in setOf("ok", "nok", "na") }) throw dbError(400, "22P02", "invalid item result")
        val nok = items.filter { it.s("result") == "nok" }
        if (nok.any { it.s("comment").isNullOrBlank() }) throw dbError(400, "P0001", "Opisz usterki przy punktach NOK.")
        if (result == "ok" && nok.isNotEmpty()) throw dbError(400, "P0001", "Wynik „sprawne” jest niedozwolony przy punktach NOK.")
        if (p.s("p_signature_path") !in objects) throw dbError(400, "P0001", "Brak pliku podpisu.")
        val id = p.s("p_id") ?: UUID.randomUUID().toString()
        val now = Instant.now().toString()
        rows("log_entries") += mutableMapOf(
            "id" to JsonPrimitive(id), "company_id" to JsonPrimitive(cid), "device_id" to d["id"]!!,
            "user_id" to JsonPrimitive(uid), "employee_id" to JsonPrimitive(employeeOf(uid, cid)),
            "performed_at" to (p["p_performed_at"] ?: JsonPrimitive(now)), "result" to JsonPrimitive(result),
            "count_ok" to JsonPrimitive(items.count { it.s("result") == "ok" }), "count_nok" to JsonPrimitive(nok.size),
            "note" to JsonPrimitive(p.s("p_note")?.ifBlank { null }), "signature_path" to p["p_signature_path"]!!,
            "client_id" to p["p_client_id"]!!,
        )
        items.forEach { rows("log_entry_items") += (it + ("entry_id" to JsonPrimitive(id))).toMutableMap() }
        nok.forEach {
            rows("log_defects") += mutableMapOf(
                "id" to JsonPrimitive(UUID.randomUUID().toString()), "company_id" to JsonPrimitive(cid), "device_id" to d["id"]!!,
                "entry_id" to JsonPrimitive(id), "item_text" to it["item_text"]!!, "comment" to it["comment"]!!,
                "photo_path" to (it["photo_path"] ?: JsonNull), "created_at" to JsonPrimitive(now), "status" to JsonPrimitive("open"),
            )
        }
        d.i("maintenance_interval_days")?.let { d["maintenance_due_on"] = JsonPrimitive(LocalDate.now().plusDays(it.toLong()).toString()) }
        if (result == "not_operational") d["status"] = JsonPrimitive("out_of_service")
        if (nok.isNotEmpty() || result == "not_operational") {
            notify(cid, setOf("manager", "company_admin"), uid, "log_nok", "Usterka: ${d.s("name")}",
                nok.joinToString("; ") { it.s("comment")!! }.ifEmpty { "Urządzenie wyłączone z eksploatacji" }, d.s("id"))
        }
        return JsonPrimitive(id)
    }

    private fun reportDefect(uid: String, p: JsonObject): JsonElement {
        rows("log_defects").firstOrNull { it.s("client_id") == p.s("p_client_id") }?.let { return it["id"]!! }
        val d = device(p.s("p_device"))?.takeIf { it.s("company_id") in companies(uid) }
            ?: throw dbError(400, "P0002", "Nie znaleziono urządzenia.")
        val text = p.s("p_text")?.trim().orEmpty()
        if (text.length < 3) throw dbError(400, "P0001", "Opis usterki jest za krótki.")
        p.s("p_photo_path")?.let { if (it !in objects) throw dbError(400, "P0001", "Brak pliku zdjęcia.") }
        val id = UUID.randomUUID().toString()
        rows("log_defects") += mutableMapOf(
            "id" to JsonPrimitive(id), "company_id" to d["company_id"]!!, "device_id" to d["id"]!!, "entry_id" to JsonNull,
            "item_text" to JsonPrimitive(text), "comment" to JsonNull, "photo_path" to (p["p_photo_path"] ?: JsonNull),
            "created_at" to JsonPrimitive(Instant.now().toString()), "status" to JsonPrimitive("open"),
            "reported_by" to JsonPrimitive(uid), "client_id" to p["p_client_id"]!!,
        )
        notify(d.s("company_id"), setOf("manager", "company_admin", "technician"), uid, "defect_reported", "Zgłoszono usterkę: ${d.s("name")}", text, d.s("id"))
        return JsonPrimitive(id)
    }

    private fun notify(cid: String?, roles: Set<String>, except: String, kind: String, title: String, body: String, deviceId: String?) {
        rows("memberships").filter { m ->
            m.s("company_id") == cid && m.b("is_active") && m.s("user_id") != except && m["roles"]!!.jsonArray.any { it.jsonPrimitive.content in roles }
        }.map { it.s("user_id") }.distinct().forEach { u ->
            rows("notifications") += mutableMapOf(
                "id" to JsonPrimitive(UUID.randomUUID().toString()), "user_id" to JsonPrimitive(u), "company_id" to JsonPrimitive(cid),
                "kind" to JsonPrimitive(kind), "title" to JsonPrimitive(title), "body" to JsonPrimitive(body),
                "related_table" to JsonPrimitive("devices"), "related_id" to JsonPrimitive(deviceId),
                "created_at" to JsonPrimitive(Instant.now().toString()), "read_at" to JsonNull, "pushed_at" to JsonNull,
            )
        }
    }

    // ---- Support (the assistant is a stand-in: answers from the seed) -------

    private fun thread(uid: String, id: String?) = rows("support_threads").firstOrNull { it.s("id") == id && it.s("user_id") == uid }
        ?: throw dbError(400, "P0002", "Nie znaleziono rozmowy.")

    private fun message(t: Row, author: String, body: String) {
        val now = Instant.now().toString()
        rows("support_messages") += mutableMapOf(
            "id" to JsonPrimitive(UUID.randomUUID().toString()), "thread_id" to t["id"]!!, "author" to JsonPrimitive(author),
            "body" to JsonPrimitive(body), "created_at" to JsonPrimitive(now),
        )
        t["updated_at"] = JsonPrimitive(now)
    }

    private fun supportBot(uid: String, b: JsonObject): JsonElement {
        val text = b.s("message")?.trim().orEmpty()
        if (text.isEmpty()) throw HttpError(400, buildJsonObject { put("error", "Pusta wiadomość") })
        val t = b.s("thread_id")?.let { thread(uid, it) } ?: run {
            if (b.s("company_id") !in companies(uid)) throw HttpError(403, buildJsonObject { put("error", "Brak dostępu do firmy") })
            mutableMapOf<String, JsonElement>(
                "id" to JsonPrimitive(UUID.randomUUID().toString()), "user_id" to JsonPrimitive(uid), "company_id" to b["company_id"]!!,
                "status" to JsonPrimitive("bot"), "subject" to JsonPrimitive(text.take(60)), "unread_user" to JsonPrimitive(false),
            ).also { rows("support_threads") += it }
        }
        if (t.s("status") == "closed") t["status"] = JsonPrimitive("bot")
        message(t, "user", text)
        var suggest = false
        // A person handles open threads: the question waits for administration.
        if (t.s("status") == "bot") {
            val low = text.lowercase()
            val best = rows("bot_answers").map { a -> a to a["keywords"]!!.jsonArray.count { it.jsonPrimitive.content in low } }
                .filter { it.second > 0 }.maxByOrNull { it.second }?.first
            suggest = best == null
            message(t, "bot", best?.s("answer") ?: "Nie znam odpowiedzi na to pytanie. Mogę przekazać je administracji.")
        }
        return buildJsonObject { put("thread_id", t.s("id")); put("status", t.s("status")); put("suggest_escalation", suggest) }
    }

    /** Administration's reply (the admin panel is not part of this stand-in; tests call it directly). */
    @Synchronized
    fun adminReply(threadId: String, body: String) {
        val t = rows("support_threads").first { it.s("id") == threadId }
        t["status"] = JsonPrimitive("answered"); t["unread_user"] = JsonPrimitive(true)
        message(t, "admin", body)
    }

    // ---- Storage ------------------------------------------------------------

    private fun checkPath(uid: String, path: String) {
        if (path.substringBefore('/') !in companies(uid)) {
            throw HttpError(403, buildJsonObject { put("statusCode", "403"); put("error", "Unauthorized"); put("message", "new row violates row-level security policy") })
        }
    }

    private fun upload(uid: String, path: String, body: ByteArray, upsert: String?): JsonElement {
        checkPath(uid, path)
        if (path in objects && upsert != "true") {
            throw HttpError(409, buildJsonObject { put("statusCode", "409"); put("error", "Duplicate"); put("message", "The resource already exists") })
        }
        objects[path] = body
        return buildJsonObject { put("Key", "documents/$path") }
    }

    private fun sign(uid: String, path: String): JsonElement {
        checkPath(uid, path)
        if (path !in objects) throw HttpError(404, buildJsonObject { put("statusCode", "404"); put("error", "not_found"); put("message", "Object not found") })
        val token = UUID.randomUUID().toString()
        // The expiresIn the storage client sends is not read: every signed link lasts one hour,
        // and its token is a random key rather than a signed JWT as in Supabase Storage.
        signed[token] = path to System.currentTimeMillis() + 3_600_000
        return buildJsonObject { put("signedURL", "/object/sign/documents/$path?token=$token") }
    }

    private fun download(path: String, token: String?): ByteArray {
        val (p, until) = signed[token] ?: throw HttpError(400, buildJsonObject { put("error", "InvalidJWT"); put("message", "invalid signature") })
        if (p != path || until < System.currentTimeMillis()) throw HttpError(400, buildJsonObject { put("error", "InvalidJWT"); put("message", "invalid signature") })
        return objects[path]!!
    }

    // ---- Values -------------------------------------------------------------

    private fun days(date: String?): JsonElement =
        date?.let { JsonPrimitive(ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(it))) } ?: JsonNull

    /** Seed dates relative to today: "today+30" is a day, "now-2d" / "now-3h" an instant. */
    private fun relative(e: JsonElement): JsonElement {
        val s = (e as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return e
        Regex("""today([+-]\d+)""").matchEntire(s)?.let { return JsonPrimitive(LocalDate.now().plusDays(it.groupValues[1].toLong()).toString()) }
        Regex("""now([+-]\d+)([dh])""").matchEntire(s)?.let {
            val n = it.groupValues[1].toLong()
            return JsonPrimitive(Instant.now().plus(n, if (it.groupValues[2] == "d") ChronoUnit.DAYS else ChronoUnit.HOURS).toString())
        }
        return e
    }

    companion object {
        private val PASS = "changeit".toCharArray()
        val DEVICE_ROLES = setOf("technician", "manager", "company_admin")
        private val PATCHABLE = mapOf(
            "notifications" to setOf("read_at"),
            "log_defects" to setOf("status", "resolution_note", "repaired_by"),
        )

        /** Address and key from supabase.properties, as the app is built with. */
        fun fromProperties(file: File = File("supabase.properties")): StubBackend {
            val p = Properties().apply { file.inputStream().use { load(it) } }
            return StubBackend(URI(p.getProperty("supabase.url")).port, p.getProperty("supabase.key"))
        }
    }
}

private fun Map<String, JsonElement>.s(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
private fun Map<String, JsonElement>.b(k: String): Boolean = (this[k] as? JsonPrimitive)?.booleanOrNull == true
private fun Map<String, JsonElement>.i(k: String): Int? = (this[k] as? JsonPrimitive)?.intOrNull
private fun JsonPrimitive.int(): Int = longOrNull!!.toInt()

/** Runs the stand-in on the port of supabase.properties until the process is stopped. */
fun main() {
    val b = StubBackend.fromProperties().start()
    println("Stand-in backend on https://localhost:${b.port} (seed: stubs/seed.json); Ctrl+C stops it.")
    Thread.currentThread().join()
}
