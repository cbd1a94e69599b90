/*
 * Hosts the whole app UI in one activity: the view model keeps a stack of screens, and the Compose
 * content draws whichever screen it reports as current. A push notification can arrive at launch
 * through onCreate, or reach a running activity through onNewIntent. Both paths go through
 * handlePush, which asks the view model to open the notifications screen. On every resume the view
 * model is notified and, when an API session exists, pending entries are sent.
 */
package pl.dranetec.edziennik

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import pl.dranetec.edziennik.push.Reminders
import pl.dranetec.edziennik.ui.AppTheme
import pl.dranetec.edziennik.ui.AppViewModel
import pl.dranetec.edziennik.ui.CompaniesScreen
import pl.dranetec.edziennik.ui.DeviceScreen
import pl.dranetec.edziennik.ui.DevicesScreen
import pl.dranetec.edziennik.ui.EntryPreviewScreen
import pl.dranetec.edziennik.ui.EntryScreen
import pl.dranetec.edziennik.ui.HomeScreen
import pl.dranetec.edziennik.ui.LoginScreen
import pl.dranetec.edziennik.ui.NotificationHelpScreen
import pl.dranetec.edziennik.ui.NotificationsScreen
import pl.dranetec.edziennik.ui.PendingScreen
import pl.dranetec.edziennik.ui.QualificationsScreen
import pl.dranetec.edziennik.ui.ReportDefectScreen
import pl.dranetec.edziennik.ui.Screen
import pl.dranetec.edziennik.ui.SupportScreen
import pl.dranetec.edziennik.ui.DeviceStatusScreen

class MainActivity : ComponentActivity() {

    /**
     * Obtained through viewModels(), so the screen stack and session live in the ViewModel rather
     * than in this activity instance.
     */
    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kanal powiadomien zaklada sie od razu — ZANIM przyjdzie push.
        Reminders.ensureChannel(this)
        // Runs before setContent, so a push-triggered screen change is already in the view model
        // when the first frame composes.
        handlePush(intent)   // push, ktory uruchomil aplikacje

        setContent {
            AppTheme {
                Box(Modifier.fillMaxSize().safeDrawingPadding()) {
                    // systemowy back cofa po stosie ekranow; na ostatnim ekranie pozwol zamknac apke.
                    BackHandler(enabled = vm.stack.size > 1) { vm.back() }
                    // zmiana glebokosci stosu tworzy ekran od nowa (swiezy stan)
                    key(vm.stack.size) {
                        // Object screens are matched by equality; the others are matched by type,
                        // and the smart-cast s supplies their arguments to the composable.
                        when (val s = vm.screen) {
                            Screen.Login -> LoginScreen(vm)
                            Screen.Companies -> CompaniesScreen(vm)
                            Screen.Home -> HomeScreen(vm)
                            Screen.Devices -> DevicesScreen(vm)
                            Screen.Qualifications -> QualificationsScreen(vm)
                            Screen.Pending -> PendingScreen(vm)
                            Screen.Notifications -> NotificationsScreen(vm)
                            Screen.NotificationHelp -> NotificationHelpScreen(vm)
                            is Screen.Support -> SupportScreen(vm, s.threadId)
                            is Screen.ReportDefect -> ReportDefectScreen(vm, s.deviceId, s.companyId, s.deviceName)
                            is Screen.DeviceView -> DeviceScreen(vm, s.id)
                            is Screen.Entry -> EntryScreen(vm, s.device)
                            is Screen.DeviceStatusView -> DeviceStatusScreen(vm, s.status)
                            is Screen.EntryView -> EntryPreviewScreen(vm, s.entryId)
                        }
                    }
                }
            }
        }
    }

    // Gdy powiadomienie otwarlo juz dzialajaca aplikacje (onNewIntent).
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handlePush(intent)
    }

    private fun handlePush(intent: Intent?) {
        // A null intent gives null here, which is not "notifications", so the method returns
        // without doing anything.
        if (intent?.getStringExtra("open") != "notifications") return
        // With the extra removed, a later handlePush call on this same Intent object does nothing.
        intent.removeExtra("open")
        vm.openNotificationsFromPush()
    }

    override fun onResume() {
        super.onResume()
        // The view model is told about the resume first; sending pending entries only follows when
        // a session is present.
        vm.onResumed()
        // po powrocie do apki: wyslij oczekujace wpisy, jesli jest sesja
        if (vm.api.session != null) vm.sendPending(true)
    }
}
