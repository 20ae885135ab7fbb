// Stand-in for YouTube's servers (the Innertube visitor_id and player endpoints and the media
// hosts), so that InnertubeSelfTest runs where YouTube is not reachable. Not part of the product.
package app.fenvitec.stubs.innertube

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.UUID
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/** One media file that the stand-in serves: the stream it stands for and how ffmpeg makes it. */
private class Media(
    val videoId: String,
    val itag: Int,
    val progressive: Boolean,
    val mimeType: String,
    val fileName: String,
    val ffmpegArgs: List<String>,
)

private const val VIDEO_ID = "jNQXAC9IVRw"
private const val MEDIA_HOST = "rr1---sn-stand-in.googlevideo.com"
private const val TRUST_STORE_PASSWORD = "stand-in"

/** The catalogue: what each file stands for. Codecs match the profile that ffmpeg is given. */
private val CATALOGUE = listOf(
    Media(
        VIDEO_ID, 18, true, "video/mp4; codecs=\"avc1.42E01E, mp4a.40.2\"", "$VIDEO_ID-18.mp4",
        listOf(
            "-f", "lavfi", "-i", "testsrc=duration=4:size=640x360:rate=25",
            "-f", "lavfi", "-i", "sine=frequency=440:duration=4",
            "-c:v", "libx264", "-profile:v", "baseline", "-level", "3.0", "-pix_fmt", "yuv420p",
            "-c:a", "aac", "-b:a", "96k", "-shortest",
        ),
    ),
    Media(
        VIDEO_ID, 136, false, "video/mp4; codecs=\"avc1.4D401F\"", "$VIDEO_ID-136.mp4",
        listOf(
            "-f", "lavfi", "-i", "testsrc2=duration=4:size=1280x720:rate=25",
            "-c:v", "libx264", "-profile:v", "main", "-level", "3.1", "-pix_fmt", "yuv420p", "-an",
        ),
    ),
    Media(
        VIDEO_ID, 140, false, "audio/mp4; codecs=\"mp4a.40.2\"", "$VIDEO_ID-140.m4a",
        listOf("-f", "lavfi", "-i", "sine=frequency=660:duration=4", "-c:a", "aac", "-b:a", "128k", "-vn"),
    ),
)

/** Args: 1) port (default 8443); 2) folder for the media and the trust store. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8443
    val dir = File(args.getOrNull(1) ?: File(System.getProperty("java.io.tmpdir"), "innertube-stub").path)
    dir.mkdirs()
    val files = CATALOGUE.associateWith { media ->
        File(dir, media.fileName).also { if (!it.exists()) ffmpeg(media, it) }
    }

    val held = HeldCertificate.Builder()
        .commonName("innertube stand-in")
        .addSubjectAlternativeName("youtubei.googleapis.com")
        .addSubjectAlternativeName("www.youtube.com")
        .addSubjectAlternativeName(MEDIA_HOST)
        .build()
    val trustStore = File(dir, "truststore.p12")
    KeyStore.getInstance("PKCS12").apply {
        load(null, null)
        setCertificateEntry("innertube-stand-in", held.certificate)
        trustStore.outputStream().use { store(it, TRUST_STORE_PASSWORD.toCharArray()) }
    }

    val server = MockWebServer()
    server.dispatcher = StandInDispatcher(files)
    server.useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), true)
    val loopback = InetAddress.getLoopbackAddress()
    server.start(loopback, port)
    println("innertube stand-in on ${loopback.hostAddress}:${server.port}, media in $dir")
    println(
        "JVM flags: -Dhttps.proxyHost=${loopback.hostAddress} -Dhttps.proxyPort=${server.port} " +
            "-Djavax.net.ssl.trustStore=${trustStore.path} -Djavax.net.ssl.trustStorePassword=$TRUST_STORE_PASSWORD",
    )
    Thread.currentThread().join()
}

private fun ffmpeg(media: Media, out: File) {
    val command = listOf("ffmpeg", "-y", "-v", "error") + media.ffmpegArgs + out.path
    val process = ProcessBuilder(command).inheritIO().start()
    check(process.waitFor() == 0) { "ffmpeg could not make ${out.name}" }
}

/** Width, height and duration of [file] as ffprobe reads them. */
private fun probe(file: File): Triple<Int, Int, Double> {
    val process = ProcessBuilder(
        "ffprobe", "-v", "error", "-show_entries", "stream=width,height:format=duration", "-of", "json", file.path,
    ).start()
    val json = JSONObject(process.inputStream.bufferedReader().readText())
    process.waitFor()
    val video = json.getJSONArray("streams").let { s ->
        (0 until s.length()).map { s.getJSONObject(it) }.firstOrNull { it.has("width") }
    }
    return Triple(video?.optInt("width") ?: 0, video?.optInt("height") ?: 0, json.getJSONObject("format").getDouble("duration"))
}

