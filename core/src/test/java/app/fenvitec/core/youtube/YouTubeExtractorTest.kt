/*
 * Tests YouTubeExtractor and YouTubeQualities through the tunnel, which answers the Innertube
 * visitor_id and player endpoints. The player endpoint returns whatever `serve` last stored in the
 * shared `player`, so each test sets its streams before resolving. The tunnel is started once for
 * the class and torn down after all tests. Streams are built by `format`, with only the fields the
 * choices depend on: itag, mime, height, bitrate, url, and optional size and lastModified.
 */
package app.fenvitec.core.youtube

import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class YouTubeExtractorTest {
    companion object {
        @Volatile
        private var player = JSONObject()
        private lateinit var tunnel: TunnelServer

        @BeforeAll @JvmStatic
        fun start() {
            tunnel = TunnelServer { request ->
                when (request.requestUrl?.encodedPath) {
                    "/youtubei/v1/visitor_id" -> MockResponse().setBody("""{"responseContext":{"visitorData":"v1"}}""")
                    "/youtubei/v1/player" -> MockResponse().setBody(player.toString())
                    else -> MockResponse().setResponseCode(404)
                }
            }.start()
        }

        @AfterAll @JvmStatic
        fun stop() = tunnel.stop()
    }

    /**
     * contentLength and lastModified are put as strings, and only when given, so tests can leave a
     * size or stamp unknown.
     */
    private fun format(itag: Int, mime: String, height: Int = 0, bitrate: Int = 0, url: String = "https://v/$itag",
                       size: Long? = null, lastModified: Long? = null) = JSONObject()
        .put("itag", itag).put("mimeType", mime).put("height", height).put("bitrate", bitrate).put("url", url)
        .apply { size?.let { put("contentLength", it.toString()) } }
        .apply { lastModified?.let { put("lastModified", it.toString()) } }

    private fun serve(formats: List<JSONObject>, adaptive: List<JSONObject>, status: String = "OK", reason: String = "") {
        // The title's punctuation is expected to disappear from file names, giving "Hello World
        // Live.mp4".
        player = JSONObject()
            .put("playabilityStatus", JSONObject().put("status", status).put("reason", reason))
            .put("videoDetails", JSONObject().put("title", "Hello, World! (Live)"))
            .put("streamingData", JSONObject().put("formats", formats).put("adaptiveFormats", adaptive))
    }

    private val avc = "video/mp4; codecs=\"avc1.4d401f\""
    private val aac = "audio/mp4; codecs=\"mp4a.40.2\""
    /**
     * There are three avc1 video heights (1440, 1080, 720) and two AAC audios (128k and 48k). Only
     * 137, 136 and 140 carry lastModified stamps.
     */
    private val adaptive = listOf(
        format(264, avc, 1440), format(137, avc, 1080, lastModified = 7), format(136, avc, 720, lastModified = 8),
        format(140, aac, bitrate = 128_000, lastModified = 9), format(139, aac, bitrate = 48_000),
    )

    @Test
    fun `resolve picks the tallest progressive, a preferred itag as adaptive, else avc1 up to 1080p`() = runBlocking {
        // itag 22 is taller but has a blank url, so the 360p itag 18 is the progressive chosen.
        serve(listOf(format(18, avc, 360), format(22, avc, 720, url = "")), adaptive)
        val extractor = YouTubeExtractor()
        assertEquals(YouTubeExtractor.Result.Progressive("https://v/18", "Hello World Live.mp4", 18), extractor.resolve("id"))
        // preferItag 136 yields an adaptive pair with the 128k audio 140, even though a
        // progressive exists.
        assertEquals(
            YouTubeExtractor.Result.Adaptive("https://v/136", "https://v/140", "Hello World Live.mp4", "720p", 136, 140),
            extractor.resolve("id", preferItag = 136),
        )
        // With no usable progressive, 137 at 1080p is chosen; the 1440p itag 264 lies above the
        // 1080p cap.
        serve(listOf(format(22, avc, 720, url = "")), adaptive)
        assertEquals(
            YouTubeExtractor.Result.Adaptive("https://v/137", "https://v/140", "Hello World Live.mp4", "1080p", 137, 140),
            extractor.resolve("id"),
        )
    }

    @Test
    fun `a playability error resolves nothing and tells why`() = runBlocking {
        serve(emptyList(), adaptive, status = "LOGIN_REQUIRED", reason = "Sign in")
        val extractor = YouTubeExtractor()
        assertNull(extractor.resolve("id"))
        // lastFailure is expected as "playability=<status> <reason>".
        assertEquals("playability=LOGIN_REQUIRED Sign in", extractor.lastFailure)
        assertNull(extractor.resolveAudio("id"))
        assertNull(extractor.resolveFormats("id"))
    }

    @Test
    fun `resolveAudio takes the preferred itag, else the highest bitrate`() = runBlocking {
        serve(emptyList(), adaptive)
        val extractor = YouTubeExtractor()
        // The audio pick keeps the title but ends in ".m4a", and takes the highest bitrate, 140 at
        // 128k.
        assertEquals(YouTubeExtractor.Result.Progressive("https://v/140", "Hello World Live.m4a", 140), extractor.resolveAudio("id"))
        assertEquals("https://v/139", extractor.resolveAudio("id", preferItag = 139)?.url)
    }

    @Test
    fun `resolveFormats takes the tallest avc1 up to 1080p and the best audio, with their stamps`() = runBlocking {
        serve(emptyList(), adaptive)
        // The second field is expected to carry the format's lastModified value: 7 for itag 137
        // and 9 for itag 140.
        assertEquals(
            YouTubeExtractor.Formats(
                YouTubeExtractor.StreamFormat(137, 7, false, "1080p"),
                YouTubeExtractor.StreamFormat(140, 9, true, ""),
                "Hello World Live.mp4",
            ),
            YouTubeExtractor().resolveFormats("id"),
        )
    }

    @Test
    fun `listQualities keeps one stream a height, by known and smaller size, and adds the audio`() = runBlocking {
        // At 1080, 137 has no size and 399 has 5000, so 399 is kept. At 720, 136 at 3000 beats 298
        // at 4000. The vp9 webm is left out despite its size of 10.
        serve(
            listOf(format(18, avc, 360, size = 1000)),
            listOf(
                format(137, avc, 1080), format(399, avc, 1080, size = 5000),
                format(136, avc, 720, size = 3000), format(298, avc, 720, size = 4000),
                format(248, "video/webm; codecs=\"vp9\"", 720, size = 10),
                format(140, aac, bitrate = 128_000, size = 700), format(139, aac, bitrate = 48_000, size = 300),
            ),
        )
        // Only the adaptive rows add audioBytes, which is the 700-byte size of the best audio. The
        // progressive 18 carries its own audio and gets none. The audio row comes last.
        assertEquals(
            listOf(
                YouTubeExtractor.Quality(399, "1080p", 1080, 5000, avc, audioBytes = 700),
                YouTubeExtractor.Quality(136, "720p", 720, 3000, avc, audioBytes = 700),
                YouTubeExtractor.Quality(18, "360p", 360, 1000, avc),
                YouTubeExtractor.Quality(140, "128k", 0, 700, aac, audioOnly = true),
            ),
            YouTubeQualities.list("id"),
        )
    }

    @Test
    fun `freshUrl skips a blank url for the itag, while the extension stops at it`() = runBlocking {
        // The same itag 18 appears twice: blank as progressive, with a url as adaptive.
        serve(listOf(format(18, avc, 360, url = "")), listOf(format(18, avc, 360, url = "https://v/fresh")))
        val extractor = YouTubeExtractor()
        assertEquals("https://v/fresh", extractor.freshUrl("id", 18))
        // The overload taking the itag first is expected to return null where the blank url is
        // found.
        assertNull(extractor.freshUrl(18, "id"))
        serve(listOf(format(0, avc, 360)), emptyList())
        assertNull(extractor.freshUrl(0, "id"))
    }
}
