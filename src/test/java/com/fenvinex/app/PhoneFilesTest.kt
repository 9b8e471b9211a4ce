/*
 * Tests file transfer on Robolectric: sending shared content URIs to a loopback TestBoard,
 * fetching files the board offers into Downloads, how the transfer loop reacts to a cancel, and
 * how publishing handles a copy that fails. SharedFiles plays another app's provider, opening the
 * absolute path carried in a URI read-only. The state reached through PhoneFiles and
 * CastController outlives a single test, so init waits for an earlier transfer to wind down and
 * clears its result, and drop disconnects afterwards. The shadow content resolver's registered
 * output streams and its recorded deletes and updates stand in for MediaStore.
 */
package com.fenvinex.app

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import com.fenvinex.protocol.FileResult
import com.fenvinex.protocol.FileRules
import com.fenvinex.protocol.FilesReady
import com.fenvinex.protocol.LocalFileSource
import com.fenvinex.protocol.TestBoard
import com.fenvinex.protocol.await
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Another app's provider handing out files by path, as a share would. */
class SharedFiles : ContentProvider() {
    /**
     * Returning true lets Robolectric treat the provider as created.
     */
    override fun onCreate() = true
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * The tests use only openFile, so the other operations return null or 0.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class PhoneFilesTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use takes the shadow of the application's current resolver.
     */
    private val resolver get() = shadowOf(app.contentResolver)

    /** The MediaStore entries the shadow resolver hands out, numbered from 1. */
    private fun downloads(n: Int) = Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/$n")

    /**
     * Blocks the test thread until PhoneFiles reports Done or Failed; withTimeout throws if
     * neither arrives within 20 s.
     */
    private fun awaitFiles(): FilesState = runBlocking {
        withTimeout(20_000) { PhoneFiles.state.first { it is FilesState.Done || it is FilesState.Failed } }
    }

    @Before fun init() {
        // Gives CastController the application context before any test connects.
        CastController.init(app)
        // A transfer of the test before may still be winding down after its Done.
        val until = System.currentTimeMillis() + 10_000
        // Polls every 10 ms for at most 10 s; if the transfer is still busy after that, the test
        // goes ahead anyway.
        while (PhoneFiles.busy && System.currentTimeMillis() < until) Thread.sleep(10)
        // Clears the earlier result, so awaitFiles cannot return the previous test's Done.
        PhoneFiles.dismiss()
    }
    @After fun drop() = CastController.disconnect()

    @Test
    fun sendAsksTheBoardOnceThenMovesTheFiles() = TestBoard(tmp.newFolder("board")).use { board ->
        val notes = File(tmp.newFolder("phone"), "notes.txt").apply { writeText("chapter 4") }
        Robolectric.setupContentProvider(SharedFiles::class.java, "test.shared")
        // Carries the board's real fingerprint, so the phone accepts this board's certificate.
        val target = BoardTarget("127.0.0.1", board.port, board.identity.fingerprint, "Room 12")
        // A null return is what the test expects when the transfer starts without an error.
        assertNull(PhoneFiles.send(app, target, listOf(Uri.parse("content://test.shared${notes.path}"))))
        assertEquals(FilesState.Done("Room 12", sent = true, count = 1), awaitFiles())
        // The board's hub records the files it received, and their content must match what the
        // phone sent.
        assertEquals("chapter 4", board.hub.received.await().single().readText())
    }

    @Test
    fun aCancelWhileTheBoardIsAskedOpensNoOtherLink() {
        // A private state flow, so this test never touches PhoneFiles.state.
        val state = MutableStateFlow<FilesState>(FilesState.Idle)
        var cancelled = false
        var opened = 0
        // askApproval sets the cancel flag and returns null, so the cancel lands while the board
        // is being asked; open counts each link and fails it as not approved.
        PhoneFiles.loop(
            BoardTarget("127.0.0.1"), sending = true, state = state, isCancelled = { cancelled }, sleep = {},
            askApproval = { cancelled = true; null }, onProgress = { _, _ -> }, onReceived = {}, failText = { it },
            open = { opened++; it.onFinished(FileResult.Failed("not_approved")) },
        )
        // Exactly one link was opened and the state stayed Idle, so the cancel stopped any retry
        // and showed no failure.
        assertEquals(1 to FilesState.Idle, opened to state.value)
    }

    @Test
    fun filesTheBoardOffersAreFetchedIntoDownloads() = TestBoard(tmp.newFolder("board")).use { board ->
        val sheet = File(tmp.newFolder("offer"), "sheet.txt").apply { writeText("page 1") }
        val id = FileRules.newId()
        // The hub hands out these files when a phone asks for this id.
        board.hub.offers[id] = listOf(LocalFileSource(sheet))
        // The first MediaStore entry that the shadow resolver hands out writes into this buffer.
        val saved = ByteArrayOutputStream().also { resolver.registerOutputStream(downloads(1), it) }
        CastController.connect("127.0.0.1", board.port)
        awaitCast { it is CastState.Ready }
        // The only file target is the phone that just connected; it is told of 1 file of the
        // sheet's size, sent by "Teacher".
        assertTrue(board.host.offerFiles(board.host.fileTargets.single().id, FilesReady(id, 1, sheet.length(), "Teacher")))
        // sent = false marks a file received by the phone rather than sent from it.
        assertEquals(FilesState.Done("Teacher", sent = false, count = 1), awaitFiles())
        assertEquals("page 1", saved.toString())
    }

    @Test
    fun aFileThatCannotBeCopiedIsLeftOutAndItsEntryRemoved() {
        val broken = tmp.newFile("a.txt").apply { writeText("a") }
        val fine = tmp.newFile("b.txt").apply { writeText("b") }
        // Every write to the first entry throws, as a full disk would.
        resolver.registerOutputStream(downloads(1), object : OutputStream() {
            override fun write(b: Int) = throw IOException("disk full")
        })
        val out = ByteArrayOutputStream().also { resolver.registerOutputStream(downloads(2), it) }
        // Only the file that copied is returned.
        assertEquals(listOf("b.txt"), ReceivedFiles.publish(app, listOf(broken, fine)).map { it.name })
        assertEquals("b", out.toString())
        // Only the entry of the failed copy is deleted.
        assertEquals(listOf(downloads(1)), resolver.deletedUris)
        // Visible to others only once the copy is complete; the private copy goes only then.
        val shown = resolver.updateStatements.single()
        // The single update clears IS_PENDING on the good entry only.
        assertEquals(downloads(2) to 0, shown.uri to shown.contentValues.getAsInteger(MediaStore.Downloads.IS_PENDING))
        assertTrue(broken.exists())
        // The private copy is removed only after a successful publish; the failed one stays.
        assertFalse(fine.exists())
    }
}
