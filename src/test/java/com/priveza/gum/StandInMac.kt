/*
 * StandInMac runs a MockWebServer on loopback port 8080 with one queued WebSocket upgrade. It
 * gathers incoming text and binary frames in blocking queues for tests to poll, and keeps the open
 * socket for sending. pair taps the search button and calls the shadowed NsdManager's discovery
 * and resolve listeners by hand with a loopback address. It then waits until the app reports
 * connected and the server socket has opened. reset puts the process-wide SyncManager back to its
 * starting values.
 */
package com.priveza.gum

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.ByteString
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Test stand-in for the Mac companion: MockWebServer's WebSocket on 127.0.0.1:8080, the port the app dials. */
class StandInMac {
    /**
     * OkHttp's threads fill these queues while tests drain them with timed polls.
     */
    val texts = LinkedBlockingQueue<String>()
    val binary = LinkedBlockingQueue<ByteString>()
    val closed = CountDownLatch(1)
    /**
     * A zero count means the close handshake is answered at once unless a test swaps in a held
     * latch.
     */
    var answerClose = CountDownLatch(0)
    /**
     * Volatile because onOpen sets it on a server thread while pair's wait and send read it on the
     * test thread.
     */
    @Volatile var socket: WebSocket? = null
    private val server = MockWebServer()

    init {
        // Only one response is queued, so each instance serves a single connection.
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { socket = webSocket }
            override fun onMessage(webSocket: WebSocket, text: String) { texts.add(text) }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) { binary.add(bytes) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // The close is echoed with the same code only after answerClose opens or 10
                // seconds pass.
                closed.countDown(); answerClose.await(10, SECONDS); webSocket.close(code, null)
            }
        }))
        server.start(InetAddress.getByName("127.0.0.1"), 8080)
    }

    /**
     * Throws if no text frame arrives within 10 seconds.
     */
    fun next() = JSONObject(texts.poll(10, SECONDS)!!)
    fun send(vararg pairs: Pair<String, Any>) { socket!!.send(JSONObject(mapOf(*pairs)).toString()) }
    fun shutdown() { SyncManager.disconnect(); server.shutdown() }

    companion object {
        /** Taps "Click to Search" and lets ShadowNsdManager find and resolve the Mac on loopback. */
        fun pair(rule: AndroidComposeTestRule<*, MainActivity>): StandInMac {
            val mac = StandInMac()
            rule.onNodeWithText("Click to Search").performClick()
            rule.mainClock.advanceTimeBy(400) // a single tap fires after the double-tap timeout
            val info = NsdServiceInfo().apply { serviceName = "MacSyncService"; serviceType = "_syncapp._tcp" }
            discovery(rule).onServiceFound(info)
            // The found callback sees only name and type; host and port are set before the resolve
            // callback so the app dials this server. single() requires the app to have started
            // exactly one resolve.
            info.host = InetAddress.getByName("127.0.0.1"); info.port = 8080
            shadowOf(rule.activity.getSystemService(NsdManager::class.java)).getResolveListeners(info)!!.single().onServiceResolved(info)
            rule.waitUntil(10_000) { SyncManager.isConnected.value && mac.socket != null }
            return mac
        }

        fun discovery(rule: AndroidComposeTestRule<*, MainActivity>) =
            shadowOf(rule.activity.getSystemService(NsdManager::class.java)).getDiscoveryListeners("_syncapp._tcp")!!.single()

        /** SyncManager is one object for the whole test JVM. */
        fun reset() {
            // Every observable the tests touch is restored, because the state would otherwise leak
            // into the next test.
            SyncManager.disconnect()
            SyncManager.connectionStatus.value = "Click to Search"
            SyncManager.macDropped.value = false
            SyncManager.activityLog.value = emptyList()
            SyncManager.incomingFileRequest.value = null
            SyncManager.sendingProgress.value = null
            SyncManager.receivingProgress.value = null
            SyncManager.notificationBlink.value = false
            SyncManager.isNightMode.value = false
            SyncManager.blockedApps.value = emptySet()
        }
    }
}