/**
 * Answers the CONNECT of each tunnel, then the calls inside it: visitor_id, player, and the media
 * urls that the player response hands out, with byte ranges.
 */
private class StandInDispatcher(files: Map<Media, File>) : Dispatcher() {
    private val contents: Map<Media, ByteArray> = files.mapValues { it.value.readBytes() }
    private val formats: Map<Media, JSONObject> = files.mapValues { (media, file) ->
        val (width, height, duration) = probe(file)
        JSONObject()
            .put("itag", media.itag)
            .put("url", "https://$MEDIA_HOST/videoplayback?id=${media.videoId}&itag=${media.itag}")
            .put("mimeType", media.mimeType)
            .put("bitrate", (file.length() * 8 / duration).toInt())
            .put("contentLength", file.length().toString())
            .put("lastModified", (file.lastModified() * 1000).toString())
            .apply {
                if (height > 0) put("width", width).put("height", height).put("qualityLabel", "${height}p")
            }
    }

    /** Every connection starts with a CONNECT, after which it turns to TLS. */
    override fun peek() = MockResponse().apply { socketPolicy = SocketPolicy.UPGRADE_TO_SSL_AT_END }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl
        return when {
            request.method == "CONNECT" -> MockResponse()
            url?.encodedPath == "/youtubei/v1/visitor_id" -> json(
                JSONObject().put("responseContext", JSONObject().put("visitorData", "stand-in-${UUID.randomUUID()}")),
            )
            // Only videoId is read from the request body, and the client context and other fields
            // are ignored, whereas YouTube's player endpoint varies the formats it returns with
            // the client named in that context.
            url?.encodedPath == "/youtubei/v1/player" -> json(player(JSONObject(request.body.readUtf8()).optString("videoId")))
            url?.encodedPath == "/videoplayback" -> {
                // A media url is matched by its id and itag alone, with no signature or expiry
                // check, unlike YouTube's media hosts, which reject urls whose signed parameters
                // are missing, altered or expired.
                val media = contents.keys.firstOrNull {
                    it.videoId == url.queryParameter("id") && it.itag.toString() == url.queryParameter("itag")
                }
                if (media == null) MockResponse().setResponseCode(404) else serve(media, request.getHeader("Range"))
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun player(videoId: String): JSONObject {
        val held = formats.filterKeys { it.videoId == videoId }
        if (held.isEmpty()) {
            return JSONObject().put(
                "playabilityStatus",
                JSONObject().put("status", "ERROR").put("reason", "This video is unavailable"),
            )
        }
        return JSONObject()
            .put("playabilityStatus", JSONObject().put("status", "OK"))
            .put("videoDetails", JSONObject().put("videoId", videoId).put("title", "Stand-in video $videoId"))
            .put(
                "streamingData",
                JSONObject()
                    .put("formats", JSONArray(held.filterKeys { it.progressive }.values))
                    .put("adaptiveFormats", JSONArray(held.filterKeys { !it.progressive }.values)),
            )
    }

    /** The file's bytes; a `Range: bytes=a-b` (b optional) gets 206 with its Content-Range. */
    private fun serve(media: Media, range: String?): MockResponse {
        val bytes = contents.getValue(media)
        val response = MockResponse().setHeader("Content-Type", media.mimeType.substringBefore(';'))
        val bounds = range?.removePrefix("bytes=")?.split('-') ?: return response.setBody(Buffer().write(bytes))
        val start = bounds[0].toLong()
        val end = minOf(bounds.getOrNull(1)?.toLongOrNull() ?: Long.MAX_VALUE, bytes.size - 1L)
        if (start > end) {
            return response.setResponseCode(416).setHeader("Content-Range", "bytes */${bytes.size}")
        }
        return response.setResponseCode(206)
            .setHeader("Content-Range", "bytes $start-$end/${bytes.size}")
            .setBody(Buffer().write(bytes, start.toInt(), (end - start + 1).toInt()))
    }

    private fun json(body: JSONObject) =
        MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
}
