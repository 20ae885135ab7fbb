package app.fenvitec.core.youtube

/** Lists the stream qualities available for a video. */
object YouTubeQualities {
    /**
     * Builds a new extractor on every call; a null from listQualities passes straight through.
     */
    suspend fun list(videoId: String): List<YouTubeExtractor.Quality>? =
        YouTubeExtractor().listQualities(videoId)
}
