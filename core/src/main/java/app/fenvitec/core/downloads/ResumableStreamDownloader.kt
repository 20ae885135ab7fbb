/*
 * Downloads a remote file into a local target through successive HTTP Range requests of bounded
 * size, writing each response at the current byte offset so that an existing partial file is
 * resumed rather than restarted. download first asks probeTotal for the total size; when none is
 * known it falls back to plainDownload, a single request with no Range. Inside the loop, 403, 410
 * and 416 replies ask the caller's refreshUrl callback for a new link, and other IOExceptions
 * count as stalls with a growing delay. Progress callbacks are throttled by REPORT_EVERY_BYTES,
 * and all retry state lives in local counters of download.
 */
package app.fenvitec.core.downloads

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * تنزيل مستأنف على شبكة متقلبة.
 *
 * المبدأ: ملف واحد، كتابة إضافية إلى نهايته، كل طلب Range صغير.
 * - عند رفض الرابط (HTTP 403/410/416): يُجدَّد الرابط
 *   عبر [refreshUrl] ويُكمَل من آخر بايت مكتوب.
 * - النافذة 4 ميغا كحدّ أقصى لأي طلب.
 * - عدّاد العثرات المتتالية يُصفَّر بكل تقدّم حقيقي.
 */
class ResumableStreamDownloader(
    private val userAgent: String,
    private val client: OkHttpClient = defaultClient,
    private val maxStalls: Int = 6,
    private val maxRefreshes: Int = 3,
) {

    /**
     * percent uses integer division: 1,500,000 of 4,000,000 gives 150,000,000 / 4,000,000 = 37. A
     * totalBytes of zero, as plainDownload reports mid-stream, yields 0.
     */
    data class Progress(val downloadedBytes: Long, val totalBytes: Long) {
        val percent: Int
            get() = if (totalBytes > 0) ((downloadedBytes * 100) / totalBytes).toInt() else 0
    }

    /**
     * Returns once downloaded reaches total, or throws IOException when the stall or refresh
     * budgets run out. A null from refreshUrl means no replacement link exists.
     */
    suspend fun download(
        url: String,
        target: File,
        refreshUrl: suspend () -> String?,
        onProgress: suspend (Progress) -> Unit,
        diag: (String) -> Unit = {},
    ) = withContext(Dispatchers.IO) {
        var currentUrl = url
        // The current length of target is taken as bytes already fetched, so the file must hold a
        // prefix of the same resource.
        var downloaded = if (target.exists()) target.length() else 0L
        // This probe sits outside the retry loop, so a RejectedUrl or IOException here ends
        // download at once.
        var total = probeTotal(currentUrl)

        if (total <= 0) {
            // بلا حجم موثوق — تنزيل مفتوح بلا استئناف
            diag("لا حجم من الخادم — تنزيل مفتوح")
            // FileOutputStream truncates target, so any earlier partial bytes are discarded on
            // this path.
            plainDownload(currentUrl, target, onProgress)
            return@withContext
        } else if (downloaded > total) {
            // ملف أكبر من المُعلَن → قديم أو تالف؛ ابدأ من الصفر
            target.delete()
            downloaded = 0L
        }
        if (downloaded > 0) diag("استئناف من $downloaded/$total")
        onProgress(Progress(downloaded, total))

        var stalls = 0
        var refreshes = 0
        // نافذة = نصف الحجم الكلي بحدّ أقصى 4 ميغا وبحدّ أدنى بايت واحد
        val window = minOf(WINDOW_BYTES, (total + 1) / 2).coerceAtLeast(1)

        while (downloaded < total) {
            val startMark = downloaded
            try {
                currentCoroutineContext().ensureActive()
                // Range ends are inclusive: with downloaded 0, a 4,194,304-byte window and total
                // 10,000,000, end is 4,194,303. The last window is clipped to total - 1.
                val end = minOf(downloaded + window, total) - 1  // Range شاملة
                val request = Request.Builder()
                    .url(currentUrl)
                    .header("User-Agent", userAgent)
                    .header("Range", "bytes=$downloaded-$end")
                    .get()
                    .build()

                client.newCall(request).execute().use { response ->
                    if (response.code == 410 || response.code == 403 || response.code == 416) {
                        throw RejectedUrl(response.code)
                    }
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    // The write offset below depends on downloaded, so the 200 check must come
                    // before the seek.
                    val body = response.body ?: throw IOException("جسم استجابة فارغ")
                    // A 200 ignored the Range and sends the whole body from byte zero.
                    if (response.code == 200) downloaded = 0

                    // اكتب في موضع downloaded بالضبط
                    RandomAccessFile(target, "rw").use { raf ->
                        raf.seek(downloaded)
                        val buffer = ByteArray(BUFFER_SIZE)
                        // lastReport starts at the seek position, so throttling counts only bytes
                        // read in this response.
                        var lastReport = downloaded
                        body.byteStream().use { input ->
                            while (true) {
                                currentCoroutineContext().ensureActive()
                                val read = input.read(buffer)
                                if (read == -1) break
                                raf.write(buffer, 0, read)
                                downloaded += read
                                // With 64 KiB reads, a report fires roughly every fourth read (256
                                // KiB).
                                if (downloaded - lastReport >= REPORT_EVERY_BYTES) {
                                    lastReport = downloaded
                                    onProgress(Progress(downloaded, total))
                                }
                            }
                        }
                    }
                }

                // نافذة بلا بايتات جديدة تُعدّ عثرة
                if (downloaded == startMark) throw IOException("نافذة فارغة عند $downloaded")
                stalls = 0  // تقدّم حقيقي → تصفير العدّاد
            } catch (e: CancellationException) {
                throw e
            } catch (e: RejectedUrl) {
                // RejectedUrl is a subclass of IOException, so this clause must stay before the
                // IOException one; otherwise rejections would be counted as stalls.
                if (refreshes >= maxRefreshes) {
                    throw IOException("HTTP ${e.code} بعد $refreshes تجديدات للرابط")
                }
                refreshes++
                diag("HTTP ${e.code} عند $downloaded → رابط جديد ($refreshes)")
                // A null link aborts the whole download.
                currentUrl = refreshUrl()
                    ?: throw IOException("HTTP ${e.code} ولا رابط بديل")
                // إن تغيّر الحجم في الرابط الجديد يُعاد التنزيل من البداية
                val freshTotal = try { probeTotal(currentUrl) } catch (e: IOException) { -1L }
                // A probe that fails or yields no size keeps the old total and the bytes already
                // written.
                if (freshTotal > 0 && freshTotal != total) {
                    diag("الحجم تغيّر $total → $freshTotal — إعادة من البداية")
                    total = freshTotal
                    target.delete()
                    downloaded = 0
                }
            } catch (e: IOException) {
                // Any bytes written before the failure reset the counter, so only failures that
                // make no progress accumulate toward maxStalls.
                if (downloaded > startMark) stalls = 0 else stalls++  // التقدّم الجزئي يكفي
                if (stalls >= maxStalls) {
                    throw IOException("${e.message} — $stalls عثرات متتالية عند $downloaded")
                }
                // تهدئة متصاعدة عند التكرار، وبعد عثرتين يُجرَّب رابط جديد
                val backoffMs = 1000L shl (stalls - 1).coerceIn(0, 4)
                // The delay is 1000 ms shifted by stalls - 1, clamped to 0..4: stalls 0 or 1 give
                // 1 s, 2 gives 2 s, 3 gives 4 s, and 5 or more give 16 s. With the default
                // maxStalls of 6 the throw above comes first, so 16 s is the longest wait.
                diag("${e::class.simpleName}: ${e.message?.take(60)} عند $downloaded → إعادة بعد ${backoffMs / 1000}ث")
                delay(backoffMs)
                // Stall-driven refreshes share the maxRefreshes budget with rejections. A null
                // keeps the old link, and the stall counter is not reset here.
                if (stalls >= 2 && refreshes < maxRefreshes) {
                    refreshUrl()?.let {
                        currentUrl = it
                        refreshes++
                        diag("رابط جديد بعد عثرات ($refreshes)")
                    }
                }
            }
        }
        // This final report always carries downloaded equal to total.
        onProgress(Progress(downloaded, total))
    }

    /** يعرف الحجم الحقيقي عبر Range صغير. -1 إن تعذّر. */
    private fun probeTotal(url: String): Long {
        // A 206 reply carries Content-Range such as "bytes 0-0/N", and N is read after the last
        // slash. A non-numeric size yields -1. Any other 2xx reply ignored the range, so
        // Content-Length is used instead. A 416 is not special-cased here and falls into the
        // generic IOException.
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", userAgent)
            .header("Range", "bytes=0-0")
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            return when {
                response.code == 206 ->
                    response.header("Content-Range")?.substringAfterLast('/')?.toLongOrNull() ?: -1
                response.isSuccessful -> response.header("Content-Length")?.toLongOrNull() ?: -1
                response.code == 403 || response.code == 410 -> throw RejectedUrl(response.code)
                else -> throw IOException("HTTP ${response.code} عند السبر")
            }
        }
    }

    /**
     * The whole body arrives in one request with no resume and no retry, and any failure
     * propagates straight to the caller.
     */
    private suspend fun plainDownload(
        url: String,
        target: File,
        onProgress: suspend (Progress) -> Unit,
    ) {
        val request = Request.Builder().url(url).header("User-Agent", userAgent).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            val body = response.body ?: throw IOException("جسم استجابة فارغ")
            var downloaded = 0L
            var lastReport = 0L
            FileOutputStream(target).use { output ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        if (downloaded - lastReport >= REPORT_EVERY_BYTES) {
                            lastReport = downloaded
                            // The total is 0 while streaming, so percent stays 0 until the final
                            // report.
                            onProgress(Progress(downloaded, 0))
                        }
                    }
                }
            }
            // Reporting downloaded as both values gives 100 percent, or 0 percent for an empty
            // body.
            onProgress(Progress(downloaded, downloaded))
        }
    }

    /**
     * Carries the status code so the retry loop can tell link rejections apart from ordinary I/O
     * failures.
     */
    private class RejectedUrl(val code: Int) : IOException("HTTP $code")

    companion object {
        /**
         * This is the upper bound on the bytes requested in any single Range request.
         */
        const val WINDOW_BYTES = 4L * 1024 * 1024
        const val BUFFER_SIZE = 64 * 1024
        const val REPORT_EVERY_BYTES = 256 * 1024L

        /**
         * One client shared by every instance built without an explicit client. The 30-second read
         * timeout surfaces as an IOException that the loop counts as a stall.
         */
        val defaultClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
