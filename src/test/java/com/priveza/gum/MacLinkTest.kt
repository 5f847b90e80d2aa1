/*
 * Robolectric and Compose tests drive MainActivity against StandInMac, which is paired through the
 * shadowed NsdManager. They check both the frames the app sends and what the UI and SyncManager
 * show. Each test pairs first, then exchanges JSON text frames and binary frames. Where the app
 * works asynchronously, the tests wait on the main looper or on SyncManager.activityLog. tearDown
 * shuts the server and resets SyncManager, whose state outlives each test. PickedFileProvider
 * answers the metadata query for the uri the picker result returns.
 */
package com.priveza.gum

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The system file picker's provider: serves one file's name and size. */
class PickedFileProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every query returns the same single row, whatever the uri or projection: notes.bin with a
     * size of 2,500,000 bytes, which the file_request assertions expect.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>("notes.bin", 2_500_000L)) }
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(AndroidJUnit4::class)
class MacLinkTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private var mac: StandInMac? = null

    @After fun tearDown() { mac?.shutdown(); StandInMac.reset() }

    private fun pair() = StandInMac.pair(rule).also { mac = it }
    /**
     * The main looper is idled on every poll so that work posted to it can run while the test
     * waits for the log line.
     */
    private fun waitForLog(line: String) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); line in SyncManager.activityLog.value }
    private fun clipboard() = rule.activity.getSystemService(ClipboardManager::class.java)!!

    @Test fun searchPairsWithTheFoundMac() {
        pair()
        rule.onNodeWithText("Double Tap to Disconnect").assertExists()
        // A fresh pairing must leave exactly one log entry.
        assertEquals(listOf("Paired with Mac."), SyncManager.activityLog.value)
        // Losing the service after pairing must switch the label to "Mac Dropped"; an empty
        // NsdServiceInfo is enough to trigger it.
        StandInMac.discovery(rule).onServiceLost(NsdServiceInfo())
        rule.onNodeWithText("Mac Dropped").assertExists()
    }

    @Test fun searchWithNothingFoundReturnsToIdle() {
        rule.onNodeWithText("Click to Search").performClick()
        // Advancing 400 ms lets the tap resolve as a single tap past the double-tap timeout before
        // the searching label is checked.
        rule.mainClock.advanceTimeBy(400)
        rule.onNodeWithText("Searching...").assertExists()
        // Eight idle seconds with no service found must show "Nothing Found", and two more must
        // return to the idle label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        rule.onNodeWithText("Nothing Found").assertExists()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        rule.onNodeWithText("Click to Search").assertExists()
    }

    @Test fun doubleTapDisconnects() {
        val mac = pair()
        // Holding answerClose keeps the server from completing the close handshake, so
        // "Disconnected" can be seen mid-close; releasing it lets the status settle back to "Click
        // to Search".
        mac.answerClose = CountDownLatch(1)
        rule.onNodeWithText("Double Tap to Disconnect").performTouchInput { doubleClick() }
        assertTrue(mac.closed.await(10, SECONDS))
        rule.onNodeWithText("Disconnected").assertExists()
        mac.answerClose.countDown()
        rule.waitUntil(10_000) { SyncManager.connectionStatus.value == "Click to Search" }
    }

    @Test fun sendClipboardPushesItsExactText() {
        val mac = pair()
        // The next received frame is the clipboard one and the log holds only two entries, which
        // proves this click with an empty clipboard sent and logged nothing.
        rule.onNodeWithText("Send Clipboard").performClick() // empty clipboard: nothing is sent
        // The quotes and the newline check that the text survives JSON escaping unchanged.
        val text = "say \"hi\"\nnow"
        clipboard().setPrimaryClip(ClipData.newPlainText("t", text))
        rule.onNodeWithText("Send Clipboard").performClick()
        val sent = mac.next()
        assertEquals("clipboard", sent.getString("type"))
        assertEquals(text, sent.getString("content"))
        // The log lists its newest entry first.
        assertEquals(listOf("Pushed clipboard.", "Paired with Mac."), SyncManager.activityLog.value)
    }

    @Test fun macClipboardLandsOnThePhone() {
        pair().send("type" to "clipboard", "content" to "from the Mac")
        waitForLog("Clipboard received from Mac")
        assertEquals("from the Mac", clipboard().primaryClip!!.getItemAt(0).text)
    }

    @Test fun sendFileStreamsOnlyWhenTheMacAccepts() {
        val mac = pair()
        val uri = Uri.parse("content://picked.files/notes.bin")
        Robolectric.setupContentProvider(PickedFileProvider::class.java, "picked.files")
        // The length matches the provider's SIZE row, and the varying byte pattern makes a dropped
        // or reordered chunk fail the final comparison.
        val bytes = ByteArray(2_500_000) { (it % 251).toByte() }
        fun pick() {
            rule.onNodeWithText("Send File to Mac").performClick()
            val picker = shadowOf(rule.activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
            val request = mac.next()
            assertEquals("file_request", request.getString("type"))
            assertEquals("notes.bin", request.getString("fileName"))
            assertEquals(2_500_000L, request.getLong("fileSize"))
        }

        pick()
        mac.send("type" to "file_reject")
        waitForLog("Mac rejected transfer.")
        // After a reject, no further text frame may arrive within 300 ms.
        assertNull(mac.texts.poll(300, MILLISECONDS))

        // The content stream is registered only before the second pick, so the rejected attempt
        // had nothing to read.
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        pick()
        mac.send("type" to "file_accept")
        assertEquals("file_meta", mac.next().getString("type"))
        waitForLog("Transfer complete: notes.bin")
        val received = ByteArrayOutputStream()
        // Binary frames are joined until the full length arrives; each poll fails the test if no
        // frame comes within 10 seconds.
        while (received.size() < bytes.size) received.write(mac.binary.poll(10, SECONDS)!!.toByteArray())
        assertTrue(bytes.contentEquals(received.toByteArray()))
    }

    @Test fun fileFromTheMacIsSavedToDownloadsOrRejected() {
        val mac = pair()
        val saved = ByteArrayOutputStream()
        // The shadow resolver hands this stream out for Downloads row 1, so the bytes the app
        // writes can be read back here.
        shadowOf(rule.activity.contentResolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), saved)
        mac.send("type" to "file_request", "fileName" to "photo.jpg", "fileSize" to 4)
        rule.waitUntil(10_000) { SyncManager.incomingFileRequest.value != null }
        rule.onNodeWithText("Reject File").assertExists()
        rule.onNodeWithText("Accept File").performClick()
        val accept = mac.next()
        assertEquals("file_accept", accept.getString("type"))
        assertEquals("photo.jpg", accept.getString("fileName"))

        mac.send("type" to "file_meta", "fileName" to "photo.jpg", "fileSize" to 4)
        mac.socket!!.send(byteArrayOf(1, 2).toByteString())
        // Two of the four announced bytes give a progress of 0.5.
        rule.waitUntil(10_000) { SyncManager.receivingProgress.value == 0.5f }
        rule.onNodeWithText("Receiving... 50%").assertExists()
        SyncManager.sendingProgress.value = 0.25f // both transfers running: the sending value is shown
        rule.onNodeWithText("Sending... 25%").assertExists()
        SyncManager.sendingProgress.value = null
        mac.socket!!.send(byteArrayOf(3, 4).toByteString())
        waitForLog("File saved successfully.")
        assertTrue(byteArrayOf(1, 2, 3, 4).contentEquals(saved.toByteArray()))
        // Exactly one MediaStore insert must be made, and its display name must be the sender's
        // fileName.
        assertEquals("photo.jpg", shadowOf(rule.activity.contentResolver).insertStatements.single().contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))

        mac.send("type" to "file_request", "fileName" to "b.txt", "fileSize" to 1)
        rule.waitUntil(10_000) { SyncManager.incomingFileRequest.value != null }
        rule.onNodeWithText("Reject File").performClick()
        assertEquals("file_reject", mac.next().getString("type"))
        // After a reject, the request prompt is gone and the dashboard's send button shows again.
        rule.onNodeWithText("Send File to Mac").assertExists()
    }
}
