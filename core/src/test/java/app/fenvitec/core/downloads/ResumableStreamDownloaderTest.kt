/*
 * Tests the resumable downloader against a MockWebServer whose dispatcher records the path and
 * Range header of each request. Each test can then check both the file left on disk and the exact
 * sequence of windows that were asked for. The seeded 1000-byte body is served either as 206
 * windows by `window` or as one plain response. The tests vary the server's behaviour: resuming a
 * partial file, a 403 that forces a url refresh, a server that ignores Range, a failing probe, an
 * unknown size, and windows that carry no bytes.
 */
package app.fenvitec.core.downloads

import java.io.File
import java.io.IOException
import kotlin.random.Random
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ResumableStreamDownloaderTest {
    /**
     * Random(1) is seeded, so the body is identical on every run. Its 1000 bytes keep the expected
     * windows short enough to write out.
     */
    private val body = Random(1).nextBytes(1000)
    private val server = MockWebServer()
    /**
     * Each entry reads "<path> <Range header>", with "null" where no Range was sent. The
     * dispatcher appends from the server's threads, hence the lock in `serve`.
     */
    private val ranges = mutableListOf<String>()

    @TempDir
    lateinit var dir: File

    @AfterEach
    fun stop() = server.shutdown()

    /**
     * Returns the url of "/old". Tests that refresh hand out "/new" on the same server, so the
     * recorded paths show which url each request used.
     */
    private fun serve(answer: (RecordedRequest) -> MockResponse): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                synchronized(ranges) { ranges += "${request.path} ${request.getHeader("Range")}" }
                return answer(request)
            }
        }
        return server.url("/old").toString()
    }

    /** 206 with the requested window of [body]. */
    private fun window(request: RecordedRequest): MockResponse {
        // Assumes a Range header of the form "bytes=start-end" is present. For example,
        // "bytes=300-799" gives start 300 and end 799, so the response carries 500 bytes.
        val (start, end) = request.getHeader("Range")!!.removePrefix("bytes=").split('-').map { it.toInt() }
        // The Content-Range total of 1000 is what the one-byte probe "bytes=0-0" reports as the
        // full size.
        return MockResponse().setResponseCode(206)
            .setHeader("Content-Range", "bytes $start-$end/${body.size}")
            .setBody(Buffer().write(body, start, end - start + 1))
    }

    @Test
    fun `a partial file is resumed with Range windows up to the whole body`() = runBlocking {
        // The first 300 bytes of the body are already on disk, as if an earlier run had stopped
        // there.
        val target = File(dir, "out").apply { writeBytes(body.copyOf(300)) }
        val url = serve(::window)
        ResumableStreamDownloader("ua").download(url, target, refreshUrl = { null }, onProgress = {})
        assertContentEquals(body, target.readBytes())
        // The expected requests are a one-byte probe, then windows starting at the existing length
        // 300. The windows are at most 500 bytes, so 300-799 is followed by 800-999, the last one
        // clipped to the total.
        assertEquals(listOf("/old bytes=0-0", "/old bytes=300-799", "/old bytes=800-999"), ranges)
    }

    @Test
    fun `a 403 in the middle refreshes the url and goes on from the last byte written`() = runBlocking {
        val target = File(dir, "out")
        // The target starts empty, so the window 0-499 of "/old" is written before its second
        // window 500-999 gets the 403.
        val url = serve { r ->
            if (r.path == "/old" && r.getHeader("Range") == "bytes=500-999") MockResponse().setResponseCode(403) else window(r)
        }
        var refreshes = 0
        ResumableStreamDownloader("ua").download(
            url, target, refreshUrl = { refreshes++; server.url("/new").toString() }, onProgress = {},
        )
        assertContentEquals(body, target.readBytes())
        assertEquals(1, refreshes)
        // After the refresh, the new url is probed again with bytes=0-0. The transfer then carries
        // on at 500, where the written bytes end, rather than at 0.
        assertEquals(listOf("/new bytes=0-0", "/new bytes=500-999"), ranges.takeLast(2))
    }

    @Test
    fun `a server that ignores Range when resuming still leaves the body once`() = runBlocking {
        val target = File(dir, "out").apply { writeBytes(body.copyOf(300)) }
        // Only the probe gets a window; every later request gets the whole 1000-byte body with
        // status 200. With 300 bytes already present, the check shows the body is not appended
        // after them.
        val url = serve { r -> if (r.getHeader("Range") == "bytes=0-0") window(r) else MockResponse().setBody(Buffer().write(body)) }
        ResumableStreamDownloader("ua").download(url, target, refreshUrl = { null }, onProgress = {})
        assertContentEquals(body, target.readBytes())
    }

    @Test
    fun `a failed probe of the refreshed url keeps the total and goes on`() = runBlocking {
        val target = File(dir, "out")
        val url = serve { r ->
            when {
                r.path == "/old" && r.getHeader("Range") == "bytes=500-999" -> MockResponse().setResponseCode(403)
                // The probe of the refreshed url fails with 503. The test expects the download to
                // finish anyway, using the total learned from "/old".
                r.path == "/new" && r.getHeader("Range") == "bytes=0-0" -> MockResponse().setResponseCode(503)
                else -> window(r)
            }
        }
        ResumableStreamDownloader("ua").download(url, target, refreshUrl = { server.url("/new").toString() }, onProgress = {})
        assertContentEquals(body, target.readBytes())
    }

    @Test
    fun `a server that gives no size leads to the plain download`() = runBlocking {
        // The 2000 bytes already present are more than the body holds, so the plain download has
        // to replace the file rather than append to it.
        val target = File(dir, "out").apply { writeBytes(ByteArray(2000)) }
        // Every ranged request reports the total as "*" (unknown). Only a request without a Range
        // header is answered with the body.
        val url = serve { r ->
            if (r.getHeader("Range") == null) MockResponse().setBody(Buffer().write(body))
            else MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 0-0/*").setBody("x")
        }
        val progress = mutableListOf<ResumableStreamDownloader.Progress>()
        ResumableStreamDownloader("ua").download(url, target, refreshUrl = { null }, onProgress = { progress += it })
        assertContentEquals(body, target.readBytes())
        // The last progress event is expected to report 1000 of 1000 even though no ranged request
        // gave a size.
        assertEquals(ResumableStreamDownloader.Progress(1000, 1000), progress.last())
    }

    @Test
    fun `empty windows up to maxStalls end in an IOException`() {
        // Windows after the probe answer 206 with a Content-Range but no body, so no byte is ever
        // written.
        val url = serve { r ->
            if (r.getHeader("Range") == "bytes=0-0") window(r)
            else MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 0-499/1000")
        }
        assertFailsWith<IOException> {
            runBlocking {
                ResumableStreamDownloader("ua", maxStalls = 2)
                    .download(url, File(dir, "out"), refreshUrl = { null }, onProgress = {})
            }
        }
        // Three requests are expected: the probe plus two empty windows. The IOException therefore
        // comes right after maxStalls empty windows, with no further request.
        assertEquals(3, ranges.size)
    }
}
