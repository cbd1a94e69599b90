/*
 * Shows the support chat, where an assistant answers at once and a conversation can be passed to
 * administration, plus a history view of earlier conversations. SupportScreen keeps all chat state
 * in remembered Compose state. A start-up effect loads the response-time text and the thread list,
 * picks a thread and loads its messages. send, escalate and finish call the view model and then
 * reload the whole thread. While administration handles the thread, a second effect polls it, and
 * Bubble with rich draws each message.
 */
package pl.dranetec.edziennik.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pl.dranetec.edziennik.data.ApiException
import pl.dranetec.edziennik.data.SupportMessage
import pl.dranetec.edziennik.data.SupportThread

/**
 * Starter questions, shown only while a loaded chat is empty; tapping one passes its text straight
 * to send.
 */
private val SUGGESTIONS = listOf(
    "Jak zrobić wpis do dziennika konserwacji?",
    "Dlaczego nie mogę zrobić wpisu?",
    "Nie dostaję powiadomień na telefon",
    "Gdzie zobaczę swoje uprawnienia?"
)

/** Czat wsparcia: asystent odpowiada od razu, a rozmowę można przekazać administracji.
 *  Pokazuje też listę poprzednich rozmów. */
@Composable
fun SupportScreen(vm: AppViewModel, initialThread: String?) {
    // Click handlers cannot suspend, so they launch their network calls (send, escalate, finish,
    // history, thread pick) in this scope.
    val scope = rememberCoroutineScope()
    // Scroll state of the message column only; the effect at 105 drives it to the bottom.
    val scroll = rememberScrollState()
    // A null id means the next send starts a new thread; the first load may fill it, and send
    // replaces it with the id the server returns.
    var threadId by remember { mutableStateOf<String?>(initialThread) }
    var thread by remember { mutableStateOf<SupportThread?>(null) }
    var msgs by remember { mutableStateOf<List<SupportMessage>>(emptyList()) }
    // Null means not loaded yet, which is kept apart from an empty list so the history view can
    // tell a failed load from no conversations.
    var threads by remember { mutableStateOf<List<SupportThread>?>(null) }
    var showHistory by remember { mutableStateOf(false) }          // lista poprzednich rozmów
    var text by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    // Set from the send response; it shows the escalation card and hides the quick-reply buttons.
    var suggestEscalation by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Placeholder text until vm.supportResponseTime() returns in the first effect.
    var responseTime by remember { mutableStateOf("zwykle w ciągu 24 godzin w dni robocze") }
    // Incremented after send and escalate only to change the polling effect's keys, which restarts
    // that loop.
    var pollTick by remember { mutableStateOf(0) }

    // Statuses "open" and "answered" mean administration handles the thread: titles and
    // placeholder switch, the escalate controls hide and polling runs. No thread, "bot" or
    // "closed" all count as assistant mode.
    val human = thread?.status == "open" || thread?.status == "answered"

    // Runs once when the screen enters composition; loading stays true until it ends.
    LaunchedEffect(Unit) {
        responseTime = vm.supportResponseTime()
        try {
            val all = vm.supportThreads()
            threads = all
            // Bez wskazanej rozmowy otwórz pierwszą niezamkniętą, aktywną w ostatnich 7 dniach.
            if (threadId == null) {
                // 7 * 86400 = 604800 seconds. The cutoff is ISO-8601 UTC text and is compared with
                // updatedAt as a string, so this relies on updatedAt using that same form.
                val cutoff = Instant.now().minusSeconds(7 * 86400L).toString()
                // Takes the first match in the order supportThreads returns; with no match
                // threadId stays null and the welcome view shows.
                threadId = all.firstOrNull { it.status != "closed" && it.updatedAt > cutoff }?.id
            }
            threadId?.let { id ->
                val (t, m) = vm.supportThread(id); thread = t; msgs = m
            }
            // Refreshes the shared unread count only when at least one thread carries the user's
            // unread flag.
            if (all.any { it.unreadUser }) vm.refreshUnread()
        } catch (e: ApiException) { error = e.message }
        // Also reached after an ApiException, so the spinner clears and the error box shows
        // instead.
        loading = false
    }

    // Live-agent mode: poll the thread so admin replies show up.
    LaunchedEffect(threadId, human, pollTick, vm.resumeTick) {
        // A change in threadId, human, pollTick or vm.resumeTick cancels the running loop and
        // starts a fresh one.
        val id = threadId ?: return@LaunchedEffect
        if (!human) return@LaunchedEffect
        while (true) {
            // The wait comes first, so each restart delays the next poll by a full 20 seconds;
            // cancellation on a key change or on leaving the screen ends the loop here.
            delay(20_000)
            // Failures are ignored, so one failed request does not stop polling; the next pass
            // tries again.
            try { val (t, m) = vm.supportThread(id); thread = t; msgs = m } catch (_: ApiException) { /* cicha */ }
        }
    }

    // Keyed on message count, busy and the escalation card, so new bubbles, the typing dots and
    // the card all scroll into view.
    LaunchedEffect(msgs.size, busy, suggestEscalation) { scroll.animateScrollTo(scroll.maxValue) }

    fun send(body: String) {
        val b = body.trim()
        // Blank text or a request already in flight does nothing, so a double tap cannot send
        // twice.
        if (b.isEmpty() || busy) return
        busy = true; error = null; suggestEscalation = false; text = ""
        msgs = msgs + SupportMessage("tmp", "user", b, Instant.now().toString())
        scope.launch {
            try {
                // A null threadId asks the server to open a thread, and the response carries the
                // id used from then on.
                val r = vm.supportSend(threadId, b)
                threadId = r.threadId; suggestEscalation = r.suggestEscalation
                // The reload also refreshes the status, which can flip human and start polling;
                // pollTick++ restarts the poll wait.
                val (t, m) = vm.supportThread(r.threadId); thread = t; msgs = m; pollTick++
            } catch (e: ApiException) {
                // Puts the text back in the field so the user can retry.
                error = e.message; text = b
                msgs = msgs.filterNot { it.id == "tmp" } // usuń tymczasową wiadomość
            }
            // Reached after both success and ApiException, re-enabling the controls.
            busy = false
        }
    }
    // Escalation needs an existing thread; without one it only shows a hint asking the user to
    // write first.
    fun escalate() {
        val id = threadId
        if (id == null) { error = "Najpierw napisz w kilku słowach, w czym możemy pomóc – przekażemy to administracji."; return }
        busy = true; scope.launch {
            try {
                // The reload after this picks up the new status; when that is "open" or
                // "answered", human turns on and polling starts.
                vm.supportEscalate(id); suggestEscalation = false
                val (t, m) = vm.supportThread(id); thread = t; msgs = m; pollTick++
            } catch (e: ApiException) { error = e.message }
            busy = false
        }
    }
    fun finish() {
        // Does nothing without a thread. The reload brings the closed status, which hides the
        // quick replies and shows the closing notice.
        val id = threadId ?: return
        busy = true; scope.launch {
            try { vm.supportFinish(id); val (t, m) = vm.supportThread(id); thread = t; msgs = m } catch (e: ApiException) { error = e.message }
            busy = false
        }
    }
    // Nowa rozmowa: czyści bieżący wątek, wiadomości i stan czatu.
    fun newChat() {
        // Resets local chat state only. The next send creates a new thread, and the loaded thread
        // list is kept.
        threadId = null
        thread = null
        msgs = emptyList()
        suggestEscalation = false
        error = null
        showHistory = false
    }

    // imePadding keeps the input bar above the on-screen keyboard.
    Column(Modifier.fillMaxSize().background(Brand.screenGradient).imePadding()) {
        TopBar(
            title = if (human) "Administracja" else "Pomoc i kontakt",
            subtitle = if (human) "odpowiadamy ${responseTime}" else "asystent odpowiada od razu",
            onBack = { if (showHistory) showHistory = false else vm.back() },
            // Otwiera listę poprzednich rozmów albo zaczyna nową rozmowę
            actions = {
                TextButton(onClick = {
                    showHistory = true
                    scope.launch {
                        // Reloads the list each time history opens; if that fails, threads keeps
                        // its previous value and the error is set.
                        try { threads = vm.supportThreads() } catch (e: ApiException) { error = e.message }
                    }
                }) { Text("Historia", color = Color.White) }
                TextButton(onClick = { newChat() }) {
                    Text("Nowa rozmowa", color = Color.White)
                }
            }
        )

        // History replaces the chat view, and back first closes it instead of leaving the screen.
        if (showHistory) {
            // Lista poprzednich rozmów.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Gap
            ) {
                SectionTitle("Poprzednie rozmowy")
                // Null (not loaded yet) and empty show the same text, unless a load failed.
                if (threads == null && error != null) ErrorBox(error!!)
                else if (threads.isNullOrEmpty()) Muted("Nie ma jeszcze rozmów.")
                (threads ?: emptyList()).forEach { t ->
                    Card(onClick = {
                        showHistory = false; threadId = t.id; suggestEscalation = false
                        scope.launch {
                            // Old messages stay visible until this load returns; the new status
                            // then recomputes human, so polling follows the chosen thread.
                            try { val (th, m) = vm.supportThread(t.id); thread = th; msgs = m } catch (e: ApiException) { error = e.message }
                        }
                    }, highlight = t.unreadUser) {
                        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            Text(t.subject ?: "Rozmowa", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                            // Any status other than the three named, "closed" included, gets the
                            // closed label.
                            val st = when (t.status) { "answered" -> "odpowiedziano"; "open" -> "czeka na odpowiedź"; "bot" -> "z asystentem"; else -> "zamknięta" }
                            Muted("$st · ${formatDayTime(t.updatedAt)}${if (t.unreadUser) " · nowa odpowiedź" else ""}")
                        }
                    }
                }
            }
        } else {
            // weight(1f) gives the messages the remaining height, keeping the input bar pinned at
            // the bottom.
            Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(scroll).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (loading) Loading()

                // Welcome bubble and chips appear only for an empty loaded conversation, also
                // after newChat.
                if (!loading && msgs.isEmpty()) {
                    Bubble("Dzień dobry! 👋 Jestem asystentem Demo.example. Zapytaj, jak coś zrobić w aplikacji lub w panelu – podpowiem krok po kroku. Jeśli wolisz człowieka, kliknij „Napisz do administracji”.", "bot", null)
                    SUGGESTIONS.forEach { s ->
                        Text(s,
                            Modifier.border(1.dp, Brand.primary.copy(alpha = .35f), RoundedCornerShape(20.dp))
                                .background(Brand.primarySoft, RoundedCornerShape(20.dp))
                                .clickable { send(s) }.padding(horizontal = 14.dp, vertical = 8.dp),
                            color = Brand.primary, fontSize = 14.sp)
                    }
                }

                // Author "system" renders as a centred info box; every other author gets a bubble.
                msgs.forEach { m ->
                    if (m.author == "system") Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { InfoBox(m.body) }
                    else Bubble(m.body, m.author, formatDayTime(m.createdAt))
                }
                // Typing placeholder while any request is in flight.
                if (busy) Bubble("…", "bot", null)

                // Szybkie odpowiedzi po wiadomości asystenta lub administracji
                val lastAuthor = msgs.lastOrNull()?.author
                val closed = thread?.status == "closed"
                // Quick replies appear only after a bot or admin message in an open thread, and
                // never together with the escalation card.
                if (threadId != null && !closed && !busy && !suggestEscalation &&
                    (lastAuthor == "bot" || lastAuthor == "admin")) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        OutlinedButton(onClick = { error = null }) { Text("Pomogło – dziękuję") }
                        OutlinedButton(onClick = { finish() }) { Text("Zamknij") }
                    }
                }
                // A closed thread with messages offers a fresh conversation.
                if (closed && msgs.isNotEmpty()) {
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Muted("Rozmowa zakończona. Dziękujemy!")
                        OutlinedButton(onClick = { newChat() }) { Text("Nowa rozmowa") }
                    }
                }

                // Shown only in assistant mode, so once escalation succeeds human hides it.
                if (suggestEscalation && !human) {
                    Card(highlight = true) {
                        Text("Nie jesteś pewien odpowiedzi? Możesz przekazać pytanie administracji – odpowiadamy $responseTime.",
                            color = Brand.ink, fontSize = 14.sp)
                        Button(onClick = { escalate() }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                            Text("Przekaż do administracji")
                        }
                    }
                }
            }

            // Sits outside the scrolling column, so the error and input stay visible.
            Column(Modifier.fillMaxWidth().background(Brand.surface).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                error?.let { ErrorBox(it) }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // An edit that would pass 4000 characters is dropped whole, so a paste
                    // crossing the limit leaves the field unchanged.
                    OutlinedTextField(text, { if (it.length <= 4000) text = it }, modifier = Modifier.weight(1f),
                        placeholder = { Text(if (human) "Napisz do administracji…" else "Zadaj pytanie…") },
                        maxLines = 5)
                    // The button stays disabled for blank text, and send trims again before
                    // sending.
                    GradientButton("Wyślij", { send(text) }, Modifier.width(96.dp), enabled = !busy && text.isNotBlank(), busy = busy)
                }
                // Assistant mode only; without a thread, escalate shows its hint instead of
                // calling the server.
                if (!human) {
                    OutlinedButton(onClick = { escalate() }, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
                        Text("Napisz do administracji")
                    }
                    Muted("Odpowiedź administracji: $responseTime. Dostaniesz powiadomienie.")
                }
            }
        }
    }
}

