/*
 * Keeps one WebSocket link between this device and a peer found by DNS-SD on the local network,
 * and exposes its state to the UI through StateFlows. startDiscovery finds and resolves a matching
 * service and passes its host to connectToMac, whose listener updates the connection flows and
 * dispatches incoming JSON messages by their "type" field. Sending a file is a handshake:
 * requestToSendFile sends file_request and stores the pending URI, then the peer's file_accept
 * starts streamFileToMac, which sends file_meta followed by binary chunks. Receiving works the
 * same way in reverse: file_meta opens a Downloads entry, and binary frames are appended to it
 * until the declared size is reached. The transfer state lives in shared fields, so one incoming
 * and one outgoing file are tracked at a time.
 */
package com.priveza.gum

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * A single process-wide instance, so every caller shares the same socket, discovery listener and
 * flows.
 */
object SyncManager {
    private val client = OkHttpClient()
    /**
     * Replaced on every connectToMac and nulled by disconnect; while it is null, sendJson sends
     * nothing.
     */
    private var webSocket: WebSocket? = null
    /**
     * Kept so that a new search can stop the previous discovery before it registers another one.
     */
    private var discoveryListener: NsdManager.DiscoveryListener? = null

    /**
     * Status text shown to the user, for example "Searching..." then "Nothing Found" then "Click
     * to Search".
     */
    val connectionStatus = MutableStateFlow("Click to Search")
    val isConnected = MutableStateFlow(false)
    val isSearching = MutableStateFlow(false)
    /**
     * Set only when the service disappears while connected; cleared by a new search or by a
     * successful open.
     */
    val macDropped = MutableStateFlow(false)
    /**
     * Newest entry first, capped at 20 entries by logActivity.
     */
    val activityLog = MutableStateFlow<List<String>>(emptyList())
    /**
     * Holds the raw file_request message until the user accepts or rejects it; a non-null value
     * means a prompt is pending.
     */
    val incomingFileRequest = MutableStateFlow<JSONObject?>(null)
    /**
     * Fraction from 0 to 1 while sending, or null when no send is in progress; receivingProgress
     * follows the same rule.
     */
    val sendingProgress = MutableStateFlow<Float?>(null)
    val receivingProgress = MutableStateFlow<Float?>(null)
    val notificationBlink = MutableStateFlow(false)
    val isNightMode = MutableStateFlow(false)
    /**
     * Package names toggled and persisted by updateBlocklist.
     */
    val blockedApps = MutableStateFlow<Set<String>>(emptySet())
    val blockSystemAlerts = MutableStateFlow(true)

    /**
     * Open only from a file_meta message until the last expected byte arrives, a write fails, or
     * the socket ends.
     */
    private var incomingFileOutputStream: OutputStream? = null
    /**
     * Taken from file_meta; when it is 0, the progress and completion checks are skipped, so the
     * stream stays open until the next file_meta or until the socket ends.
     */
    var incomingFileSize: Long = 0
    var incomingBytesReceived: Long = 0

    /**
     * Set by requestToSendFile and cleared on file_reject or once streaming finishes.
     */
    var pendingOutgoingUri: Uri? = null
    var pendingOutgoingFileName: String = ""
    var pendingOutgoingFileSize: Long = 0

    const val PREFS = "gum"
    const val BLOCKED_APPS = "blockedApps"

    /**
     * Toggles the package: remove returns false when the name is absent, so it is added instead.
     * For example, {a} toggled with "a" gives {}, and toggled with "b" gives {a, b}. Assigning a
     * new set lets the flow emit the change, and the set is also written to preferences
     * asynchronously.
     */
    fun updateBlocklist(packageName: String, context: Context) {
        val updatedSet = blockedApps.value.toMutableSet()
        if (!updatedSet.remove(packageName)) updatedSet.add(packageName)
        blockedApps.value = updatedSet
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putStringSet(BLOCKED_APPS, updatedSet).apply()
    }

    /**
     * Raises the blink flag on the main thread and lowers it after two seconds.
     */
    fun triggerNotificationBlink() {
        GlobalScope.launch(Dispatchers.Main) {
            notificationBlink.value = true
            delay(2000)
            notificationBlink.value = false
        }
    }

