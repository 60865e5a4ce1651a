package com.quarivio.downloader

import java.net.URI

object YoutubeUrlParser {
    private val VIDEO_ID = Regex("[A-Za-z0-9_-]{11}")
    private val PLAYLIST_ID = Regex("[A-Za-z0-9_-]+")
    private val PATH_ID = Regex("^/(?:shorts|embed|live|v)/([^/]+)")
    private val HOSTS = setOf("youtube.com", "www.youtube.com", "m.youtube.com", "music.youtube.com")

    /** The 11-character video id of a YouTube link, or null for anything else. */
    fun parseVideoId(url: String): String? {
        val uri = parse(url) ?: return null
        val path = uri.rawPath.orEmpty()
        val id =
            when (uri.host.lowercase()) {
                "youtu.be", "www.youtu.be" -> path.removePrefix("/").substringBefore('/')
                in HOSTS -> if (path == "/watch") queryParam(uri, "v") else PATH_ID.find(path)?.groupValues?.get(1)
                else -> null
            }
        return id?.takeIf { VIDEO_ID.matches(it) }
    }

    fun canonicalWatchUrl(videoId: String): String = "https://www.youtube.com/watch?v=$videoId"

    /** The playlist id (`list`) of a YouTube link, or null. */
    fun parsePlaylistId(url: String): String? {
        val uri = parse(url) ?: return null
        val host = uri.host.lowercase()
        if (host !in HOSTS && host != "youtu.be") return null
        return queryParam(uri, "list")?.takeIf { PLAYLIST_ID.matches(it) }
    }

    fun playlistListingUrl(url: String): String? =
        parsePlaylistId(url)?.let { "https://www.youtube.com/playlist?list=$it" }

    private fun parse(url: String): URI? {
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return null
        if (uri.scheme?.lowercase() !in setOf("http", "https") || uri.host == null) return null
        return uri
    }

    private fun queryParam(uri: URI, name: String): String? =
        uri.rawQuery?.split('&')?.firstOrNull { it.substringBefore('=') == name }?.substringAfter('=', "")
}
