package pl.dranetec.edziennik.ui

import android.app.Application
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import pl.dranetec.edziennik.BuildConfig
import pl.dranetec.edziennik.data.Api
import pl.dranetec.edziennik.data.ApiException
import pl.dranetec.edziennik.data.AppNotification
import pl.dranetec.edziennik.data.BotAnswer
import pl.dranetec.edziennik.data.DeviceRef
import pl.dranetec.edziennik.data.DeviceStatus
import pl.dranetec.edziennik.data.IdOnly
import pl.dranetec.edziennik.data.Membership
import pl.dranetec.edziennik.data.Outbox
import pl.dranetec.edziennik.data.PendingEntry
import pl.dranetec.edziennik.data.SessionStore
import pl.dranetec.edziennik.data.SupportMessage
import pl.dranetec.edziennik.data.SupportThread
import pl.dranetec.edziennik.push.Reminders

// Jedno miejsce stanu aplikacji: sesja, członkostwa, aktywna firma, badge,
// prosty stos ekranów, wpisy oczekujące w kolejce. Ekrany czytają stan stąd
// i wywołują tutejsze akcje.
class AppViewModel(app: Application) : AndroidViewModel(app) {
    val store = SessionStore(app)
    val api = Api(BuildConfig.SUPABASE_URL.trimEnd('/'), BuildConfig.SUPABASE_KEY, store)
    val outbox = Outbox(app, api)

    var memberships by mutableStateOf<List<Membership>>(emptyList())
        private set
    var membership by mutableStateOf<Membership?>(null)
        private set
    // Wejście przez powiadomienie push, zanim znana jest firma: pamiętamy
    // intencję otwarcia powiadomień i realizujemy ją w choose().
    private var openNotificationsAfterStart = false
    var pending by mutableStateOf<List<PendingEntry>>(emptyList())
        private set
    var loading by mutableStateOf(false)
        private set
    var startError by mutableStateOf<String?>(null)
        private set
    var unread by mutableStateOf(0)
        private set
    // Zwiększany przy każdym powrocie apki na pierwszy plan; ekrany mogą go
    // obserwować, żeby odświeżyć swoje dane.
    var resumeTick by mutableStateOf(0)
        private set

    val stack = mutableStateListOf<Screen>()
    val screen: Screen get() = stack.lastOrNull() ?: Screen.Login

    init {
        refreshPending()
        // With a stored session the stack stays empty until start() finishes, so the screen getter
        // shows Login while memberships load.
        if (api.session != null) start() else stack.add(Screen.Login)
    }

    // --- nawigacja ---
    private fun reset(s: Screen) { stack.clear(); stack.add(s) }
    fun go(s: Screen) { stack.add(s) }
    fun back(): Boolean {
        // The bottom screen is never removed. A false result tells the caller there was nothing to
        // pop.
        if (stack.size > 1) {
            stack.removeAt(stack.lastIndex)
            return true
        }
        return false
    }

    // --- kolejka ---
    fun refreshPending() { pending = outbox.list() }

    // --- logowanie ---
    fun start() {
        val sess = api.session
        if (sess == null) { reset(Screen.Login); return }
        // Clearing startError here hides an earlier failure message during a retry.
        loading = true; startError = null
        viewModelScope.launch {
            val list = try {
                val l = api.get(
                    "memberships?select=company_id,roles,employee_id,companies(name)" +
                        "&user_id=eq.${sess.userId}&is_active=eq.true",
                    ListSerializer(Membership.serializer()),
                )
                // The cache is rewritten only after a successful fetch, so an offline start reuses
                // the last good list.
                store.cachePut("memberships", api.json.encodeToString(ListSerializer(Membership.serializer()), l))
                l
            } catch (e: ApiException) {
                // loading is cleared before logout() because logout does not reset it. Only a 401
                // signs out; any other error falls back to the cached memberships.
                if (e.status == 401) { loading = false; logout(); return@launch }
                val cached = store.cacheGet("memberships")
                if (cached != null) api.json.decodeFromString(ListSerializer(Membership.serializer()), cached)
                else { startError = e.message; loading = false; if (stack.isEmpty()) stack.add(Screen.Home); return@launch }
            }
            memberships = list
            loading = false
            if (list.isEmpty()) {
                // Konto bez żadnej firmy: komunikat na Home z prośbą o
                // ponowne sprawdzenie.
                startError = "To konto nie jest przypisane do żadnej firmy. " +
                    "Jeśli kadry właśnie połączyły je z pracownikiem, " +
                    "kliknij „Sprawdź ponownie”."
                reset(Screen.Home)
            } else if (list.size == 1) {
                choose(list.first())
            } else {
                // Wiele firm - wybór kontekstu. Pamiętamy poprzedni wybór,
                // ale tylko jeśli ta firma nadal jest na liście.
                val last = list.firstOrNull { it.companyId == store.companyId }
                // store.companyId holds the last choice. If that company is no longer in the list,
                // the user picks again.
                if (last != null) choose(last) else reset(Screen.Companies)
            }
            // This runs in every branch, including an account with no companies, and it does not
            // wait for the user to pick a company.
            sendPending(silent = true)
            refreshUnread()
            Reminders.schedule(getApplication())
            Reminders.checkNow(getApplication())
            reportAppStatus()
        }
    }

