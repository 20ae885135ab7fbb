/*
 * Supplies the JavaScript that a WebView injects to pull playable video URLs out of TikTok,
 * Facebook and Instagram pages, plus a generic hook script for other sites. A caller maps the page
 * host to a Site with siteFor, can check the URL with looksLikeVideoPage, and then injects the
 * string from script. That script reports back once through window.TayfNative.post on the 'site'
 * channel, as JSON with ok, site, title and videos, or with why and sometimes login on failure.
 * GENERIC_HOOKS instead wraps fetch, XMLHttpRequest.open and a two-second scan of video, audio and
 * source elements, and returns early on the handled sites and several others.
 */
package app.fenvitec.core.pagescript

/**
 * Page scripts run inside the WebView. The per-site probes post `site` messages through
 * window.TayfNative; the generic hooks post `media` messages.
 */
object SiteProbeScripts {

    /**
     * Every when over Site below is exhaustive with no else branch, so a new constant will not
     * compile until looksLikeVideoPage and script handle it.
     */
    enum class Site { TIKTOK, FACEBOOK, INSTAGRAM }

    /** Maps a host (ignoring a leading "www." or "m.") to the site it belongs to, or null. */
    fun siteFor(host: String?): Site? {
        val h = host?.lowercase()?.removePrefix("www.")?.removePrefix("m.") ?: return null
        // Suffix tests require the leading dot, so "vm.tiktok.com" maps to TIKTOK but
        // "nottiktok.com" does not; any host not listed yields null.
        return when {
            h == "tiktok.com" || h.endsWith(".tiktok.com") -> Site.TIKTOK
            // fb.watch is matched only as the whole host, after prefix stripping.
            h == "facebook.com" || h.endsWith(".facebook.com") || h == "fb.watch" -> Site.FACEBOOK
            h == "instagram.com" || h.endsWith(".instagram.com") -> Site.INSTAGRAM
            else -> null
        }
    }

    /** Whether the URL path looks like a single video page of the given site. */
    fun looksLikeVideoPage(site: Site, url: String): Boolean = when (site) {
        Site.TIKTOK -> Regex("""/video/\d+|/photo/\d+""").containsMatchIn(url) ||
            Regex("""(vm|vt)\.tiktok\.com/|tiktok\.com/t/""").containsMatchIn(url)
        // Any one of these substrings is enough; "/share/v/" or "/share/r/" match while
        // "/share/x/" does not.
        Site.FACEBOOK -> Regex("""/reel/|/watch|/videos/|/share/[rvp]/|fb\.watch/|video\.php""")
            .containsMatchIn(url)
        // Needs /reel/, /reels/, /p/ or /tv/ followed by at least one shortcode character; the
        // Instagram script extracts the shortcode from location.pathname with the same
        // alternation.
        Site.INSTAGRAM -> Regex("""/(reels?|p|tv)/[A-Za-z0-9_-]+""").containsMatchIn(url)
    }

    /**
     * Returns the source to inject for a site; each script is an immediately invoked function
     * whose every path ends in one post on the 'site' channel.
     */
    fun script(site: Site): String = when (site) {
        Site.TIKTOK -> TIKTOK
        // Joins only the script texts that contain '_url"' or 'progressive_url' after position 0,
        // then regex-scans them. Each match is JSON-unescaped, falling back to turning \/ into /,
        // and must be http(s), not .mpd and without bytestart=. Only the first good URL per key is
        // kept, and progressive_url counts only when an HD or SD "quality" follows without
        // crossing a brace. The pick order allows one URL per label, so at most one HD and one SD
        // are sent. With only playable_url_quality_hd and playable_url present, they become HD and
        // SD. On failure, why carries match counts.
        Site.FACEBOOK -> FACEBOOK
        // Turns the shortcode into a numeric media id by reading it as base-64 digits in the
        // alphabet's order with BigInt: "B" gives 1 and "BA" gives 64. A shortcode longer than 28
        // characters loses its last 28. The script then tries the media info endpoint, then a
        // GraphQL POST carrying the LSD token and the csrftoken cookie, then any application/json
        // script containing video_versions. Each step runs only if the earlier ones found no
        // video, and each swallows its own errors. pickFrom keeps the largest-area version that
        // has audio and is not _video_dashinit, plus the widest per carousel item, up to six
        // entries.
        Site.INSTAGRAM -> INSTAGRAM
    }

