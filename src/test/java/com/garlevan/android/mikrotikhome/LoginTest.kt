/*
 * Logs in through RouterSession and checks what follows: the connecting screen, the refusal of a
 * wrong password, remembered details, disconnecting on back, and the timeout when the router falls
 * silent. Other tests reach into the connection layer: request ids built on two threads,
 * FrameQueue's handling of frames, sendMessage's wait for a reply, and file downloads and uploads
 * with their OnTransfer reports. Blocking identity requests act as barriers, so replies to earlier
 * requests have arrived before a check is made.
 */
package com.garlevan.android.mikrotikhome

import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garlevan.android.mikrotikhome.RouterSession.Companion.atHome
import com.garlevan.android.mikrotikhome.RouterSession.Companion.text
import com.garlevan.android.mikrotikhome.RouterSession.Companion.waitFor
import com.garlevan.android.mikrotikhome.api.connection.Connection
import com.garlevan.android.mikrotikhome.api.connection.FrameQueue
import com.garlevan.android.mikrotikhome.api.connection.downloadFile
import com.garlevan.android.mikrotikhome.api.connection.uploadFile
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.NovaSystem
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap

/** Logging in from the start screen to the router stand-in, as a user does it. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val session = RouterSession().start()

    @After
    fun close() = session.close()

    @Test
    fun logInShowsTheConnectingScreenThenHome() {
        val act = session.logIn()
        // This is checked right after logIn, before the connection finishes: the address reads as
        // user@host:port, and the connecting layout is visible.
        assertEquals("admin@127.0.0.1:${session.router.getPort()}", text(act, R.id.connectionAddress))
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.connectingLayout).visibility)
        assertTrue(waitFor(15) { atHome(act) })
    }

    @Test
    fun aWrongPasswordIsRefused() {
        val act = session.logIn("wrong")
        // A refused login finishes the activity and reports the refusal through a toast.
        assertTrue(waitFor(15) { act.isFinishing })
        assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rememberMePrefillsTheNextStart() {
        val act = session.logIn(remember = true)
        assertTrue(waitFor(15) { atHome(act) })
        // A new start screen, built after the remembered login, must show the saved address,
        // password and router identity.
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs posted main-thread work so the fields are filled before they are read.
        ShadowLooper.idleMainLooper()
        assertEquals("127.0.0.1:${session.router.getPort()}", next.findViewById<TextView>(R.id.addressText).text.toString())
        assertEquals("secret", next.findViewById<EditText>(R.id.passwordEditText).text.toString())
        assertEquals(text(act, R.id.connectionName), next.findViewById<TextView>(R.id.identityText).text.toString())
    }

    @Test
    fun backOnHomeAsksThenDisconnects() {
        val act = session.logIn()
        assertTrue(waitFor(15) { atHome(act) })
        act.onBackPressed()
        // Back on the home screen shows a confirmation dialog; only its positive button
        // disconnects and finishes the activity.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(act.getString(R.string.disconnect_confirm),
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(act.isFinishing)
    }

    @Test
    fun aSilentRouterTimesOut() {
        val act = session.logIn()
        // The rates of the internet interface show once its poller runs; that poller notices silence.
        assertTrue(waitFor(15) { text(act, R.id.downloadRate).isNotEmpty() })
        // From here on, the router stops answering.
        session.router.setSilent(true)
        assertTrue(waitFor(15) { act.isFinishing })
        assertEquals(act.getString(R.string.connection_timeod_out), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun requestsBuiltOnTwoThreadsAtOnceNeverShareAnId() {
        val ids = ConcurrentHashMap.newKeySet<Int>()
        // Two threads each build 200,000 requests and read each one's requestId after setReplyExp;
        // 400,000 distinct ids means no id was handed out twice.
        val threads = List(2) { Thread { repeat(200_000) { ids.add(Message().apply { setReplyExp() }.requestId) } } }
        threads.forEach { it.start() }
        threads.forEach { it.join() }
        assertEquals(400_000, ids.size)
    }

    @Test
    fun aFrameThatIsHandledIsTheOneTakenFromTheQueue() {
        // processSingle answers true only for the frame starting with 2. The queue then holds
        // frame 1 alone, so pollB returns it and then null.
        val q = FrameQueue(24)
        q.setOnDataAdded(object : FrameQueue.OnDataAdded {
            override fun preProcess(data: ByteArray) = data
            override fun processSingle(data: ByteArray) = data[0] == 2.toByte()
            override fun processMulti(inBuf: FrameQueue) {}
            override fun postProcess(data: ByteArray) = data
        })
        q.addB(byteArrayOf(1))
        q.addB(byteArrayOf(2))
        assertArrayEquals(byteArrayOf(1), q.pollB())
        assertEquals(null, q.pollB())
    }

    @Test
    fun aRequestSentAndAwaitedGetsItsReply() {
        val act = session.logIn()
        assertTrue(waitFor(15) { atHome(act) })
        assertEquals("Home", identity(act))
    }

    @Test
    fun fileTransfersEndAsTheStreamsAndRepliesSay() {
        val act = session.logIn()
        assertTrue(waitFor(15) { atHome(act) })
        val con = act.connection!!
        // The stand-in keeps no files: opening one to read is answered with an error. Two later
        // replies come after any read that the error could have led to.
        val missing = Transfer()
        con.downloadFile("missing.txt", File.createTempFile("download", null).apply { deleteOnExit() }.path, missing)
        assertEquals("Home", identity(act))
        assertEquals("Home", identity(act))
        assertFalse(missing.completed)
        // A file the stand-in has comes whole; one that cannot be stored (a full disk) is not done.
        session.router.settings["file:notes.txt"] = "hello"
        val saved = File.createTempFile("download", null).apply { deleteOnExit() }
        val notes = Transfer()
        con.downloadFile("notes.txt", saved.path, notes)
        assertTrue(waitFor(5) { notes.completed })
        assertEquals("hello", saved.readText())
        val full = Transfer()
        // /dev/full can be opened, but every write to it fails for lack of space, so this download
        // must not end as completed.
        con.downloadFile("notes.txt", "/dev/full", full)
        assertEquals("Home", identity(act))
        assertEquals("Home", identity(act))
        assertFalse(full.completed)
        // An empty file goes as one empty last chunk.
        val empty = Transfer()
        con.uploadFile("empty.txt", File.createTempFile("upload", null).apply { deleteOnExit() }, empty)
        // The empty file's only report is a progress of 0.
        assertTrue(waitFor(5) { empty.reportedProgress == 0 })
        // A content stream that reports less as available and reads less than asked is read to its
        // end, in chunks, the last marked only then.
        val uri = Uri.parse("content://files/big")
        // The stream holds 20,000 zero bytes and gives at most 4096 per read; available also never
        // reports more than 4096.
        val stream = object : ByteArrayInputStream(ByteArray(20000)) {
            override fun available() = minOf(super.available(), 4096)
            override fun read(b: ByteArray) = super.read(b, 0, minOf(b.size, 4096))
        }
        shadowOf(act.contentResolver).registerInputStream(uri, stream)
        // The cursor answers the size query with 20,000, which must become the reported total.
        shadowOf(act.contentResolver).setCursor(uri, size(20000))
        val big = Transfer()
        con.uploadFile(act, "big.bin", uri, big)
        assertTrue(waitFor(10) { big.reportedProgress == 20000 })
        assertEquals(20000, big.reportedTotal)
        // available reaching 0 shows that the stream was read to its end, not stopped at the first
        // short read.
        assertEquals(0, stream.available())
        // A stream that cannot be read ends the upload, not reported as done.
        val broken = Uri.parse("content://files/broken")
        // Every read of this stream throws IOException.
        shadowOf(act.contentResolver).registerInputStream(broken, object : InputStream() {
            override fun read(): Int = throw IOException("unreadable")
        })
        shadowOf(act.contentResolver).setCursor(broken, size(1000))
        val failed = Transfer()
        con.uploadFile(act, "broken.bin", broken, failed)
        assertEquals("Home", identity(act))
        assertEquals("Home", identity(act))
        // -1 is Transfer's starting value, so no progress was ever reported.
        assertEquals(-1, failed.reportedProgress)
    }

    /** The router's identity, asked with the send that waits for the reply. */
    private fun identity(act: RouterActivity) =
        act.connection!!.sendMessage(Message(true, 0x00fe000d, intArrayOf(24, NovaSystem.syst.ID_IDENT)))
            .get(NovaSystem.syst.IDENT, "")

    /** A provider's answer to the SIZE query of a content URI. */
    private fun size(bytes: Long) = object : BaseCursor() {
        // moveToFirst always succeeds, and getLong gives the same size for any column, which is
        // enough for a single SIZE read.
        override fun moveToFirst() = true
        override fun getLong(columnIndex: Int) = bytes
        override fun close() {}
    }

    /** What a transfer reports. */
    private class Transfer : Connection.OnTransfer {
        /**
         * The fields are volatile because the connection reports from its own thread while the
         * test thread polls them; -1 means nothing was ever reported.
         */
        @Volatile var reportedTotal = -1
        @Volatile var reportedProgress = -1
        @Volatile var completed = false
        override fun onCompleted() { completed = true }
        override fun setTotalBytes(bytes: Int) { reportedTotal = bytes }
        override fun setProgress(progres: Int) { reportedProgress = progres }
        /**
         * isInterrupted always answers false, so no transfer is stopped early.
         */
        override fun isInterrupted() = false
        override fun started() {}
    }
}
