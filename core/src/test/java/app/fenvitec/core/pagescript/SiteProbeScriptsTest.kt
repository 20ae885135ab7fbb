/*
 * Tests SiteProbeScripts in two ways. Host and url matching is checked directly in Kotlin. The
 * page scripts are run in a Node process against a hand-built minimal `window` and `document`.
 * `run` writes a file that defines a `window.TayfNative.post` bridge collecting (kind, parsed
 * JSON) pairs, and a `fetch` that always rejects. It then adds the page and the script, and prints
 * the collected posts after 100 ms for the test to parse back. These tests need `node` on the
 * PATH.
 */
package app.fenvitec.core.pagescript

import app.fenvitec.core.pagescript.SiteProbeScripts.Site
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SiteProbeScriptsTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `siteFor maps hosts and their subdomains, and nothing else`() {
        assertEquals(Site.TIKTOK, SiteProbeScripts.siteFor("vm.tiktok.com"))
        // Mixed case is expected to match, so host comparison ignores case.
        assertEquals(Site.FACEBOOK, SiteProbeScripts.siteFor("M.Facebook.com"))
        assertEquals(Site.FACEBOOK, SiteProbeScripts.siteFor("fb.watch"))
        assertEquals(Site.INSTAGRAM, SiteProbeScripts.siteFor("www.instagram.com"))
        // "nottiktok.com" ends in "tiktok.com" but not at a dot, so a suffix must match whole
        // labels.
        assertNull(SiteProbeScripts.siteFor("nottiktok.com"))
        // A subdomain of fb.watch is not mapped, unlike subdomains of the other hosts above.
        assertNull(SiteProbeScripts.siteFor("x.fb.watch"))
        assertNull(SiteProbeScripts.siteFor(null))
    }

    @Test
    fun `looksLikeVideoPage tells video pages from the rest`() {
        assertTrue(SiteProbeScripts.looksLikeVideoPage(Site.TIKTOK, "https://www.tiktok.com/@a/video/123"))
        // A short link on vt.tiktok.com counts as a video page even without "/video/" in its path.
        assertTrue(SiteProbeScripts.looksLikeVideoPage(Site.TIKTOK, "https://vt.tiktok.com/ZS1/"))
        assertFalse(SiteProbeScripts.looksLikeVideoPage(Site.TIKTOK, "https://www.tiktok.com/@a"))
        // A Facebook share link under "/share/r/" counts as a video page, while a group page does
        // not.
        assertTrue(SiteProbeScripts.looksLikeVideoPage(Site.FACEBOOK, "https://www.facebook.com/share/r/abc/"))
        assertFalse(SiteProbeScripts.looksLikeVideoPage(Site.FACEBOOK, "https://www.facebook.com/groups/1"))
        assertTrue(SiteProbeScripts.looksLikeVideoPage(Site.INSTAGRAM, "https://www.instagram.com/reels/C-x_1/"))
        assertFalse(SiteProbeScripts.looksLikeVideoPage(Site.INSTAGRAM, "https://www.instagram.com/someone/"))
    }

    /** Runs [script] in Node after [page], the least of a page that it reads; returns what it posted. */
    private fun run(page: String, script: String): List<Pair<String, JSONObject>> {
        val js = File(dir, "probe.js")
        // `window` is `globalThis`, so globals defined by the page are visible to the script as
        // window properties. The rejecting `fetch` means any network path in the script fails, and
        // the probe can only succeed from the page data. The 100 ms timer gives asynchronous work
        // time to post before the output is printed and Node exits.
        js.writeText(
            """
            var window = globalThis, posted = [];
            window.TayfNative = { post: function (kind, json) { posted.push([kind, JSON.parse(json)]); } };
            var fetch = function () { return Promise.reject(new Error('offline')); };
            $page
            $script
            setTimeout(function () { console.log(JSON.stringify(posted)); process.exit(0); }, 100);
            """.trimIndent(),
        )
        // Stderr is merged into the output, so a script error shows up in the message of the
        // exit-code assertion.
        val process = ProcessBuilder("node", js.path).redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().readText()
        assertEquals(0, process.waitFor(), out)
        // The whole output must be one JSON array; any other printed line, including stderr, would
        // break this parse.
        val posted = JSONArray(out.trim())
        return (0 until posted.length()).map { posted.getJSONArray(it).let { p -> p.getString(0) to p.getJSONObject(1) } }
    }

    /**
     * Collects the "url" of each entry of "videos", in posted order.
     */
    private fun urls(message: JSONObject): List<String> =
        message.getJSONArray("videos").let { v -> (0 until v.length()).map { v.getJSONObject(it).getString("url") } }

    @Test
    fun `the TikTok probe posts up to two urls by bitrate`() {
        // The item sits under __DEFAULT_SCOPE__, then "webapp.video-detail" with statusCode 0,
        // then itemInfo and itemStruct. It has four bitrates: 500, 1500, 3000 and 900 kbps. Only
        // the 3000 kbps entry uses the bytevc2 codec; the others use h264.
        val data = JSONObject().put(
            "__DEFAULT_SCOPE__",
            JSONObject().put(
                "webapp.video-detail",
                JSONObject().put("statusCode", 0).put(
                    "itemInfo",
                    JSONObject().put(
                        "itemStruct",
                        JSONObject().put("desc", "clip").put(
                            "video",
                            JSONObject().put(
                                "bitrateInfo",
                                JSONArray(
                                    listOf(500, 1500, 3000, 900).map { kbps ->
                                        JSONObject().put("Bitrate", kbps * 1000).put("GearName", "normal_$kbps")
                                            .put("CodecType", if (kbps == 3000) "bytevc2" else "h264")
                                            .put("PlayAddr", JSONObject().put("UrlList", JSONArray(listOf("https://v.tt/$kbps"))))
                                    },
                                ),
                            ),
                        ),
                    ),
                ),
            ),
        )
        // getElementById returns the JSON only for the rehydration id. JSONObject.quote turns the
        // JSON into a JS string literal.
        val page = "var document = { getElementById: function (id) { " +
            "return id === '__UNIVERSAL_DATA_FOR_REHYDRATION__' ? { textContent: ${JSONObject.quote(data.toString())} } : null; } };"
        val (kind, message) = run(page, SiteProbeScripts.script(Site.TIKTOK)).single()
        assertEquals("site", kind)
        assertTrue(message.getBoolean("ok"))
        // The 3000 kbps bytevc2 entry is not among the results. The rest are expected in
        // descending bitrate and cut to two, so 1500 and 900 remain and 500 is dropped.
        assertEquals(listOf("https://v.tt/1500", "https://v.tt/900"), urls(message))
        assertEquals("1500 · 1500k", message.getJSONArray("videos").getJSONObject(0).getString("label"))
    }

    @Test
    fun `the Facebook probe posts one HD and one SD url`() {
        // The urls use JSON's escaped slashes, as inside page scripts. Of the four keys, only the
        // two browser_native urls are expected, unescaped, HD first. playable_url and the .mpd url
        // are not posted.
        val text = """{"playable_url":"https:\/\/f.fb\/sd2.mp4","browser_native_hd_url":"https:\/\/f.fb\/hd.mp4",""" +
            """"browser_native_sd_url":"https:\/\/f.fb\/sd.mp4","playable_url_quality_hd":"https:\/\/f.fb\/x.mpd"}"""
        // The title "A reel | Facebook" is expected back as "A reel", with the site suffix
        // removed.
        val page = "var document = { scripts: [{ textContent: ${JSONObject.quote(text)} }], body: { innerText: '' }, " +
            "title: 'A reel | Facebook', getElementById: function () { return null; } };"
        val (_, message) = run(page, SiteProbeScripts.script(Site.FACEBOOK)).single()
        assertEquals(listOf("https://f.fb/hd.mp4", "https://f.fb/sd.mp4"), urls(message))
        assertEquals("A reel", message.getString("title"))
    }

    @Test
    fun `the Instagram probe finds the video in the page's embedded JSON`() {
        // There are three versions: 360x640, 720x1280, and 1080x1920 with has_audio false. Only
        // big.mp4 is expected, so the taller silent one is skipped. The title is the caption's
        // first line.
        val media = JSONObject().put("caption", JSONObject().put("text", "first line\nmore")).put(
            "video_versions",
            JSONArray(
                listOf(
                    JSONObject().put("url", "https://ig/small.mp4").put("width", 360).put("height", 640),
                    JSONObject().put("url", "https://ig/big.mp4").put("width", 720).put("height", 1280),
                    JSONObject().put("url", "https://ig/mute.mp4").put("width", 1080).put("height", 1920).put("has_audio", false),
                ),
            ),
        )
        val embedded = JSONObject().put("require", JSONArray(listOf(JSONObject().put("media", media))))
        // The media sits inside a "require" array of the one element that querySelectorAll
        // returns. The path is a "/reel/" page.
        val page = "var location = { pathname: '/reel/C-x_1/' }; var document = { cookie: '', " +
            "documentElement: { innerHTML: '' }, querySelectorAll: function () { " +
            "return [{ textContent: ${JSONObject.quote(embedded.toString())} }]; } };"
        val (_, message) = run(page, SiteProbeScripts.script(Site.INSTAGRAM)).single()
        assertEquals("ig-sjs", message.getString("route"))
        assertEquals("first line", message.getString("title"))
        assertEquals(listOf("https://ig/big.mp4"), urls(message))
    }

    @Test
    fun `the generic hooks post a media url once`() {
        // querySelectorAll returns a VIDEO with an https src and a SOURCE with a blob: src.
        val page = "var listeners = {}; var location = { hostname: 'example.com', href: 'https://example.com/v' }; " +
            "var document = { addEventListener: function (e, f) { listeners[e] = f; }, querySelectorAll: function () { " +
            "return [{ tagName: 'VIDEO', src: 'https://cdn.example.com/v.mp4' }, { tagName: 'SOURCE', src: 'blob:x' }]; } };"
        // DOMContentLoaded is fired twice and the blob: source is present. Even so, exactly one
        // post is expected, for the https url.
        val posted = run(page, SiteProbeScripts.GENERIC_HOOKS + "listeners.DOMContentLoaded(); listeners.DOMContentLoaded();")
        assertEquals("media", posted.single().first)
        assertEquals("https://cdn.example.com/v.mp4", posted.single().second.getString("url"))
        // The mime is expected as the bare "video/" prefix, matching the VIDEO tag.
        assertEquals("video/", posted.single().second.getString("mime"))
    }
}