    /**
     * Shared by the three site scripts through $POST interpolation. It stringifies the object and
     * sends it on the 'site' channel, and silently does nothing when the bridge or its post method
     * is absent or throws. GENERIC_HOOKS defines its own post, which skips blob:, data: and about:
     * URLs and remembers each URL so it is sent on the 'media' channel only once.
     */
    private const val POST = """
  function post(o) {
    try { if (window.TayfNative && window.TayfNative.post) window.TayfNative.post('site', JSON.stringify(o)); } catch (e) {}
  }
"""

    /** TikTok video page: reads the rehydration data and posts up to two playable URLs. */
    private val TIKTOK = """
(function () {
$POST
  try {
    var el = document.getElementById('__UNIVERSAL_DATA_FOR_REHYDRATION__');
    if (!el) return post({ ok: false, site: 'tiktok', why: 'no-universal' });
    var root = JSON.parse(el.textContent);
    var scope = root.__DEFAULT_SCOPE__ || {};
    var detail = null;
    for (var k in scope) { if (/video[-.]detail${'$'}/.test(k)) { detail = scope[k]; break; } }
    if (!detail) return post({ ok: false, site: 'tiktok', why: 'no-detail' });
    var status = detail.statusCode || 0;
    var item = detail.itemInfo && detail.itemInfo.itemStruct;
    if (!item || !item.video) return post({ ok: false, site: 'tiktok', why: 'status ' + status, status: status, login: status === 10216 || status === 10222 });
    var v = item.video, out = [];
    function bad(u) {
      try {
        var p = new URL(u);
        if (p.hostname === 'www.tiktok.com') return true;
        if (/\/media-video-hvc1\/${'$'}/.test(p.pathname)) return true;
      } catch (e) { return true; }
      return false;
    }
    var infos = v.bitrateInfo || [];
    for (var i = 0; i < infos.length; i++) {
      var b = infos[i];
      if (b.CodecType === 'bytevc2') continue;
      var urls = (b.PlayAddr && b.PlayAddr.UrlList) || [];
      for (var j = 0; j < urls.length; j++) {
        if (!bad(urls[j])) {
          out.push({ url: urls[j], label: (b.GearName || '').replace(/^normal_|^adapt_/, '') + (b.Bitrate ? ' · ' + Math.round(b.Bitrate / 1000) + 'k' : ''), bitrate: b.Bitrate || 0 });
          break;
        }
      }
    }
    if (!out.length && v.playAddr && !bad(v.playAddr)) out.push({ url: v.playAddr, label: v.ratio || '', bitrate: v.bitrate || 0 });
    out.sort(function (a, b) { return (b.bitrate || 0) - (a.bitrate || 0); });
    var title = (item.desc || '').trim() || ((item.author && item.author.uniqueId) || 'tiktok');
    post({ ok: out.length > 0, site: 'tiktok', status: status, title: title, videos: out.slice(0, 2) });
  } catch (e) { post({ ok: false, site: 'tiktok', why: String(e) }); }
})();
"""

    /** Facebook reel/video/watch: native URLs first, progressive only with a quality tag,
     *  never an MPD/DASH URL or a byte-range segment. */
    private val FACEBOOK = """
(function () {
$POST
  try {
    var scripts = document.scripts, texts = [];
    for (var i = 0; i < scripts.length; i++) {
      var s = scripts[i], t = s.textContent || '';
      if (t.indexOf('_url"') > 0 || t.indexOf('progressive_url') > 0) texts.push(t);
    }
    var html = texts.join('\n');
    function dec(str) { try { return JSON.parse('"' + str + '"'); } catch (e) { return str.replace(/\\\//g, '/'); } }
    function good(u) { return u && /^https?:/.test(u) && !/\.mpd(\?|${'$'})/.test(u) && !/bytestart=/.test(u); }
    var found = {};
    var keys = ['browser_native_hd_url', 'browser_native_sd_url', 'playable_url_quality_hd', 'playable_url'];
    for (var k = 0; k < keys.length; k++) {
      var re = new RegExp('"' + keys[k] + '":"((?:[^"\\\\]|\\\\.)*)"', 'g'), m;
      while ((m = re.exec(html))) { var u = dec(m[1]); if (good(u) && !found[keys[k]]) found[keys[k]] = u; }
    }
    var pre = /"progressive_url":"((?:[^"\\]|\\.)*)"[^{}]*?"quality":"(HD|SD)"/g, m2;
    while ((m2 = pre.exec(html))) { var key = m2[2] === 'HD' ? 'prog_hd' : 'prog_sd'; var u2 = dec(m2[1]); if (good(u2) && !found[key]) found[key] = u2; }
    var pick = [['browser_native_hd_url', 'HD'], ['prog_hd', 'HD'], ['playable_url_quality_hd', 'HD'], ['browser_native_sd_url', 'SD'], ['prog_sd', 'SD'], ['playable_url', 'SD']];
    var out = [], seen = {}, labels = {};
    for (var p = 0; p < pick.length; p++) {
      var u3 = found[pick[p][0]];
      if (u3 && !seen[u3] && !labels[pick[p][1]]) { seen[u3] = 1; labels[pick[p][1]] = 1; out.push({ url: u3, label: pick[p][1] }); }
    }
    var body = document.body ? document.body.innerText.slice(0, 4000) : '';
    var login = !!document.getElementById('login_form') || /You must log in to continue|يجب تسجيل الدخول/.test(body);
    var title = (document.title || 'facebook').replace(/\s*[|\-–]\s*Facebook\s*${'$'}/, '').trim();
    function count(re) { var c = 0, r = new RegExp(re, 'g'); while (r.exec(html)) c++; return c; }
    var hints = 'scripts=' + scripts.length + ' native=' + count('browser_native_[sh]d_url') + ' prog=' + count('progressive_url') + ' playable=' + count('"playable_url') + ' dash=' + count('dash_manifest|representations') + ' base=' + count('base_url') + ' len=' + html.length;
    post({ ok: out.length > 0, site: 'facebook', title: title, videos: out, login: login, why: out.length ? '' : hints });
  } catch (e) { post({ ok: false, site: 'facebook', why: String(e) }); }
})();
"""