/** Dymek wiadomości — user po prawej, bot/admin po lewej. */
@Composable
private fun Bubble(text: String, author: String, time: String?) {
    // Only author "user" aligns right and gets the dark bubble; every other author aligns left.
    val me = author == "user"
    val shape = RoundedCornerShape(16.dp)
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (me) Alignment.End else Alignment.Start) {
        // The name label is drawn only for admin messages.
        if (author == "admin") Text("Administracja", fontSize = 12.sp, color = Brand.ok, fontWeight = FontWeight.SemiBold)
        Text(
            rich(text),
            Modifier
                .widthIn(max = 300.dp)
                .then(
                    if (me) Modifier.background(Brand.primaryDark, shape)
                    else if (author == "admin") Modifier.background(Brand.okSoft, shape).border(1.dp, Brand.ok.copy(alpha = .35f), shape)
                    else Modifier.background(Brand.surface2, shape).border(1.dp, Brand.line, shape)
                )
                .padding(horizontal = 13.dp, vertical = 9.dp),
            color = if (me) Color.White else Brand.ink,
            fontSize = 15.sp, lineHeight = 21.sp
        )
        // The welcome and typing bubbles pass null, so they show no time.
        if (time != null) Text(time, Modifier.padding(start = 4.dp, top = 2.dp, end = 4.dp), color = Brand.faint, fontSize = 11.sp)
    }
}

/** Minimalne formatowanie tekstu czatu: **pogrubienie**. */
private fun rich(text: String): AnnotatedString = buildAnnotatedString {
    // A match needs at least one non-asterisk character between the pairs, so "****" or a lone "*"
    // stays literal text.
    val re = Regex("""\*\*([^*]+)\*\*""")
    var last = 0
    for (m in re.findAll(text)) {
        // Appends the plain text between the previous match and this one; for "a **b** c" this
        // appends "a ".
        append(text.substring(last, m.range.first))
        withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(m.groupValues[1]) }
        // range.last is inclusive: the match "**b**" spans 2..6, so plain text resumes at 7.
        last = m.range.last + 1
    }
    // Appends the tail after the last match, or the whole text unstyled when nothing matched.
    append(text.substring(last))
}
