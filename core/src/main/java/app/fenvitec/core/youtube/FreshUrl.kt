package app.fenvitec.core.youtube

import org.json.JSONObject

// Re-fetches the stream URL for an itag from a fresh player response; null when the itag is 0,
// the response or its streaming data is missing, or the matching format has a blank URL.
internal suspend fun YouTubeExtractor.freshUrl(itag: Int, videoId: String): String? {
    if (itag == 0) return null
    val json: JSONObject = playerResponse(videoId) ?: return null
    val sd = json.optJSONObject("streamingData") ?: return null
    // Progressive formats are searched before adaptive ones, and an absent array is skipped.
    for (arr in listOfNotNull(sd.optJSONArray("formats"), sd.optJSONArray("adaptiveFormats"))) {
        for (i in 0 until arr.length()) {
            val f = arr.optJSONObject(i) ?: continue
            // The first itag match ends the search, even when its URL is blank.
            if (f.optInt("itag", 0) == itag) return f.optString("url").ifBlank { null }
        }
    }
    return null
}