    /**
     * Instagram: tries the media info API, then GraphQL, then the page's embedded JSON, picking the
     * largest video with audio. DASH init URLs (..._dashinit) are skipped.
     */
    private val INSTAGRAM = """
(async function () {
$POST
  try {
    var m = location.pathname.match(/\/(?:reels?|p|tv)\/([A-Za-z0-9_-]+)/);
    if (!m) return post({ ok: false, site: 'instagram', why: 'no-shortcode' });
    var sc = m[1];
    var alphabet = 'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_';
    var pkBig = 0n, head = sc.length > 28 ? sc.slice(0, sc.length - 28) : sc;
    for (var i = 0; i < head.length; i++) pkBig = pkBig * 64n + BigInt(alphabet.indexOf(head[i]));
    var pk = pkBig.toString();
    var H = { 'X-IG-App-ID': 'YOUR_IG_APP_ID', 'X-ASBD-ID': '359341', 'X-IG-WWW-Claim': '0', 'X-Requested-With': 'XMLHttpRequest' };
    function pickFrom(media) {
      if (!media) return null;
      var vv = media.video_versions || [], best = null;
      for (var i = 0; i < vv.length; i++) {
        var v = vv[i];
        if (!v.url || v.has_audio === false || /_video_dashinit/.test(v.url)) continue;
        if (!best || (v.width || 0) * (v.height || 0) > (best.width || 0) * (best.height || 0)) best = v;
      }
      var out = [];
      if (best) out.push({ url: best.url, label: (best.width && best.height) ? (best.width + 'x' + best.height) : '' });
      var car = media.carousel_media || [];
      for (var c = 0; c < car.length && out.length < 6; c++) {
        var cvs = car[c].video_versions || [], cbest = null;
        for (var q = 0; q < cvs.length; q++) { var cv = cvs[q]; if (cv.url && cv.has_audio !== false && !/_video_dashinit/.test(cv.url) && (!cbest || (cv.width || 0) > (cbest.width || 0))) cbest = cv; }
        if (cbest) out.push({ url: cbest.url, label: 'carousel ' + (c + 1) });
      }
      var cap = (media.caption && media.caption.text) || '';
      return { videos: out, title: cap };
    }
    function walk(o, depth) {
      if (!o || typeof o !== 'object' || depth > 12) return null;
      if (o.video_versions) return o;
      for (var k in o) { var r = walk(o[k], depth + 1); if (r) return r; }
      return null;
    }
    var res = null, route = '';
    try {
      var r = await fetch('/api/v1/media/' + pk + '/info/', { credentials: 'include', headers: H });
      if (r.ok) { var j = await r.json(); res = pickFrom(j.items && j.items[0]); route = 'ig-info'; }
    } catch (e) {}
    if (!res || !res.videos.length) {
      try {
        var lsd = (window.__eqmc && window.__eqmc.l) || '';
        if (!lsd) { var mm = document.documentElement.innerHTML.match(/\["LSD",\[\],\{"token":"([^"]+)"/); if (mm) lsd = mm[1]; }
        var csrf = (document.cookie.match(/csrftoken=([^;]+)/) || [])[1] || '';
        var body = new URLSearchParams({
          lsd: lsd, fb_api_caller_class: 'RelayModern', fb_api_req_friendly_name: 'PolarisLoggedOutDesktopWWWPostRootContentQuery',
          server_timestamps: 'true', variables: JSON.stringify({ media_id: pk }), doc_id: '27130156389949648'
        });
        var h2 = Object.assign({ 'X-FB-LSD': lsd, 'X-CSRFToken': csrf, 'Content-Type': 'application/x-www-form-urlencoded' }, H);
        var r2 = await fetch('/api/graphql', { method: 'POST', credentials: 'include', headers: h2, body: body.toString() });
        if (r2.ok) {
          var j2 = await r2.json();
          var md = j2.data && j2.data.xig_polaris_media && j2.data.xig_polaris_media.if_not_gated_logged_out;
          res = pickFrom(md); route = 'ig-graphql';
        }
      } catch (e) {}
    }
    if (!res || !res.videos.length) {
      try {
        var sjs = document.querySelectorAll('script[type="application/json"]');
        for (var s = 0; s < sjs.length; s++) {
          var t = sjs[s].textContent || '';
          if (t.indexOf('video_versions') < 0) continue;
          var found = walk(JSON.parse(t), 0);
          if (found) { res = pickFrom(found); route = 'ig-sjs'; if (res && res.videos.length) break; }
        }
      } catch (e) {}
    }
    if (res && res.videos.length) return post({ ok: true, site: 'instagram', route: route, title: (res.title || '').split('\n')[0] || 'instagram', videos: res.videos });
    post({ ok: false, site: 'instagram', why: 'no-video (' + (route || 'all') + ')', login: /\/accounts\/login/.test(location.pathname) });
  } catch (e) { post({ ok: false, site: 'instagram', why: String(e) }); }
})();
"""

