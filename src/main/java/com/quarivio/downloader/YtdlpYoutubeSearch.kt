/*
 * Lists YouTube search results or playlist entries by running yt-dlp in flat-playlist mode with
 * single-JSON output and turning each entry into a Result. search builds a "ytsearchN:" target and
 * hands it to flatPlaylist. flatPlaylist prepares and verifies the engine, runs the process with a
 * 120-second timeout, and logs and throws on a nonzero exit. Otherwise it parses the JSON through
 * parseSearchJson, whose private helpers pick each field from fallback keys.
 */
package com.quarivio.downloader

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** yt-dlp-backed YouTube search and playlist flat listing. */
object YtdlpYoutubeSearch {
  data class Result(
    val videoId: String,
    val title: String,
    val watchUrl: String,
    val durationSec: Int?,
    val thumbnailUrl: String?,
    val channelName: String? = null,
    val sourceKind: String? = null,
  )

  data class FlatPlaylistResult(
    val title: String?,
    val entries: List<Result>,
  )

  fun search(context: Context, store: EngineStore, query: String, limit: Int): List<Result> {
    val trimmed = query.trim()
    if (trimmed.isEmpty()) return emptyList()
    /**
     * Out-of-range limits are clamped: 50 becomes 25 and 0 becomes 1.
     */
    val safeLimit = limit.coerceIn(1, 25)
    /**
     * Colons in the query become spaces, so the only colon in the target is the one after the
     * prefix: "a:b" with limit 5 gives "ytsearch5:a b".
     */
    val target = "ytsearch${safeLimit}:${trimmed.replace(':', ' ')}"
    return flatPlaylist(
      context,
      store,
      target,
      null,
      logTag = "youtube_search_failed",
      logExtra = mapOf("query" to trimmed.take(80)),
    ).entries.map { it.copy(sourceKind = "search") }
  }

  fun flatPlaylist(
    context: Context,
    store: EngineStore,
    target: String,
    playlistEnd: Int?,
    logTag: String = "youtube_playlist_failed",
    logExtra: Map<String, String> = emptyMap(),
  ): FlatPlaylistResult {
    // The engine is prepared and its path checked before any command is built or run.
    BinaryPermissions.prepareEngine(store)
    YtdlpPathGuard.verify(store)
    val cmd =
      buildList {
        add(store.pythonBin.absolutePath)
        add(store.ytdlp.absolutePath)
        addAll(YtdlpCommandBuilder.commonArgs(store))
        add("--flat-playlist")
        // A null or non-positive playlistEnd leaves the listing unbounded.
        if (playlistEnd != null && playlistEnd > 0) {
          add("--playlist-end")
          add(playlistEnd.toString())
        }
        add("-J")
        add(target)
      }
    val result = YtdlpProcess.run(cmd, store.pythonProcessEnvironment(), timeoutSec = 120)
    val outputTail = YtdlpOutput.tail(result.output)
    if (result.exitCode != 0) {
      val detail = YtdlpOutput.lastLine(result.output)
      DiagnosticsLogger.log(
        context,
        logTag,
        buildMap {
          put("exit", result.exitCode.toString())
          put("detail", detail)
          put("outputTail", outputTail)
          putAll(logExtra)
        },
      )
      // Search and playlist failures throw the same "search_failed|" prefix; only the log tag
      // tells them apart.
      throw IllegalStateException("search_failed|$detail")
    }
    val json = YtdlpJsonParser.parseSingleJson(result.output)
    // A missing or blank title becomes null instead of an empty string.
    val playlistTitle = json.optString("title").trim().ifBlank { null }
    return FlatPlaylistResult(playlistTitle, parseSearchJson(json))
  }

  fun parseSearchJson(json: JSONObject): List<Result> {
    val entries =
      when {
        json.has("entries") -> json.getJSONArray("entries")
        json.optString("id").isNotBlank() -> JSONArray().put(json)
        else -> JSONArray()
      }
    val out = ArrayList<Result>()
    for (i in 0 until entries.length()) {
      val entry = entries.optJSONObject(i) ?: continue
      // Entries of type "url" that have no title are skipped.
      if (entry.optString("_type") == "url" && !entry.has("title")) continue
      val videoId = entryVideoId(entry) ?: continue
      val title = entry.optString("title").trim().ifBlank { "YouTube video" }
      out +=
        Result(
          videoId = videoId,
          title = title,
          watchUrl = entryWatchUrl(entry, videoId),
          durationSec = entryDurationSec(entry),
          thumbnailUrl = entryThumbnailUrl(entry),
          channelName = entryChannelName(entry),
        )
    }
    return out
  }

  private fun entryVideoId(entry: JSONObject): String? {
    val id = entry.optString("id").trim()
    // An 11-character id with no '/' or '?' is taken as is. Otherwise the id is parsed from url,
    // then webpage_url, then from the id text itself.
    if (id.length == 11 && id.none { it == '/' || it == '?' }) return id
    val url = entry.optString("url").ifBlank { entry.optString("webpage_url") }
    val fromUrl = YoutubeUrlParser.parseVideoId(url)
    if (fromUrl != null) return fromUrl
    return YoutubeUrlParser.parseVideoId(id)
  }

  private fun entryWatchUrl(entry: JSONObject, videoId: String): String {
    // webpage_url is preferred over url. If neither yields an id, the URL is built from videoId.
    val webUrl = entry.optString("webpage_url").ifBlank { entry.optString("url") }
    YoutubeUrlParser.parseVideoId(webUrl)?.let { return YoutubeUrlParser.canonicalWatchUrl(it) }
    return YoutubeUrlParser.canonicalWatchUrl(videoId)
  }

  private fun entryDurationSec(entry: JSONObject): Int? {
    if (!entry.has("duration")) return null
    // A missing or negative duration gives null, and fractions are truncated, so 212.7 becomes
    // 212.
    val raw = entry.optDouble("duration", -1.0)
    if (raw < 0) return null
    return raw.toInt()
  }

  private fun entryChannelName(entry: JSONObject): String? {
    val channel = entry.optString("channel").trim()
    if (channel.isNotEmpty()) return channel
    val uploader = entry.optString("uploader").trim()
    return uploader.ifEmpty { null }
  }

  private fun entryThumbnailUrl(entry: JSONObject): String? {
    val direct = entry.optString("thumbnail").trim()
    // If "thumbnail" is not an http URL, the thumbnails array is scanned from its end, so the last
    // http entry wins.
    if (direct.startsWith("http")) return direct
    val arr = entry.optJSONArray("thumbnails") ?: return null
    for (i in arr.length() - 1 downTo 0) {
      val url = arr.optJSONObject(i)?.optString("url")?.trim().orEmpty()
      if (url.startsWith("http")) return url
    }
    return null
  }
}
