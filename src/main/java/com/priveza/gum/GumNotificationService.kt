/*
 * Filters each posted notification against SyncManager's blocked apps, system-alert switch and
 * connection flag, then sends its key, package, title and text as one JSON "notification" message
 * and starts the blink. The Notification itself is kept under its key, so that sendReply can later
 * find its first action with remote inputs and fire that action's PendingIntent with the reply
 * filled in. Notifications seen while disconnected are neither sent nor stored, so they can't be
 * replied to.
 */
package com.priveza.gum

import android.app.Notification
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class GumNotificationService : NotificationListenerService() {
    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val packageName = sbn.packageName
        if (packageName in SyncManager.blockedApps.value) return
        // Only the framework package "android" and the system UI package count as system alerts;
        // other system apps still pass.
        if (SyncManager.blockSystemAlerts.value && (packageName == "android" || packageName == "com.android.systemui")) return
        if (!SyncManager.isConnected.value) return

        val extras = sbn.notification.extras
        val json = JSONObject().apply {
            put("type", "notification")
            put("id", sbn.key)
            put("app", packageName)
            // A missing title or text becomes an empty string, so every message carries all five
            // fields.
            put("title", extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: "")
            put("text", extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: "")
        }
        // Entries are stored only after every filter passes and are never removed here, so the map
        // grows for the life of the process.
        forwardedNotifications[sbn.key] = sbn.notification
        SyncManager.sendJson(json.toString())
        SyncManager.triggerNotificationBlink()
    }

    companion object {
        // Forwarded notifications by id, so the Mac's reply can reach the right one.
        private val forwardedNotifications = ConcurrentHashMap<String, Notification>()

        fun sendReply(id: String, replyText: String, context: Context) {
            // Unknown ids, notifications without actions and actions without remote inputs all
            // stop here, with nothing sent or logged.
            val action = forwardedNotifications[id]?.actions?.firstOrNull { it.remoteInputs != null } ?: return
            // Every remote input of the chosen action gets the same reply text under its own
            // result key.
            val results = Bundle().apply { action.remoteInputs.forEach { putCharSequence(it.resultKey, replyText) } }
            val fillIn = Intent()
            RemoteInput.addResultsToIntent(action.remoteInputs, fillIn, results)
            action.actionIntent.send(context, 0, fillIn)
            SyncManager.logActivity("Replied: $replyText")
        }
    }
}
