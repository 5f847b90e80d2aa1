/*
 * Sets up the app's single activity and its Compose screens, which show and drive the state held
 * in SyncManager. MainActivity loads the saved App Filter choices into SyncManager before any UI
 * is built. MainAppController then keeps the current Screen and crossfades between the dashboard
 * and two sub-pages, passing each one callbacks that change that value. The screens read
 * SyncManager's flows through collectAsState, so they redraw whenever those values change. User
 * actions go back to SyncManager either as method calls or as direct writes to its values.
 */
package com.priveza.gum

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * The three pages MainAppController can show; navigation only ever changes which of these is
 * current.
 */
enum class Screen { Dashboard, Notifications, Settings }

class MainActivity : ComponentActivity() {
    /**
     * Reads the saved blocklist before setContent, so the App Filter page sees the stored choices
     * when it is first drawn; with no saved set the blocklist starts empty.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The App Filter's choices from earlier starts (saved by SyncManager.updateBlocklist).
        SyncManager.blockedApps.value = getSharedPreferences(SyncManager.PREFS, Context.MODE_PRIVATE).getStringSet(SyncManager.BLOCKED_APPS, null)?.toSet() ?: emptySet()
        setContent { MaterialTheme(colorScheme = darkColorScheme()) { MainAppController() } }
    }
}

@Composable
fun MainAppController() {
    // Held with remember rather than rememberSaveable, so the app returns to the Dashboard if the
    // activity is recreated, for example on rotation.
    var currentScreen by remember { mutableStateOf(Screen.Dashboard) }
    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), contentAlignment = Alignment.TopStart) {
        // Crossfade animates each change of currentScreen; both sub-pages only offer a way back to
        // the Dashboard.
        Crossfade(targetState = currentScreen) { screen ->
            when (screen) {
                Screen.Dashboard -> DashboardScreen(onNavNotifications = { currentScreen = Screen.Notifications }, onNavSettings = { currentScreen = Screen.Settings })
                Screen.Notifications -> NotificationsSubPage(onBack = { currentScreen = Screen.Dashboard })
                Screen.Settings -> SettingsSubPage(onBack = { currentScreen = Screen.Dashboard })
            }
        }
    }
}

@Composable
fun DashboardScreen(onNavNotifications: () -> Unit, onNavSettings: () -> Unit) {
    val context = LocalContext.current
    // Each collected value triggers recomposition when the matching SyncManager flow emits.
    val statusText by SyncManager.connectionStatus.collectAsState()
    val isConnected by SyncManager.isConnected.collectAsState()
    val isSearching by SyncManager.isSearching.collectAsState()
    val macDropped by SyncManager.macDropped.collectAsState()
    val isNightMode by SyncManager.isNightMode.collectAsState()
    val incomingRequest by SyncManager.incomingFileRequest.collectAsState()
    val sProgress by SyncManager.sendingProgress.collectAsState()
    val rProgress by SyncManager.receivingProgress.collectAsState()
    // When both transfers report progress, the sending value is the one shown and labelled.
    val activeProgress = sProgress ?: rProgress
    // Only "Receiving" when there is no send progress; with send at 0.3 and receive at 0.8 the bar
    // shows "Sending... 30%".
    val isReceiving = sProgress == null && rProgress != null

    val isNotifBlinking by SyncManager.notificationBlink.collectAsState()

    // Night mode dims the status colours to 60% opacity, except the two cases below that use a
    // fixed alpha.
    val alphaTone = if (isNightMode) 0.6f else 1.0f
    // The first matching case wins, so being connected hides a dropped flag, and the status-text
    // cases are exact string matches against connectionStatus. The "Nothing Found" and searching
    // colours ignore night mode. When nothing matches, the bar is transparent.
    val heroColor by animateColorAsState(when {
        isConnected -> Color(0xFF22C55E).copy(alpha = alphaTone)
        macDropped -> Color(0xFFEAB308).copy(alpha = alphaTone)
        statusText == "Nothing Found" -> Color(0xFFEF4444).copy(alpha = 0.6f)
        statusText == "Disconnected" -> Color(0xFFEF4444).copy(alpha = alphaTone)
        isSearching -> Color(0xFF0066FF).copy(alpha = 0.4f)
        else -> Color.Transparent
    })

    // Fades between the highlight and the normal button colour as notificationBlink toggles.
    val notifColor by animateColorAsState(if (isNotifBlinking) Color(0xFFD4AF37).copy(alpha = alphaTone) else Color(0xFF27272A))

    // The system picker returns null when the user cancels, and in that case nothing is sent.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) SyncManager.requestToSendFile(context, uri) }

    Column(modifier = Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(modifier = Modifier.height(20.dp))
        Text(text = "gum", color = Color(0xFF0066FF), fontSize = 38.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(30.dp))

        // The outline appears only while the animated colour equals Transparent, which is the idle
        // state with no colour fill.
        Box(modifier = Modifier.fillMaxWidth().height(60.dp)
            .background(heroColor, RoundedCornerShape(12.dp))
            .border(if (heroColor == Color.Transparent) 1.dp else 0.dp, Color.DarkGray, RoundedCornerShape(12.dp))
            .pointerInput(isConnected, isSearching) {
                // Double tap disconnects; a single tap starts discovery while idle.
                detectTapGestures(
                    onDoubleTap = { if (isConnected) SyncManager.disconnect() },
                    onTap = { if (!isConnected && !isSearching) SyncManager.startDiscovery(context) }
                )
            }, contentAlignment = Alignment.Center) {
            // Shows SyncManager's status string as it is, and the colour cases above also depend
            // on this text.
            Text(statusText, color = Color.White, fontWeight = FontWeight.Bold)
        }

        Spacer(modifier = Modifier.height(16.dp))
        // The container colour is the animated notifColor, so this button pulses while a
        // notification blink is active.
        Button(onClick = onNavNotifications, modifier = Modifier.fillMaxWidth().height(60.dp), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = notifColor)) { Text("Notifications", color = Color.White, fontWeight = FontWeight.Bold) }
        Spacer(modifier = Modifier.height(16.dp))

        // While a file offer is pending, the accept and reject pair takes the place of the send
        // area, so no new send can start until the offer is answered.
        if (incomingRequest != null) {
            Row(modifier = Modifier.fillMaxWidth().height(60.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Button(onClick = { SyncManager.acceptIncomingFile(context) }, modifier = Modifier.weight(1f).fillMaxHeight(), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF22C55E).copy(alpha=alphaTone))) { Text("Accept File", color = Color.White) }
                Button(onClick = { SyncManager.rejectIncomingFile() }, modifier = Modifier.weight(1f).fillMaxHeight(), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEF4444).copy(alpha=alphaTone))) { Text("Reject File", color = Color.White) }
            }
        } else {
            Box(modifier = Modifier.fillMaxWidth().height(60.dp).background(Color(0xFF0066FF), RoundedCornerShape(12.dp)).clickable { if (activeProgress == null) filePicker.launch("*/*") }, contentAlignment = Alignment.Center) {
                if (activeProgress != null) {
                    LinearProgressIndicator(progress = { activeProgress }, modifier = Modifier.fillMaxSize(), color = Color(0xFF38BDF8), trackColor = Color(0xFF0066FF))
                    // toInt truncates, so a progress of 0.999 reads as 99%.
                    Text("${if(isReceiving) "Receiving" else "Sending"}... ${(activeProgress * 100).toInt()}%", color = Color.White, fontWeight = FontWeight.Bold)
                } else {
                    Text("Send File to Mac", color = Color.White, fontWeight = FontWeight.Bold)
                }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))
        // Sends only the first item of the current clip as text. An empty clipboard, a missing
        // clip or a non-text item gives an empty string, so nothing is sent or logged.
        Button(onClick = {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val copiedText = clipboard.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
            if (copiedText.isNotEmpty()) {
                // The payload has the form {"type":"clipboard","content":<text>}.
                val json = JSONObject(); json.put("type", "clipboard"); json.put("content", copiedText)
                SyncManager.sendJson(json.toString())
                SyncManager.logActivity("Pushed clipboard.")
            }
        }, modifier = Modifier.fillMaxWidth().height(60.dp), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF27272A))) { Text("Send Clipboard", color = Color.White, fontWeight = FontWeight.Bold) }

        Spacer(modifier = Modifier.height(16.dp))
        Button(onClick = onNavSettings, modifier = Modifier.fillMaxWidth().height(60.dp), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF27272A))) { Text("Settings", color = Color.White, fontWeight = FontWeight.Bold) }
    }
}

