/*
 * Checks the pure helpers the jobs depend on, without the app or Robolectric: link parsing,
 * version order, file names built from titles, and reading yt-dlp output. Each test feeds literal
 * inputs and compares exact results, including the cases that must give null, false or an error.
 */
package com.quarivio.downloader

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the jobs rest on: links, versions, file names and what yt-dlp prints. */
class RulesTest {
    @Test
    fun youtubeLinkForms() {
        val id = "jNQXAC9IVRw"
        // Watch, shorts, embed, live and youtu.be forms, on each of these hosts and with other
        // parameters before or after, all yield the same 11-character id.
        for (link in listOf(
            "https://www.youtube.com/watch?v=$id&t=10",
            "http://youtube.com/watch?feature=share&v=$id",
            "https://m.youtube.com/watch?v=$id",
            "https://music.youtube.com/watch?v=$id&list=RD1",
            "https://youtu.be/$id?si=abc",
            "https://www.youtube.com/shorts/$id",
            "https://www.youtube.com/embed/$id",
            "https://www.youtube.com/live/$id",
        )) {
            assertEquals(link, id, YoutubeUrlParser.parseVideoId(link))
        }
        // Another host, an id of the wrong length, a link without a scheme, plain text and a bare
        // host all give null.
        for (other in listOf("https://vimeo.com/watch?v=$id", "https://www.youtube.com/watch?v=short", "youtu.be/$id", "owls", "https://www.youtube.com/")) {
            assertNull(other, YoutubeUrlParser.parseVideoId(other))
        }
        assertEquals("PLowls", YoutubeUrlParser.parsePlaylistId("https://www.youtube.com/watch?v=$id&list=PLowls"))
        // A list parameter is found on a youtu.be link too and turned into the playlist page URL.
        // A link without one gives null, as does a list on another host.
        assertEquals("https://www.youtube.com/playlist?list=PLowls", YoutubeUrlParser.playlistListingUrl("https://youtu.be/$id?list=PLowls"))
        assertNull(YoutubeUrlParser.playlistListingUrl("https://www.youtube.com/watch?v=$id"))
        assertNull(YoutubeUrlParser.parsePlaylistId("https://example.com/playlist?list=PLowls"))
    }

    @Test
    fun versionOrder() {
        // Parts compare as numbers, so 1.10.0 is newer than 1.9.2. A leading v is accepted, and
        // 1.0 counts as equal to 1.0.0 while 1.0.1 is newer than 1.0.
        assertTrue(AppVersion.isNewer("1.10.0", "1.9.2"))
        assertTrue(AppVersion.isNewer("v2", "1.99.99"))
        assertTrue(AppVersion.isNewer("1.0.1", "1.0"))
        assertFalse(AppVersion.isNewer("1.0", "1.0.0"))
        assertFalse(AppVersion.isNewer("1.9.2", "1.10.0"))
    }

    @Test
    fun fileNamesFromTitles() {
        // Characters such as / : " ? < > | * turn into spaces, runs of whitespace collapse to one
        // and the ends are trimmed. A title with nothing left falls back to the video id.
        assertEquals("AC DC - Back in Black live.mp3", DownloadFileName.fromTitle("AC/DC - Back in Black: live", "mp3", "x"))
        assertEquals("a b c.mp4", DownloadFileName.fromTitle("  a\t\"b\"\n c? ", "mp4", "id"))
        assertEquals("jNQXAC9IVRw.mp4", DownloadFileName.fromTitle("<>|*", "mp4", "jNQXAC9IVRw"))
        // A 300-character title is cut so the name is 120 characters plus the 4 of ".mp3".
        assertEquals(120 + 4, DownloadFileName.fromTitle("o".repeat(300), "mp3", "id").length)
    }

    @Test
    fun jsonAmongOtherOutputLines() {
        // Only the JSON line among the log and WARNING lines is parsed. With no JSON at all, the
        // message is json_missing, a bar, then the output text.
        val output = "[youtube] Extracting URL\nWARNING: slow {maybe}\n{\"id\": \"jNQXAC9IVRw\", \"title\": \"Me at the zoo\"}\n[info] done\n"
        assertEquals("Me at the zoo", YtdlpJsonParser.parseSingleJson(output).getString("title"))
        val failure = runCatching { YtdlpJsonParser.parseSingleJson("ERROR: nothing\n") }.exceptionOrNull()
        assertEquals("json_missing|ERROR: nothing", failure?.message)
    }

    @Test
    fun searchEntries() {
        // The first entry, with no url or title, is dropped. The second takes its video id from
        // its url rather than its id field. Its duration of 61.9 truncates to 61, and the last
        // absolute thumbnail is chosen, the relative one being skipped.
        val entries = JSONArray()
            .put(JSONObject().put("_type", "url").put("id", "noTitle0001"))
            .put(JSONObject().put("_type", "url").put("id", "UCchannel").put("url", "https://youtu.be/fromUrl0002").put("title", "t").put("duration", 61.9)
                .put("thumbnails", JSONArray().put(JSONObject().put("url", "https://a/1.jpg")).put(JSONObject().put("url", "https://a/2.jpg")).put(JSONObject().put("url", "/relative.jpg"))))
        val flat = YtdlpYoutubeSearch.parseSearchJson(JSONObject().put("entries", entries))
        assertEquals(listOf("fromUrl0002"), flat.map { it.videoId })
        assertEquals(61, flat[0].durationSec)
        assertEquals("https://a/2.jpg", flat[0].thumbnailUrl)

        // A single video object without entries reads as one result, with "YouTube video" as the
        // title when none is given and the uploader as the channel name.
        val single = YtdlpYoutubeSearch.parseSearchJson(JSONObject().put("id", "jNQXAC9IVRw").put("uploader", "jawed"))
        assertEquals("YouTube video", single.single().title)
        assertEquals("jawed", single.single().channelName)
    }
}