    /**
     * Returns at once while connected or already searching, so two discoveries never run in
     * parallel from here.
     */
    fun startDiscovery(context: Context) {
        if (isConnected.value || isSearching.value) return

        isSearching.value = true
        connectionStatus.value = "Searching..."
        macDropped.value = false

        val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
        // Stops any earlier discovery; errors are ignored because that listener may no longer be
        // registered.
        discoveryListener?.let { try { nsdManager.stopServiceDiscovery(it) } catch (e: Exception) {} }
        discoveryListener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(regType: String) {}
            override fun onServiceFound(service: NsdServiceInfo) {
                // Only services whose name contains this text are resolved; all others are
                // ignored.
                if (service.serviceName.contains("MacSyncService")) {
                    nsdManager.resolveService(service, object : NsdManager.ResolveListener {
                        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) { triggerNotFound() }
                        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                            val hostIp = serviceInfo.host.hostAddress
                            // The port is fixed rather than taken from the resolved service; a
                            // null hostAddress makes connectToMac return without connecting.
                            connectToMac(hostIp, 8080, context)
                        }
                    })
                }
            }
            override fun onServiceLost(service: NsdServiceInfo) {
                // A service lost while still searching changes nothing; only a live connection is
                // marked as dropped.
                if (isConnected.value) {
                    macDropped.value = true
                    connectionStatus.value = "Mac Dropped"
                    isConnected.value = false
                    isSearching.value = false
                }
            }
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) { triggerNotFound() }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        }

        try {
            nsdManager.discoverServices("_syncapp._tcp", NsdManager.PROTOCOL_DNS_SD, discoveryListener)
            // Search timeout: if nothing has connected after eight seconds, discovery is stopped
            // and the not-found state is shown.
            GlobalScope.launch(Dispatchers.Main) {
                delay(8000) // 8-second search timeout
                if (isSearching.value && !isConnected.value) {
                    try { nsdManager.stopServiceDiscovery(discoveryListener) } catch (e: Exception) {}
                    triggerNotFound()
                }
            }
        } catch (e: Exception) { triggerNotFound() }
    }

    /**
     * Shows "Nothing Found" for two seconds, then ends the search, and restores the prompt text
     * only if no connection opened in the meantime.
     */
    private fun triggerNotFound() {
        GlobalScope.launch(Dispatchers.Main) {
            connectionStatus.value = "Nothing Found"
            delay(2000)
            isSearching.value = false
            if (!isConnected.value) connectionStatus.value = "Click to Search"
        }
    }

    fun connectToMac(ipAddress: String?, port: Int, context: Context) {
        if (ipAddress == null) return
        val cleanIp = ipAddress.replace("/", "")

        val request = Request.Builder().url("ws://$cleanIp:$port").build()

        // Listener callbacks run on OkHttp's threads; StateFlow values can be set from any thread,
        // but clipboard work is posted to the main looper.
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                isSearching.value = false
                isConnected.value = true
                macDropped.value = false
                connectionStatus.value = "Double Tap to Disconnect"
                logActivity("Paired with Mac.")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    val json = JSONObject(text)
                    // A missing type gives "", which matches no branch, so unknown messages are
                    // ignored.
                    when (json.optString("type")) {
                        "clipboard" -> {
                            val content = json.optString("content", "")
                            if (content.isNotEmpty()) {
                                Handler(Looper.getMainLooper()).post {
                                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    val clip = ClipData.newPlainText("Mac Clipboard", content)
                                    clipboard.setPrimaryClip(clip)
                                    logActivity("Clipboard received from Mac")
                                }
                            }
                        }
                        "reply" -> {
                            val id = json.optString("id")
                            val replyText = json.optString("text")
                            GumNotificationService.sendReply(id, replyText, context)
                        }
                        "file_meta" -> {
                            val fileName = json.optString("fileName", "transferred_asset")
                            // A missing fileSize gives 0, which disables the size-based completion
                            // check in the binary handler.
                            incomingFileSize = json.optLong("fileSize", 0L)
                            incomingBytesReceived = 0
                            receivingProgress.value = 0f
                            // prepareIncomingFile closes any stream left from an earlier transfer
                            // before it opens a new one.
                            prepareIncomingFile(context, fileName)
                            logActivity("Downloading: $fileName")
                        }
                        "file_request" -> { incomingFileRequest.value = json }
                        "file_accept" -> { logActivity("Mac accepted transfer."); GlobalScope.launch { streamFileToMac(context) } }
                        "file_reject" -> { logActivity("Mac rejected transfer."); pendingOutgoingUri = null }
                    }
                } catch (e: Exception) { /* Ignore failed message parses */ }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // Binary frames that arrive with no open stream, such as frames without a
                // preceding file_meta, are dropped.
                incomingFileOutputStream?.let { stream ->
                    try {
                        val chunkData = bytes.toByteArray()
                        stream.write(chunkData)
                        incomingBytesReceived += chunkData.size

                        if (incomingFileSize > 0) {
                            // For example, 3 MB received of a 10 MB file sets the progress to 0.3.
                            receivingProgress.value = incomingBytesReceived.toFloat() / incomingFileSize
                            // The >= check also completes the file when the received bytes
                            // overshoot the declared size.
                            if (incomingBytesReceived >= incomingFileSize) {
                                receivingProgress.value = null
                                stream.close()
                                incomingFileOutputStream = null
                                logActivity("File saved successfully.")
                            }
                        }
                    } catch (e: Exception) {
                        // After a write error the stream is closed and cleared, so the remaining
                        // frames of that file are dropped.
                        runCatching { stream.close() }
                        incomingFileOutputStream = null
                        receivingProgress.value = null
                        logActivity("File save failed.")
                    }
                }
            }

            // onClosed and onFailure reset the same state; a partly received file is closed as it
            // stands.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                isConnected.value = false
                isSearching.value = false
                connectionStatus.value = "Click to Search"
                incomingFileOutputStream?.close()
                incomingFileOutputStream = null
                receivingProgress.value = null
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                isConnected.value = false
                isSearching.value = false
                connectionStatus.value = "Click to Search"
                incomingFileOutputStream?.close()
                incomingFileOutputStream = null
                receivingProgress.value = null
            }
        })
    }

    fun disconnect() {
        // Closes with the normal-closure code; when the listener's onClosed runs later, it
        // replaces "Disconnected" with "Click to Search".
        webSocket?.close(1000, "User Double Tapped")
        webSocket = null
        isConnected.value = false
        isSearching.value = false
        connectionStatus.value = "Disconnected"
    }

    fun sendJson(payload: String) { webSocket?.send(payload) }

    /**
     * Does nothing when no request is pending; after the accept, the peer's file_meta and binary
     * frames are handled by onMessage.
     */
    fun acceptIncomingFile(context: Context) {
        incomingFileRequest.value?.let { req ->
            val response = JSONObject().apply {
                put("type", "file_accept")
                put("fileName", req.optString("fileName"))
            }
            sendJson(response.toString())
            incomingFileRequest.value = null
        }
    }

    fun rejectIncomingFile() {
        // This message is sent even when no request is pending.
        val response = JSONObject().apply { put("type", "file_reject") }
        sendJson(response.toString())
        incomingFileRequest.value = null
    }

    fun requestToSendFile(context: Context, uri: Uri) {
        // Reads the display name and size from the content provider; a column that is missing
        // gives index -1 and is skipped.
        val cursor = context.contentResolver.query(uri, null, null, null, null)
        cursor?.use {
            if (it.moveToFirst()) {
                val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                if (nameIndex != -1) pendingOutgoingFileName = it.getString(nameIndex)
                if (sizeIndex != -1) pendingOutgoingFileSize = it.getLong(sizeIndex)
            }
        }
        // Stored so that a later file_accept knows which content to stream.
        pendingOutgoingUri = uri
        val request = JSONObject().apply {
            put("type", "file_request")
            put("fileName", pendingOutgoingFileName)
            put("fileSize", pendingOutgoingFileSize)
        }
        sendJson(request.toString())
        logActivity("Waiting for Mac to accept: $pendingOutgoingFileName...")
    }

    private suspend fun streamFileToMac(context: Context) {
        withContext(Dispatchers.IO) {
            // Returns when nothing is pending, for example after a reject or when the same file
            // was already sent.
            val uri = pendingOutgoingUri ?: return@withContext
            val fileName = pendingOutgoingFileName
            val metadata = JSONObject().apply {
                put("type", "file_meta")
                put("fileName", fileName)
                put("fileSize", pendingOutgoingFileSize)
            }
            // The metadata goes first so the receiver opens its output before the binary frames,
            // which OkHttp sends in queue order.
            sendJson(metadata.toString())

            var failed = false
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                val buffer = ByteArray(1024 * 1024) // 1MB
                var bytesRead: Int
                var totalSent: Long = 0
                sendingProgress.value = 0f

                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    // send returns false when the socket is closing or its outgoing buffer is
                    // full, and a null socket also counts as a failure; either one ends the loop.
                    if (webSocket?.send(buffer.toByteString(0, bytesRead)) != true) { failed = true; break }
                    totalSent += bytesRead
                    // For example, 2 MB sent of an 8 MB file sets the progress to 0.25; with an
                    // unknown size of 0 the progress stays at 0.
                    if (pendingOutgoingFileSize > 0) sendingProgress.value = totalSent.toFloat() / pendingOutgoingFileSize

                    // Back-pressure: waits while more than 10 MB is queued, which keeps the queue
                    // below OkHttp's 16 MiB limit, at which point send would fail.
                    while ((webSocket?.queueSize() ?: 0L) > (10 * 1024 * 1024)) delay(5)
                }
                sendingProgress.value = null
            }
            logActivity(if (failed) "Transfer failed: $fileName" else "Transfer complete: $fileName")
            // Cleared so that a repeated file_accept does not send the same file again.
            pendingOutgoingUri = null
        }
    }

    private fun prepareIncomingFile(context: Context, fileName: String) {
        incomingFileOutputStream?.close()
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream")
        }
        // Each incoming file gets a new row in the shared Downloads collection, stored as a
        // generic binary type.
        val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
        // When the insert fails, the stream stays null and the file's binary frames are discarded.
        incomingFileOutputStream = uri?.let { context.contentResolver.openOutputStream(it) }
    }

    /**
     * Synchronized because socket, main and IO threads all log, and an unguarded read-modify-write
     * could lose entries.
     */
    @Synchronized
    fun logActivity(message: String) {
        val updatedList = activityLog.value.toMutableList()
        updatedList.add(0, message)
        // Keeps 20 entries: adding a 21st removes the oldest one from the end.
        if (updatedList.size > 20) updatedList.removeAt(updatedList.size - 1)
        activityLog.value = updatedList
    }
}