    fun choose(m: Membership) {
        membership = m
        store.companyId = m.companyId
        reset(Screen.Home)
        // Wejście przez powiadomienie: dopiero teraz jest znana firma.
        // Dopisane nad reset(Home), żeby Wstecz z centrum powiadomień
        // zostawiał Home pod spodem.
        if (openNotificationsAfterStart) {
            openNotificationsAfterStart = false
            stack.add(Screen.Notifications)
        }
    }

    // Wejście przez powiadomienie push: otwiera centrum powiadomień od razu
    // albo, gdy firma nie jest jeszcze wybrana, po jej wyborze.
    fun openNotificationsFromPush() {
        if (api.session == null) return
        if (membership != null) {
            // This avoids pushing a second Notifications screen on top of one that is already
            // open.
            if (screen != Screen.Notifications) go(Screen.Notifications)
        } else {
            // This flag is read only in choose(), so the notification centre opens after a pick on
            // the Companies screen too.
            openNotificationsAfterStart = true
        }
    }

    // Powrót z drugiego planu: odświeżenie badge'a, przypomnień i raportu
    // stanu aplikacji.
    fun onResumed() {
        // This is incremented before the session check, so screens refresh even when no one is
        // signed in.
        resumeTick++
        if (api.session == null) return
        refreshUnread()
        Reminders.checkNow(getApplication())
        reportAppStatus()
    }

