/*
 * Drives MainActivity under Robolectric to check how it downloads a video URL into a MediaStore
 * row, with a local HTTP server supplying the bytes. The shared start function creates the
 * activity with the URL and file name as extras, captures whatever is written to itemUri, and
 * pumps the main looper until the activity finishes. Tests then inspect the shadow content
 * resolver's insert, update and delete records and the "FileTransferHelper" log lines. Launch runs
 * the same path against URL and name system properties.
 */
package com.aldatro.helper

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore.MediaColumns
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        val saved = start(System.getProperty("video_url"), System.getProperty("file_name"))
        println("bytes saved: ${saved.size()}")
    }
}

/**
 * The tests expect this content URI for the inserted row: it is the stream target, the DONE status
 * payload and the deleted URI.
 */
val itemUri: Uri = Uri.parse("content://media/external/video/media/1")

fun start(videoUrl: String?, fileName: String?): ByteArrayOutputStream {
    ShadowLog.stream = System.out
    val app = RuntimeEnvironment.getApplication()
    val saved = ByteArrayOutputStream()
    // Registering the stream lets writes to itemUri land in memory, so the saved bytes can be
    // compared.
    shadowOf(app.contentResolver).registerOutputStream(itemUri, saved)
    val intent = Intent(app, MainActivity::class.java).putExtra("video_url", videoUrl).putExtra("file_name", fileName)
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).create().get()
    // Drains queued main-thread tasks and sleeps 10 ms so work handed back to the main thread can
    // run. It has no timeout, so it only returns once the activity finishes.
    while (!activity.isFinishing) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return saved
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The byte at index i is i*7 truncated to a byte, so a dropped or reordered chunk changes the
     * array.
     */
    private val video = ByteArray(200_000) { (it * 7).toByte() }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/video") { it.sendResponseHeaders(200, video.size.toLong()); it.responseBody.use { b -> b.write(video) } }
        // Length 0 means a chunked body with no declared size, and the thrown error aborts the
        // exchange before the body ends, so the client sees a broken download.
        createContext("/cut") { it.sendResponseHeaders(200, 0); it.responseBody.write(video); error("cut") }
        start()
    }
    private val resolver get() = shadowOf(RuntimeEnvironment.getApplication().contentResolver)

    @After
    fun stop() = server.stop(0)

    /**
     * The server binds port 0, so the real port is read back here.
     */
    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    private fun status() = ShadowLog.getLogsForTag("FileTransferHelper").map { it.msg }

    @Test
    fun savesVideoIntoMovies() {
        val saved = start(url("/video"), "clip.mp4")
        val row = resolver.insertStatements.single().contentValues
        assertEquals("clip.mp4", row.getAsString(MediaColumns.DISPLAY_NAME))
        assertEquals("video/mp4", row.getAsString(MediaColumns.MIME_TYPE))
        assertEquals("Movies", row.getAsString(MediaColumns.RELATIVE_PATH))
        // The row starts pending (1), and the later update must clear it to 0.
        assertEquals(1, row.getAsInteger(MediaColumns.IS_PENDING))
        assertArrayEquals(video, saved.toByteArray())
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaColumns.IS_PENDING))
        assertEquals(listOf("STATUS:START:clip.mp4", "STATUS:DONE:$itemUri"), status())
    }

    @Test
    fun namesRowByTimeWithoutFileName() {
        start(url("/video"), null)
        val name = resolver.insertStatements.single().contentValues.getAsString(MediaColumns.DISPLAY_NAME)
        assertTrue(name, name.matches(Regex("downloaded_\\d+\\.mp4")))
    }

    @Test
    fun refusesBlankVideoUrl() {
        start(" ", "clip.mp4")
        assertEquals(listOf("STATUS:ERROR:missing_video_url"), status())
    }

    @Test
    fun insertsNoRowOnHttpError() {
        // No context is registered for /none, so the server answers 404.
        start(url("/none"), "clip.mp4")
        assertTrue(resolver.insertStatements.isEmpty())
        assertEquals(listOf("STATUS:START:clip.mp4", "STATUS:ERROR:HTTP 404"), status())
    }

    @Test
    fun deletesRowWhenDownloadBreaks() {
        start(url("/cut"), "clip.mp4")
        assertEquals(listOf(itemUri), resolver.deletedUris)
    }
}
