/*
 * Builds yt-dlp arguments: fixed flags plus EngineStore directory options, and a format selector
 * chosen from a quality label and output format, for callers to wrap with interpreter, script and
 * URL.
 */
package com.quarivio.downloader

import java.io.File

object YtdlpCommandBuilder {

    // Uses the Android player clients and skips the webpage and configs requests.
    const val YOUTUBE_EXTRACTOR_ARGS: String = "youtube:player_client=android,android_vr;player_skip=webpage,configs"

    /**
     * Flags come first and directory options last, so callers can append more flags and the URL.
     */
    fun commonArgs(store: EngineStore): List<String> =
        listOf(
            "--no-playlist",
            "--no-warnings",
            "--no-config",
            "--no-remote-components",
            "--restrict-filenames",
            "--extractor-args",
            YOUTUBE_EXTRACTOR_ARGS,
            "--socket-timeout",
            "30",
            "--retries",
            "3",
            "--fragment-retries",
            "3",
        ) + pathArgs(store)

    internal fun pathArgs(home: File, temp: File, cache: File): List<String> =
        listOf(
            "-P",
            "home:${home.absolutePath}",
            "-P",
            "temp:${temp.absolutePath}",
            "-P",
            "cache:${cache.absolutePath}",
            "--cache-dir",
            cache.absolutePath,
        )

    /**
     * appHome becomes home, appCache becomes temp, and ytdlpCacheDir serves both cache and
     * --cache-dir.
     */
    internal fun pathArgs(store: EngineStore): List<String> =
        pathArgs(store.appHome, store.appCache, store.ytdlpCacheDir)

    fun formatSelector(quality: String, format: String): String {
        // mp3 ignores quality and takes audio only, preferring m4a.
        if (format == "mp3") return "bestaudio[ext=m4a]/bestaudio/best"
        // Any other label, e.g. 1080p, gets the uncapped selector.
        return when (quality) {
            "360p" -> "bestvideo[height<=360]+bestaudio/best[height<=360]/best[height<=360]/best"
            "720p" -> "bestvideo[height<=720]+bestaudio/best[height<=720]/best[height<=720]/best"
            else -> "bestvideo+bestaudio/best/best"
        }
    }
}
