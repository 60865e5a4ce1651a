/*
 * Builds up to two lists of suggested YouTube videos from seed watch URLs, using only yt-dlp
 * helpers. It probes a few seed videos for their channel, lists recent uploads from those
 * channels, then fills the rest of the limit with a search on the channel names. A shared exclude
 * set and seen set keep seeds, excluded ids and duplicates out of both lists. Every probe, feed or
 * search failure is swallowed, so the result can be empty.
 */
package com.quarivio.downloader

import android.content.Context

/**
 * Heuristic "recommendations" using yt-dlp only: recent uploads from the seed videos' channels
 * plus a search by those channels' names.
 */
object YtdlpYoutubeRecommendations {

    /**
     * kind is "from_channels" or "similar", as set at the end of recommend.
     */
    data class Section(val kind: String, val results: List<YtdlpYoutubeSearch.Result>)

    fun recommend(
        context: Context,
        store: EngineStore,
        seedWatchUrls: List<String>,
        excludeVideoIds: Set<String>,
        limit: Int,
    ): List<Section> {
        /**
         * For example, 50 becomes 30 and 0 becomes 1.
         */
        val safeLimit = limit.coerceIn(1, 30)
        /**
         * URLs that yield no video id are dropped, and at most five distinct ids are kept.
         */
        val seeds = seedWatchUrls
            .mapNotNull { YoutubeUrlParser.parseVideoId(it) }
            .distinct()
            .take(5)
        if (seeds.isEmpty()) return emptyList()

        /**
         * Seeds are added so the input videos never come back as suggestions.
         */
        val exclude = excludeVideoIds + seeds

        val channels = LinkedHashSet<Pair<String, String>>()
        val seedChannelNames = LinkedHashSet<String>()
        for (id in seeds.take(3)) {
            try {
                val watch = YoutubeUrlParser.canonicalWatchUrl(id)
                val info = YtdlpInfoProbe.fetchVideoInfo(context, store, watch)
                val channelId = info.optString("channel_id").trim()
                // A channel is kept only when both its id and a name are non-blank; the name falls
                // back to uploader.
                val name = info.optString("channel").trim().ifBlank { info.optString("uploader").trim() }
                if (channelId.isNotEmpty() && name.isNotEmpty()) {
                    channels.add(channelId to name)
                    seedChannelNames.add(name)
                }
            } catch (_: Exception) {
                // ignore
            }
        }

        val byChannel = ArrayList<YtdlpYoutubeSearch.Result>()
        val similar = ArrayList<YtdlpYoutubeSearch.Result>()
        val seen = HashSet<String>()

        for ((channelId, channelName) in channels.take(3)) {
            if (byChannel.size >= safeLimit) break
            try {
                val url = "https://www.youtube.com/channel/$channelId/videos"
                val res =
                    YtdlpYoutubeSearch.flatPlaylist(
                        context,
                        store,
                        target = url,
                        playlistEnd = 12,
                        logTag = "youtube_channel_feed_failed",
                        logExtra = mapOf("channelId" to channelId.take(32)),
                    )
                for (e in res.entries) {
                    if (e.videoId in exclude) continue
                    // seen is shared with the search pass, so a video taken from a channel feed is
                    // not repeated under similar.
                    if (!seen.add(e.videoId)) continue
                    byChannel.add(e.copy(channelName = channelName, sourceKind = "channel"))
                    if (byChannel.size >= safeLimit) break
                }
            } catch (_: Exception) {
                // ignore
            }
        }

        /**
         * With a limit of 10 and 7 channel results, remaining is 3.
         */
        val remaining = (safeLimit - byChannel.size).coerceAtLeast(0)
        if (remaining > 0 && seedChannelNames.isNotEmpty()) {
            val query = seedChannelNames.take(2).joinToString(" ")
            try {
                // The request size is clamped to 3..15, so with remaining 1 three results are
                // fetched and the break below keeps one.
                val results = YtdlpYoutubeSearch.search(context, store, query, remaining.coerceIn(3, 15))
                for (e in results) {
                    if (e.videoId in exclude) continue
                    if (!seen.add(e.videoId)) continue
                    similar.add(e.copy(sourceKind = "similar"))
                    if (similar.size >= remaining) break
                }
            } catch (_: Exception) {
                // ignore
            }
        }

        /**
         * Empty sections are left out, and channel results come before similar ones.
         */
        val out = mutableListOf<Section>()
        if (byChannel.isNotEmpty()) out.add(Section("from_channels", byChannel))
        if (similar.isNotEmpty()) out.add(Section("similar", similar))
        return out
    }
}