@Composable
fun NotificationsSubPage(onBack: () -> Unit) {
    val context = LocalContext.current
    val pm = context.packageManager
    // Built once while this page stays composed, so apps installed meanwhile appear only after
    // leaving and reopening it. Only apps with a launcher entry are listed. A package with several
    // launcher activities keeps its first entry, and the list is sorted by label.
    val installedApps = remember {
        val intent = Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER)
        pm.queryIntentActivities(intent, 0).map { Pair(it.activityInfo.packageName, it.loadLabel(pm).toString()) }.distinctBy { it.first }.sortedBy { it.second }
    }
    val blockedApps by SyncManager.blockedApps.collectAsState()

    Column(modifier = Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("< Back", color = Color.White) }
            // Opens the system screen where the user grants or withdraws notification-listener
            // access.
            IconButton(onClick = { context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }) { Text("⚙", fontSize = 18.sp, color = Color.White) }
        }
        Text(text = "App Filter", modifier = Modifier.padding(horizontal = 0.dp, vertical = 10.dp), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text("Turn off apps you do not want pushed to your Mac.", modifier = Modifier.padding(bottom = 16.dp), color = Color.Gray, fontSize = 12.sp)

        LazyColumn(modifier = Modifier.fillMaxSize()) {
            items(installedApps) { app ->
                val itemContext = LocalContext.current
                // Apps are allowed by default: a package is filtered out only while its name is in
                // blockedApps.
                val isAllowed = app.first !in blockedApps
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).background(Color(0xFF2A2A2A), RoundedCornerShape(8.dp)).clickable {
                    // A tap passes the package name to updateBlocklist. The dot changes only when
                    // blockedApps emits a new set, since this page holds no local toggle state.
                    SyncManager.updateBlocklist(app.first, itemContext)
                }.padding(15.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text(app.second, color = Color.White)
                    Box(modifier = Modifier.size(20.dp).background(if (isAllowed) Color(0xFF22C55E) else Color.DarkGray, CircleShape).border(1.dp, Color.Gray, CircleShape))
                }
            }
        }
    }
}