    /** For other sites: hooks fetch, XHR and media elements and posts media URLs to the
     *  `media` handler, once per URL. */
    val GENERIC_HOOKS = """
(function () {
  if (window.__tayfHooks) return;
  window.__tayfHooks = true;
  var h = location.hostname;
  if (/(^|\.)(youtube\.com|youtu\.be|googlevideo\.com|tiktok\.com|instagram\.com|facebook\.com|fb\.watch|x\.com|twitter\.com|google\.com)${'$'}/.test(h)) return;
  var seen = {};
  function post(url, mime) {
    try {
      if (!url || /^blob:|^data:|^about:/.test(url)) return;
      url = String(url);
      if (seen[url]) return;
      seen[url] = 1;
      if (window.TayfNative && window.TayfNative.post) window.TayfNative.post('media', JSON.stringify({ url: url, mime: String(mime || ''), page: location.href }));
    } catch (e) {}
  }
  function mediaMime(ct) { ct = String(ct || '').toLowerCase(); return /^(video|audio)\//.test(ct) || /mpegurl|dash\+xml/.test(ct); }
  try {
    var of = window.fetch;
    if (of) {
      window.fetch = function () {
        var p = of.apply(this, arguments);
        try {
          var input = arguments[0], u = typeof input === 'string' ? input : (input && input.url);
          p.then(function (r) { try { var ct = r.headers.get('content-type'); if (mediaMime(ct)) post(r.url || u, ct); } catch (e) {} }, function () {});
        } catch (e) {}
        return p;
      };
    }
  } catch (e) {}
  try {
    var oo = XMLHttpRequest.prototype.open;
    XMLHttpRequest.prototype.open = function (m, u) {
      try {
        this.__tayfU = String(u);
        this.addEventListener('readystatechange', function () {
          try { if (this.readyState >= 2) { var ct = this.getResponseHeader('content-type'); if (mediaMime(ct)) post(this.responseURL || this.__tayfU, ct); } } catch (e) {}
        });
      } catch (e) {}
      return oo.apply(this, arguments);
    };
  } catch (e) {}
  function scan() {
    try {
      var els = document.querySelectorAll('video, audio, source');
      for (var i = 0; i < els.length; i++) {
        var el = els[i], u = el.currentSrc || el.src || el.getAttribute('src');
        if (u && !/^blob:|^data:/.test(u)) post(u, el.tagName === 'AUDIO' ? 'audio/' : 'video/');
      }
    } catch (e) {}
  }
  document.addEventListener('DOMContentLoaded', scan);
  setInterval(scan, 2000);
})();
"""
}
