/*
 * Shows the user's notification list and lets them mark items read or open the screen an item
 * refers to. A LaunchedEffect keyed on tick loads the list through the view model, and tick is the
 * shared reload counter: marking all read, or opening an item that has no target screen, bumps it
 * to reload. The unread ids are derived from the loaded list on every recomposition and feed both
 * the top bar subtitle and the mark-all button. A banner at the top appears while
 * Reminders.permitted reports system notifications as blocked, and it leads to the help screen.
 * Tapping a card hands off to openNotification.
 */
package pl.dranetec.edziennik.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pl.dranetec.edziennik.data.ApiException
import pl.dranetec.edziennik.data.AppNotification
import pl.dranetec.edziennik.push.Reminders

/**
 * Lista powiadomień.
 * Tap → otwiera ekran, którego dotyczy, i oznacza jako przeczytane; „oznacz wszystkie".
 */
@Composable
fun NotificationsScreen(vm: AppViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means not loaded yet. A failed first load leaves it null while err is set.
    var items by remember { mutableStateOf<List<AppNotification>?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // Incrementing tick reruns the load effect and also recomputes notificationsOn.
    var tick by remember { mutableStateOf(0) }

    // Stan powiadomień systemowych — liczony ponownie przy zmianie tick lub resumeTick.
    // Re-read only when tick or resumeTick changes. A permission change made elsewhere shows up
    // after the next reload or resume tick.
    val notificationsOn = remember(tick, vm.resumeTick) { Reminders.permitted(context) }

    // A successful load clears err, so an earlier error disappears after a good reload. A failed
    // load keeps the previously loaded items and shows the message. Only ApiException is caught
    // here.
    LaunchedEffect(tick) {
        try { items = vm.loadNotifications(); err = null }
        catch (e: ApiException) { err = e.message }
    }

    // Recomputed from the current items on each recomposition. For example, five items with two
    // having readAt null give two ids and the subtitle "nieprzeczytane: 2". With items still null
    // the list is empty, so the subtitle reads as all read.
    val unreadIds = (items ?: emptyList()).filter { it.readAt == null }.map { it.id }

    Column(Modifier.fillMaxSize().background(Brand.screenGradient)) {
        TopBar(
            "Powiadomienia",
            if (unreadIds.isEmpty()) "wszystkie przeczytane" else "nieprzeczytane: ${unreadIds.size}",
            { vm.back() },
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Gap,
        ) {
            // Banner gdy system blokuje powiadomienia.
            if (!notificationsOn) Card(highlight = true) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Powiadomienia na telefonie są wyłączone",
                        color = Brand.att, fontWeight = FontWeight.SemiBold)
                    Muted("Włącz je, żeby telefon przypominał o kończących się uprawnieniach, badaniach i usterkach.")
                    OutlinedButton(onClick = { vm.go(Screen.NotificationHelp) }) {
                        Text("Włącz powiadomienia")
                    }
                }
            }
            err?.let { ErrorBox(it) }
            if (unreadIds.isNotEmpty()) {
                OutlinedButton(onClick = {
                    scope.launch {
                        // The ids are the ones captured when the button was drawn. tick++ runs
                        // only after markRead returns, so the reload reflects the server state. On
                        // ApiException nothing reloads and the user sees no message.
                        try { vm.markRead(unreadIds); tick++ } catch (e: ApiException) { /* ignore */ }
                    }
                }) { Text("Oznacz wszystkie jako przeczytane") }
            }

            // The spinner shows only while both items and err are null. When items is null but err
            // is set, the empty-list text appears under the ErrorBox.
            if (items == null && err == null) Loading()
            else if ((items ?: emptyList()).isEmpty())
                Muted("Nie ma jeszcze powiadomień. Przypomnienia o terminach pojawią się tu i na telefonie.")

            for (n in items ?: emptyList()) {
                val unread = n.readAt == null
                Card(
                    onClick = { openNotification(scope, vm, context, { tick++ }, n) },
                    highlight = unread,
                ) {
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // kropka nieprzeczytania
                        Box(
                            modifier = Modifier
                                .padding(top = 6.dp)
                                .size(9.dp)
                                .background(
                                    when {
                                        // A log_nok notification always gets the bad colour, read
                                        // or not. Other kinds use the primary colour while unread
                                        // and the line colour once read.
                                        n.kind == "log_nok" -> Brand.bad
                                        unread -> Brand.primary
                                        else -> Brand.line
                                    },
                                    CircleShape,
                                ),
                        )
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(n.title, fontWeight = if (unread) FontWeight.SemiBold else FontWeight.Normal, fontSize = 15.sp)
                            n.body?.let { Text(it, color = Brand.ink2, fontSize = 14.sp) }
                            Spacer(Modifier.height(2.dp))
                            Muted(formatDayTime(n.createdAt))
                        }
                    }
                }
            }
        }
    }
}

/** Oznacza jako przeczytane i przechodzi do ekranu, którego dotyczy powiadomienie. */
private fun openNotification(
    scope: CoroutineScope,
    vm: AppViewModel,
    context: Context,
    refresh: () -> Unit,
    n: AppNotification,
) {
    // The coroutine runs in the screen's scope, so leaving the screen cancels it. markRead is
    // called only for an unread item. If markRead or screenForNotification throws ApiException,
    // navigation is skipped and the message is shown as a long toast.
    scope.launch {
        try {
            if (n.readAt == null) vm.markRead(listOf(n.id))
            val target = vm.screenForNotification(n)
            // When there is no screen to open, refresh bumps tick so the list reloads and shows
            // this item as read.
            if (target != null) vm.go(target) else refresh()
        } catch (e: ApiException) {
            Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
        }
    }
}
