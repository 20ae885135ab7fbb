package app.fenvitec.desktop.downloads

import app.fenvitec.core.downloads.ResumableStreamDownloader
import app.fenvitec.core.youtube.YouTubeExtractor
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads one YouTube video through Innertube: [YouTubeExtractor] picks the streams and
 * [ResumableStreamDownloader] fetches them; separate video and audio streams are joined with
 * ffmpeg.
 */
class YouTubeDownloader {
    private val extractor = YouTubeExtractor()

    /** The steps of one run, in order; a progressive run skips VIDEO, AUDIO and MERGING. */
    enum class Stage { RESOLVING, DOWNLOADING, VIDEO, AUDIO, MERGING }

    data class Progress(val stage: Stage, val downloadedBytes: Long = 0, val totalBytes: Long = 0)

    /**
     * Downloads [videoId] into [dir] as `<baseName>.<ext>`. [fixedItag] 0 lets the extractor
     * pick. Returns the finished file, or null when nothing could be resolved, the network
     * failed or the join failed; the reason goes to [onStreams].
     */
    suspend fun downloadInnertube(
        videoId: String,
        dir: File,
        baseName: String,
        fixedItag: Int = 0,
        onProgress: (Progress) -> Unit = {},
        onStreams: (String) -> Unit = {},
    ): File? = try {
        onProgress(Progress(Stage.RESOLVING))
        val result = extractor.resolve(videoId, fixedItag)
        onStreams(extractor.lastSummary)
        val streams = ResumableStreamDownloader(extractor.getDownloadUserAgent())

        suspend fun fetch(stage: Stage, url: String, itag: Int, target: File) {
            onProgress(Progress(stage))
            streams.download(
                url, target,
                refreshUrl = { extractor.freshUrl(videoId, itag) },
                onProgress = { p -> onProgress(Progress(stage, p.downloadedBytes, p.totalBytes)) },
                diag = onStreams,
            )
        }

        when (result) {
            null -> {
                onStreams("resolve failed: ${extractor.lastFailure}")
                null
            }
            is YouTubeExtractor.Result.Progressive -> {
                val out = File(dir, "$baseName.${result.fileName.substringAfterLast('.')}")
                // Downloaded under another name, so a file of an earlier run is never resumed into.
                val part = File(dir, "${out.name}.part")
                fetch(Stage.DOWNLOADING, result.url, result.itag, part)
                if (!part.renameTo(out)) throw IOException("cannot rename $part to $out")
                out
            }
            is YouTubeExtractor.Result.Adaptive -> {
                val video = File(dir, "$baseName.video.part")
                val audio = File(dir, "$baseName.audio.part")
                fetch(Stage.VIDEO, result.videoUrl, result.videoItag, video)
                fetch(Stage.AUDIO, result.audioUrl, result.audioItag, audio)
                onProgress(Progress(Stage.MERGING))
                val out = File(dir, "$baseName.mp4")
                merge(video, audio, out)
                video.delete()
                audio.delete()
                out
            }
        }
    } catch (e: IOException) {
        onStreams("${e::class.simpleName}: ${e.message}")
        null
    }

    /** Joins [video] and [audio] into [out] by stream copy; throws when ffmpeg fails. */
    private suspend fun merge(video: File, audio: File, out: File) = withContext(Dispatchers.IO) {
        val process = ProcessBuilder(
            "ffmpeg", "-y", "-v", "error", "-i", video.path, "-i", audio.path,
            "-map", "0:v:0", "-map", "1:a:0", "-c", "copy", out.path,
        ).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        val code = process.waitFor()
        if (code != 0) throw IOException("ffmpeg join failed ($code): ${output.trim().take(300)}")
    }
}
