/*
 * Runs YouTubeDownloader end to end through the TunnelServer. ffmpeg builds three tiny mp4 files
 * in a class-wide temp dir, each named by its itag: a muxed one (18), a video-only one (136) and
 * an audio-only one (140). The player endpoint lists them for the id "vid", and "/videoplayback"
 * serves the file named by the itag query parameter. The tests then check the output files, the
 * streams of the joined file, the order of stages, and the diagnostic strings. These tests need
 * ffmpeg and ffprobe on the PATH.
 */
package app.fenvitec.desktop.downloads

import app.fenvitec.core.youtube.TunnelServer
import app.fenvitec.desktop.downloads.YouTubeDownloader.Stage.*
import java.io.File
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class YouTubeDownloaderTest {
    companion object {
        @TempDir @JvmStatic
        lateinit var media: File
        private lateinit var tunnel: TunnelServer

        /**
         * inheritIO sends ffmpeg's errors to the test output; a non-zero exit fails the setup.
         */
        private fun ffmpeg(vararg args: String) =
            assertEquals(0, ProcessBuilder(listOf("ffmpeg", "-v", "error") + args).inheritIO().start().waitFor())

        private fun format(itag: Int, mime: String, height: Int = 0) = JSONObject()
            .put("itag", itag).put("mimeType", mime).put("height", height).put("bitrate", 1000)
            .put("url", "https://${TunnelServer.MEDIA_HOST}/videoplayback?itag=$itag")

        @BeforeAll @JvmStatic
        fun start() {
            // The lavfi inputs generate one second of test picture and tone, so no input files are
            // needed.
            val video = arrayOf("-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=10")
            val audio = arrayOf("-f", "lavfi", "-i", "sine=duration=1")
            val h264 = arrayOf("-c:v", "libx264", "-pix_fmt", "yuv420p")
            ffmpeg(*video, *audio, *h264, "-c:a", "aac", "-shortest", "-f", "mp4", "$media/18")
            ffmpeg(*video, *h264, "-f", "mp4", "$media/136")
            ffmpeg(*audio, "-c:a", "aac", "-f", "mp4", "$media/140")
            val player = JSONObject()
                .put("playabilityStatus", JSONObject().put("status", "OK"))
                .put("streamingData", JSONObject()
                    .put("formats", listOf(format(18, "video/mp4; codecs=\"avc1.42E01E, mp4a.40.2\"", 120)))
                    .put("adaptiveFormats", listOf(format(136, "video/mp4; codecs=\"avc1.4D401F\"", 120), format(140, "audio/mp4"))))
            tunnel = TunnelServer { r ->
                when (r.requestUrl!!.encodedPath) {
                    "/youtubei/v1/player" ->
                        if (JSONObject(r.body.readUtf8()).getString("videoId") == "vid") MockResponse().setBody(player.toString())
                        else MockResponse().setBody("""{"playabilityStatus":{"status":"ERROR","reason":"Video unavailable"}}""")
                    "/videoplayback" -> MockResponse().setBody(Buffer().write(File(media, r.requestUrl!!.queryParameter("itag")!!).readBytes()))
                    else -> MockResponse().setResponseCode(404)
                }
            }.start()
        }

        @AfterAll @JvmStatic
        fun stop() = tunnel.stop()
    }

    @TempDir
    lateinit var dir: File

    private fun download(videoId: String, itag: Int, stages: MutableList<YouTubeDownloader.Stage>, diag: MutableList<String>) =
        runBlocking {
            YouTubeDownloader().downloadInnertube(
                videoId, dir, "test-$videoId", fixedItag = itag,
                onProgress = { p -> if (stages.lastOrNull() != p.stage) stages += p.stage },
                onStreams = { diag += it },
            )
        }

    @Test
    fun `a progressive download, and an adaptive one joined into one mp4`() {
        val stages = mutableListOf<YouTubeDownloader.Stage>()
        val diag = mutableListOf<String>()
        // fixedItag 0 leaves the choice to the extractor, which takes the muxed itag 18; the
        // output bytes must equal that file.
        val progressive = download("vid", 0, stages, diag)!!
        assertEquals(File(dir, "test-vid.mp4"), progressive)
        assertContentEquals(File(media, "18").readBytes(), progressive.readBytes())

        // itag 136 forces the adaptive path, which writes the same "test-vid.mp4" name as the
        // progressive run.
        val adaptive = download("vid", 136, stages, diag)!!
        assertEquals(File(dir, "test-vid.mp4"), adaptive)
        // Only the final file may remain, so the .part files of both runs must be gone.
        assertEquals(listOf("test-vid.mp4"), dir.list()!!.toList())
        val probe = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", adaptive.path).start()
        // ffprobe lists one line per stream, so the joined file must hold exactly one video stream
        // followed by one audio stream.
        assertEquals(listOf("video", "audio"), probe.inputStream.bufferedReader().readLines())
        // The stages of both runs accumulate in one list: the progressive run, then the adaptive
        // run.
        assertEquals(listOf(RESOLVING, DOWNLOADING, RESOLVING, VIDEO, AUDIO, MERGING), stages)
        // The first diagnostic is the extractor's summary, which is expected to mention the OK
        // playability.
        assertTrue(diag.first().contains("playability=OK"), diag.toString())
    }

    @Test
    fun `an unknown video gives null and tells why`() {
        val diag = mutableListOf<String>()
        assertNull(download("unknown", 0, mutableListOf(), diag))
        assertEquals("resolve failed: playability=ERROR Video unavailable", diag.last())
    }
}