@Composable
fun SettingsSubPage(onBack: () -> Unit) {
    val context = LocalContext.current
    // The whole log list is rendered in the order SyncManager provides it.
    val logs by SyncManager.activityLog.collectAsState()
    val isNightMode by SyncManager.isNightMode.collectAsState()

    Column(modifier = Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        TextButton(onClick = onBack) { Text("< Back", color = Color.White) }
        Spacer(modifier = Modifier.height(10.dp))

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("Preferences", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            // Opens an external web page through ACTION_VIEW, which relies on an app able to
            // handle it, such as a browser.
            IconButton(onClick = {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://tips.example/sample-dev")))
            }, modifier = Modifier.background(Color(0xFFD4AF37).copy(alpha=0.15f), RoundedCornerShape(10.dp)).size(42.dp)) {
                Text("☕", fontSize = 20.sp)
            }
        }

        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("Night Mode (Dim Indicators)", color = Color.White)
            // Writes straight to the shared flow, so the Dashboard's alphaTone and its colours
            // change as soon as it is recomposed.
            Switch(checked = isNightMode, onCheckedChange = { SyncManager.isNightMode.value = it }, colors = SwitchDefaults.colors(checkedThumbColor = Color(0xFF0066FF)))
        }

        Text("Activity Log", color = Color.Gray, fontSize = 12.sp)
        // weight(1f) lets the log take the remaining height, which keeps the credit row pinned to
        // the bottom; long logs scroll inside it.
        Surface(modifier = Modifier.fillMaxWidth().weight(1f).padding(top = 6.dp), shape = RoundedCornerShape(8.dp), color = Color.Black) {
            LazyColumn(modifier = Modifier.padding(12.dp)) {
                items(logs) { logItem -> Text(logItem, modifier = Modifier.padding(vertical = 2.dp), color = Color(0xFFBBBBBB), fontSize = 10.sp) }
            }
        }

        // A fixed credit line shown under the log.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "presented to you by ", color = Color.Gray, fontSize = 12.sp)
            Text(text = "Sample Dev Studio", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
    }
}
