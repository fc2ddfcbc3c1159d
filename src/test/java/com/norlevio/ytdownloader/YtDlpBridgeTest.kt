/*
 * Serves a random 100,000-byte clip from a local HTTP server and runs getVideoInfo, getStreamUrl
 * and download against it through the launched app, checking the info map, the returned URL, the
 * written bytes and the progress events. A last test checks the error codes for missing arguments
 * and for a URL the server answers with 404. Each test instance creates its own server, and it is
 * stopped after each test.
 */
package com.norlevio.ytdownloader

import com.norlevio.ytdownloader.HostExample.Companion.launch
import com.norlevio.ytdownloader.HostExample.Companion.send
import com.sun.net.httpserver.HttpServer
import io.flutter.plugin.common.MethodCall
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class YtDlpBridgeTest {
    private val clip = Random.nextBytes(100_000)
    /**
     * Port 0 lets the system choose a free port, which url reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val found = exchange.requestURI.path == "/clip.mp4"
            exchange.responseHeaders.add("Content-Type", "video/mp4")
            // Any path other than /clip.mp4 gets 404 with length -1, meaning no body.
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) clip.size.toLong() else -1)
            if (found) exchange.responseBody.write(clip)
            exchange.close()
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/clip.mp4"
    private val missing = url.replace("clip", "gone")

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun getVideoInfoDescribesTheServedFile() {
        // The id and title expected are both the served file's name without its extension.
        val info = send(launch(), "getVideoInfo", mapOf("url" to url)).value as Map<*, *>
        assertEquals("clip", info["id"])
        assertEquals("clip", info["title"])
        assertEquals(url, ((info["formats"] as List<*>).single() as Map<*, *>)["url"])
    }

    @Test
    fun getStreamUrlAnswersThePrintedUrl() {
        assertEquals(url, send(launch(), "getStreamUrl", mapOf("url" to url, "isAudioOnly" to true)).value)
    }

    @Test
    fun downloadWritesTheFileAndReportsProgress() {
        val output = File(Files.createTempDirectory("dl").toFile(), "clip.mp4").path
        val messenger = launch()
        val events = mutableListOf<MethodCall>()
        messenger.dartReceiver = { _, event -> events.add(event) }
        val answer = send(messenger, "download", mapOf("url" to url, "outputPath" to output, "taskId" to "t1"))
        assertEquals(output, answer.value)
        assertArrayEquals(clip, File(output).readBytes())
        // Every event must be a ytdlpProgress for task t1, and the last one must report 100.
        assertTrue(events.isNotEmpty() && events.all { it.method == "ytdlpProgress" && it.argument<String>("taskId") == "t1" })
        assertEquals(100f, events.last().argument<Float>("progress"))
    }

    @Test
    fun badArgumentsAndFailedRunsAnswerErrors() {
        val messenger = launch()
        assertEquals("INVALID_URL", send(messenger, "getVideoInfo").code)
        assertEquals("INVALID_URL", send(messenger, "getStreamUrl").code)
        assertEquals("INVALID_ARGS", send(messenger, "download", mapOf("url" to url)).code)
        assertEquals("EXTRACTION_ERROR", send(messenger, "getVideoInfo", mapOf("url" to missing)).code)
        val output = File(Files.createTempDirectory("dl").toFile(), "gone.mp4").path
        // The 404 URL fails both getVideoInfo and the download run, each with its own code.
        assertEquals("DOWNLOAD_ERROR", send(messenger, "download", mapOf("url" to missing, "outputPath" to output)).code)
    }
}
