/*
 * Tests feed hand-built StatusBarNotification objects straight into GumNotificationService, then
 * check through StandInMac which ones are forwarded and that a reply message fires the
 * notification's reply action. post builds a notification with one "Reply" action. That action
 * carries a RemoteInput keyed "answer" and a broadcast PendingIntent limited to this app's
 * package. A receiver registered in the test can then catch the filled-in reply.
 */
package com.priveza.gum

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class NotificationForwardingTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private var mac: StandInMac? = null
    private val service = Robolectric.setupService(GumNotificationService::class.java)

    @After fun tearDown() { mac?.shutdown(); StandInMac.reset() }

    private fun post(app: String): StatusBarNotification {
        val reply = Notification.Action.Builder(null, "Reply",
            PendingIntent.getBroadcast(rule.activity, 0, Intent("test.REPLY").setPackage(rule.activity.packageName), PendingIntent.FLAG_MUTABLE))
            .addRemoteInput(RemoteInput.Builder("answer").build()).build()
        val notification = Notification.Builder(rule.activity, "chat").setContentTitle("Anna").setContentText("Lunch?").addAction(reply).build()
        // The package name is also used as the op package, with id 1 and no tag, so each app gets
        // its own key; the forwarded "id" must equal that key.
        val sbn = StatusBarNotification(app, app, 1, null, 1000, 0, notification, Process.myUserHandle(), null, 0L)
        service.onNotificationPosted(sbn)
        shadowOf(Looper.getMainLooper()).idle()
        return sbn
    }

    @Test fun forwardsAllowedNotificationsOnlyWhilePaired() {
        // Posted before pairing: nothing is sent, the blink stays off and nothing is stored for
        // replies.
        post("com.chat")
        assertFalse(SyncManager.notificationBlink.value)
        mac = StandInMac.pair(rule)
        SyncManager.blockedApps.value = setOf("com.blocked")
        // Neither the blocked package nor "android" may produce a frame; the final empty poll
        // confirms that only the com.chat message arrived.
        post("com.blocked")
        post("android")
        val sbn = post("com.chat")
        val sent = mac!!.next()
        assertEquals("notification", sent.getString("type"))
        assertEquals(sbn.key, sent.getString("id"))
        assertEquals("com.chat", sent.getString("app"))
        assertEquals("Anna", sent.getString("title"))
        assertEquals("Lunch?", sent.getString("text"))
        assertTrue(SyncManager.notificationBlink.value)
        assertNull(mac!!.texts.poll(300, MILLISECONDS))
    }

    @Test fun macReplyFillsTheReplyAction() {
        val replies = mutableListOf<Intent>()
        rule.activity.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { replies.add(intent) }
        }, IntentFilter("test.REPLY"), Context.RECEIVER_NOT_EXPORTED)
        mac = StandInMac.pair(rule)
        val sbn = post("com.chat")
        mac!!.next()
        // This id matches no forwarded notification and must be ignored, so the single reply that
        // arrives can only come from the second message.
        mac!!.send("type" to "reply", "id" to "0|unknown|9|null|1000", "text" to "nope")
        mac!!.send("type" to "reply", "id" to sbn.key, "text" to "On my way")
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); replies.isNotEmpty() }
        assertEquals("On my way", RemoteInput.getResultsFromIntent(replies.single())!!.getCharSequence("answer").toString())
    }
}
