package app.fenvitec.desktop.downloads

import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * Smoke test for [YouTubeDownloader.downloadInnertube]: runs a download end-to-end,
 * writing into a temp folder and printing the stages, diagnostics and the result.
 *
 * Args: 1) YouTube video id (default: `jNQXAC9IVRw`).
 *       2) optional fixed itag; 0/omitted lets the downloader pick.
 */
object InnertubeSelfTest {
    @JvmStatic
    fun main(args: Array<String>) = runBlocking {
        // Fixed video id by default; the second arg is an optional fixed itag.
        val videoId = args.getOrNull(0) ?: "jNQXAC9IVRw"
        // A non-numeric second argument also falls back to 0, letting the downloader pick.
        val itag = args.getOrNull(1)?.toIntOrNull() ?: 0
        // The folder is reused across runs; mkdirs on an existing folder is harmless.
        val temp = File(System.getProperty("java.io.tmpdir"), "tayf-innertube-test").apply { mkdirs() }
        val started = System.currentTimeMillis()
        var lastStage: YouTubeDownloader.Stage? = null
        val out = YouTubeDownloader().downloadInnertube(
            videoId,
            temp,
            "test-$videoId",
            fixedItag = itag,
            onProgress = { p ->
                if (p.stage != lastStage) {
                    // Only a change of stage is printed, so the many progress callbacks within one
                    // stage stay silent.
                    lastStage = p.stage
                    println("stage ${p.stage}")
                }
            },
            onStreams = { println("diag: $it") },
        )
        // A null result prints "null" for path and size; elapsed time is truncated, so 1999 ms
        // shows 1s.
        println(
            "result: ${out?.absolutePath} size=${out?.length()} in ${(System.currentTimeMillis() - started) / 1000}s",
        )
        // Non-zero exit code signals that nothing was downloaded.
        if (out == null) System.exit(2)
    }
}