    // Raport stanu aplikacji (uprawnienia push, kanał, bateria, wersja,
    // urządzenie). Best-effort: błędy są ignorowane, kolejny powrót apki
    // spróbuje jeszcze raz.
    fun reportAppStatus() {
        if (api.session == null) return
        val ctx = getApplication<Application>()
        val h = Reminders.health(ctx)
        viewModelScope.launch {
            try {
                api.rpc("report_app_status", buildJsonObject {
                    put("p_installation", store.installationId)
                    put("p_push", h.permission)
                    put("p_channel", h.channel)
                    put("p_battery", h.battery)
                    put("p_version", "1.3")
                    put("p_device", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
                    put("p_android", Build.VERSION.SDK_INT)
                })
            } catch (_: Exception) { /* następna weryfikacja spróbuje jeszcze raz */ }
        }
    }

    // --- powiadomienia ---
    fun refreshUnread() {
        val uid = api.session?.userId ?: return
        viewModelScope.launch {
            // If the fetch fails, the previous count is kept. limit=99 caps the badge at 99.
            unread = try {
                api.get(
                    "notifications?select=id&user_id=eq.$uid&read_at=is.null" +
                        "&order=created_at.desc&limit=99",
                    ListSerializer(IdOnly.serializer()),
                ).size
            } catch (_: Exception) { unread }
        }
    }

    suspend fun loadNotifications(): List<AppNotification> {
        val uid = api.session?.userId ?: return emptyList()
        return api.get(
            "notifications?select=id,company_id,kind,title,body,related_table," +
                "related_id,created_at,read_at&user_id=eq.$uid" +
                "&order=created_at.desc&limit=60",
            ListSerializer(AppNotification.serializer()),
        )
    }

    suspend fun markRead(ids: List<String>) {
        if (ids.isEmpty()) return
        // The read time comes from the device clock as ISO-8601 UTC text.
        val now = Instant.now().toString()
        api.patch(
            "notifications", "id=in.(${ids.joinToString(",")})",
            buildJsonObject { put("read_at", now) },
        )
        // This is skipped when the patch throws. The exception goes to the caller.
        refreshUnread()
    }

    // Cel powiadomienia -> ekran. Firma ustawiana od razu i zapamiętywana
    // jako ostatnia. Zwraca null, gdy nie ma dokąd przejść (nie znaleziono
    // firmy / typ celu nieznany).
    suspend fun screenForNotification(n: AppNotification): Screen? {
        val m = memberships.firstOrNull { it.companyId == n.companyId } ?: return null
        // The company switches here even when the method then returns null. This does not go
        // through choose(), so the stack is not reset.
        if (m.companyId != membership?.companyId) {
            membership = m
            store.companyId = m.companyId
        }
        val id = n.relatedId ?: return null
        return when (n.relatedTable) {
            "support_threads" -> Screen.Support(id)
            "devices" -> if (m.canUseDevices) Screen.DeviceView(id)
                // Pracownik bez uprawnień do urządzeń widzi sam status przez RPC.
                else Screen.DeviceStatusView(deviceStatus(id))
            "qualifications" -> if (m.employeeId != null) Screen.Qualifications else null
            else -> null
        }
    }

    // --- asystent ---
    private val supportThreadSer = ListSerializer(SupportThread.serializer())

    suspend fun supportThreads(): List<SupportThread> {
        val uid = api.session?.userId ?: return emptyList()
        val cid = membership?.companyId ?: return emptyList()
        return api.get(
            "support_threads?select=id,status,subject,unread_user,updated_at" +
                "&user_id=eq.$uid&company_id=eq.$cid&order=updated_at.desc&limit=20",
            supportThreadSer,
        )
    }

    // Wątek + jego wiadomości; otwarcie zdejmuje znacznik "nieprzeczytane"
    // przez RPC.
    suspend fun supportThread(id: String): Pair<SupportThread?, List<SupportMessage>> {
        val t = api.get(
            "support_threads?select=id,status,subject,unread_user,updated_at&id=eq.$id",
            supportThreadSer,
        ).firstOrNull()
        val msgs = api.get(
            "support_messages?select=id,author,body,created_at&thread_id=eq.$id" +
                "&order=created_at",
            ListSerializer(SupportMessage.serializer()),
        )
        // The RPC is called only when the flag is set. The returned thread still carries the old
        // unreadUser value.
        if (t != null && t.unreadUser) {
            try { api.rpc("support_mark_read", buildJsonObject { put("p_thread", id) }) }
            catch (_: ApiException) { /* błąd zdjęcia znacznika nie blokuje otwarcia wątku */ }
        }
        return t to msgs
    }

    // Pytanie do asystenta przez funkcję support-bot.
    suspend fun supportSend(threadId: String?, message: String): BotAnswer {
        val cid = membership?.companyId
            ?: throw ApiException("Najpierw wybierz firmę")
        val res = api.function(
            "support-bot",
            buildJsonObject {
                put("thread_id", threadId)
                put("company_id", cid)
                put("message", message)
                put("source", "app")
            },
        )
        return api.json.decodeFromJsonElement(BotAnswer.serializer(), res)
    }

    suspend fun supportFinish(threadId: String) {
        api.rpc("support_finish", buildJsonObject { put("p_thread", threadId) })
    }

    // Planowy czas odpowiedzi z ustawień systemu.
    suspend fun supportResponseTime(): String {
        val fallback = "zwykle w ciągu 24 godzin w dni robocze"
        return try {
            val res = api.rpc("public_settings", buildJsonObject { })
            (res.jsonObject["support_response_time"] as? JsonPrimitive)
                ?.content?.takeIf { it.isNotBlank() } ?: fallback
        } catch (_: Exception) { fallback }
    }

    // Eskalacja wątku do konsultanta.
    suspend fun supportEscalate(threadId: String) {
        api.rpc("support_escalate", buildJsonObject { put("p_thread", threadId) })
    }

    // Zgłoszenie wady urządzenia (opis + opcjonalne zdjęcie). Zdjęcie
    // wgrywamy osobnym uploadem pod ścieżką
    // {companyId}/reports/{deviceId}/{clientId}.jpg, a ścieżkę przekazujemy
    // do report_defect.
    suspend fun reportDefect(
        deviceId: String,
        companyId: String,
        text: String,
        photo: ByteArray?,
        clientId: String,
    ) {
        // The photo is uploaded before the RPC. If report_defect then fails, the upload is not
        // removed. The path depends only on the ids and clientId, so a retry with the same
        // clientId targets the same file.
        val path = photo?.let {
            val p = "$companyId/reports/$deviceId/$clientId.jpg"
            api.upload(p, it, "image/jpeg")
            p
        }
        api.rpc(
            "report_defect",
            buildJsonObject {
                put("p_device", deviceId)
                put("p_text", text)
                // Without a photo, path is null and goes out as JSON null.
                put("p_photo_path", path)
                put("p_client_id", clientId)
            },
        )
    }

    fun changeCompany() { reset(Screen.Companies) }

    fun logout() {
        // Reminders are cancelled before sign-out. The cache is cleared so the next account never
        // reuses memberships or QR lookups.
        Reminders.cancel(getApplication())
        unread = 0
        // Kolejka oczekujących wpisów nie jest czyszczona.
        api.signOut()
        store.cacheClear()
        membership = null
        memberships = emptyList()
        reset(Screen.Login)
    }

    fun onLoggedIn() { start() }

    // Status urządzenia do podglądu dla pracownika bez uprawnień do urządzeń.
    suspend fun deviceStatus(id: String): DeviceStatus {
        val res = api.rpc("device_status", buildJsonObject { put("p_device", id) })
        return api.json.decodeFromJsonElement(DeviceStatus.serializer(), res)
    }

    // Skan kodu QR: status urządzenia po tokenie przez RPC, ustawienie firmy,
    // do której urządzenie należy, i ekran do otwarcia.
    suspend fun screenFromQr(raw: String): Screen {
        val token = Api.tokenFromQr(raw)
            ?: throw ApiException("To nie jest kod urządzenia z systemu")
        // Ostatni znany status trafia do cache na wypadek braku sieci.
        val key = "qrstatus:$token"
        val status = try {
            val res = api.rpc("device_status_by_qr", buildJsonObject { put("p_token", token) })
            val fresh = api.json.decodeFromJsonElement(DeviceStatus.serializer(), res)
            store.cachePut(key, api.json.encodeToString(DeviceStatus.serializer(), fresh))
            fresh
        } catch (e: ApiException) {
            // Only errors with status 0 fall back to the cache. Any other status is rethrown.
            if (e.status != 0) throw e
            store.cacheGet(key)
                ?.let { api.json.decodeFromString(DeviceStatus.serializer(), it) }
                ?: return Screen.DeviceView(deviceIdFromQr(raw))
        }
        val m = memberships.firstOrNull { it.companyId == status.companyId }
            ?: throw ApiException("Urządzenie należy do firmy, do której nie masz dostępu.")
        // choose() resets the stack to Home, so callers should push the returned screen after this
        // returns.
        if (m.companyId != membership?.companyId) choose(m)
        return if (m.canUseDevices) Screen.DeviceView(status.id)
        else Screen.DeviceStatusView(status)
    }

    // Skan kodu QR urządzenia: rozpoznaj urządzenie po tokenie, ustaw firmę,
    // do której należy, i zwróć deviceId. Nieznany token = błąd.
    suspend fun deviceIdFromQr(raw: String): String {
        val token = Api.tokenFromQr(raw)
            ?: throw ApiException("To nie jest kod urządzenia z systemu")
        // Znaleziony rekord trafia do cache na wypadek braku sieci.
        val key = "qr:$token"
        val ref = try {
            api.get("devices?select=id,company_id&qr_token=eq.$token", ListSerializer(DeviceRef.serializer()))
                .firstOrNull()?.also { store.cachePut(key, api.json.encodeToString(DeviceRef.serializer(), it)) }
        } catch (e: ApiException) {
            if (e.status != 0) throw e
            store.cacheGet(key)?.let { api.json.decodeFromString(DeviceRef.serializer(), it) }
        } ?: throw ApiException("Nie znaleziono urządzenia. Kod należy do innej firmy albo urządzenie usunięto z rejestru.")
        val m = memberships.firstOrNull { it.companyId == ref.companyId }
            ?: throw ApiException("Urządzenie należy do firmy, do której nie masz dostępu.")
        if (m.companyId != membership?.companyId) choose(m)
        return ref.id
    }

    // Ręczne "wyślij teraz" zawsze dostaje wynik; cichy krok przy
    // starcie woła onDone tylko wtedy, gdy coś się faktycznie udało.
    fun sendPending(silent: Boolean = false, onDone: (sent: Int, failed: Int) -> Unit = { _, _ -> }) {
        viewModelScope.launch {
            // Blocked entries are counted out before sending, and failed is derived as queued -
            // sent. For example, 5 entries with 1 blocked give queued 4. If sendAll returns 3,
            // onDone gets (3, 1).
            val queued = outbox.list().count { !it.blocked }
            val sent = outbox.sendAll()
            refreshPending()
            // A silent run that sends nothing does not call onDone.
            if (!silent || sent > 0) onDone(sent, queued - sent)
        }
    }
}
