/*
 * Lists every navigation destination as a closed set: objects for screens needing no input, data
 * classes for screens carrying the id or object they open.
 */
package pl.dranetec.edziennik.ui

import pl.dranetec.edziennik.data.Device
import pl.dranetec.edziennik.data.DeviceStatus

/**
 * Being sealed, Screen lets an exhaustive when over it force handling of any newly added
 * destination.
 */
sealed interface Screen {
    data object Login : Screen
    data object Home : Screen
    data object Companies : Screen
    data object Devices : Screen
    data object Notifications : Screen
    data object Qualifications : Screen
    data object Pending : Screen
    data object NotificationHelp : Screen
    data class Support(val threadId: String? = null) : Screen
    data class Entry(val device: Device) : Screen
    data class EntryView(val entryId: String) : Screen
    data class DeviceView(val id: String) : Screen
    data class ReportDefect(val deviceId: String, val companyId: String, val deviceName: String) : Screen
    data class DeviceStatusView(val status: DeviceStatus) : Screen
}
