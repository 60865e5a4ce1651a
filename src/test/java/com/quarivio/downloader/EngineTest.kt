/*
 * Exercises the engine's jobs through the plugin: setting it up, reporting on it, updating and
 * resetting it, then searching, recommending, listing playlists, probing and downloading with it.
 * Search and download answer engine_not_ready until setup has finished, so most tests first run
 * setupEngine and wait for the ready event. Long jobs answer at once and report through
 * setupProgress, downloadProgress and downloadComplete events. The tests therefore wait on those
 * events with fields to match, passing matchedAt + 1 when an earlier event of the same kind must
 * be skipped.
 */
package com.quarivio.downloader

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The engine's jobs and the yt-dlp runs on it, through the plugin, with the stand-in engine and server. */
@RunWith(RobolectricTestRunner::class)
class EngineTest {
    private fun JSONObject.data() = getJSONObject("data")

    private fun JSONObject.error() = getJSONObject("error").getString("message")

    private fun url(url: String) = JSONObject().put("url", url)

    /**
     * With wifiOnly false, setup is not held back on a mobile network (compare the wifi_required
     * case below). A null from waitFor would mean ready never arrived.
     */
    private fun AppHarness.setUpEngine() {
        call("setupEngine", JSONObject().put("wifiOnly", false))
        assertNotNull(waitFor("setupProgress", JSONObject().put("phase", "ready")))
    }

    /**
     * Collects the videoId of each result, in order, so whole lists can be compared.
     */
    private fun ids(results: JSONArray) = (0 until results.length()).map { results.getJSONObject(it).getString("videoId") }

    @Test
    fun setsUpReportsOffersUpdatesAndResetsTheEngine() {
        AppHarness().use { app ->
            assertFalse(app.call("getEngineStatus").data().getBoolean("ready"))
            app.setUpEngine()
            val phases = app.eventsNamed("setupProgress").map { it.getString("phase") }
            // A phase may be reported more than once; distinct() keeps first appearances in order,
            // so the phases must come in exactly this sequence.
            assertEquals(listOf("fetch", "download", "unpack", "prepare", "ready"), phases.distinct())
            val status = app.call("getEngineStatus").data()
            assertTrue(status.getBoolean("ready"))
            assertEquals("2026.11.01", status.getString("ytdlpVersion"))
            // totalBytes must equal the size of the served engine.zip.
            assertEquals(File(app.releaseDir, "engine.zip").length(), status.getLong("totalBytes"))

            // A second setup on a ready engine does not start again.
            assertFalse(app.call("setupEngine").data().getBoolean("started"))
            assertFalse(app.call("checkEngineUpdate").data().getBoolean("updateAvailable"))
            // Raising the served engine.json version to 1.0.1 is what turns updateAvailable true.
            val newer = JSONObject(File(app.releaseDir, "engine.json").readText()).put("version", "1.0.1")
            app.release(JSONObject().put("engine.json", newer), null)
            assertTrue(app.call("checkEngineUpdate").data().getBoolean("updateAvailable"))

            // After a reset the engine is not ready again, and engine jobs fail with
            // engine_not_ready until it is set up anew.
            assertTrue(app.call("resetEngine").data().getBoolean("cleared"))
            assertFalse(app.call("getEngineStatus").data().getBoolean("ready"))
            assertEquals("engine_not_ready", app.call("searchYoutube", JSONObject().put("query", "owl")).error())
        }
    }

    @Test
    fun setupFailsWithoutWifiOrServerAndStaysNotReady() {
        AppHarness().use { app ->
            app.network("mobile")
            app.call("setupEngine")
            assertNotNull(app.waitFor("setupProgress", JSONObject().put("phase", "error").put("label", "wifi_required")))
            app.network("wifi")
            // With wifi back but no engine.zip served, the second setup fails. Passing from =
            // matchedAt + 1 skips the first error event. No download phase is ever reported, and
            // the failure is written to the diagnostics log as engine_download_failed.
            File(app.releaseDir, "engine.zip").delete()
            app.call("setupEngine")
            assertNotNull(app.waitFor("setupProgress", JSONObject().put("phase", "error"), from = app.matchedAt + 1))
            assertFalse(app.eventsNamed("setupProgress").any { it.getString("phase") == "download" })
            assertFalse(app.call("getEngineStatus").data().getBoolean("ready"))
            assertTrue(DiagnosticsLogger.logFile(app.app).readText().contains("engine_download_failed"))
        }
    }

    @Test
    fun searchesRecommendsListsAndProbes() {
        AppHarness().use { app ->
            assertEquals(0, app.call("searchYoutube", JSONObject().put("query", " ")).data().getJSONArray("results").length())
            app.setUpEngine()
            val found = app.call("searchYoutube", JSONObject().put("query", "owl night")).data().getJSONArray("results")
            assertEquals("owlHunt0001", found.getJSONObject(0).getString("videoId"))
            assertEquals("search", found.getJSONObject(0).getString("sourceKind"))

            val seeds = JSONArray().put("https://youtu.be/owlHunt0001").put("https://youtu.be/kitSoup0002")
            // Neither the seeds nor the excluded id may come back. Sections come in order: the
            // seeds' channels first, then similar videos.
            val options = JSONObject().put("seedWatchUrls", seeds).put("excludeVideoIds", JSONArray().put("owlCall0002"))
            val sections = app.call("recommendYoutube", options).data().getJSONArray("sections")
            assertEquals("from_channels", sections.getJSONObject(0).getString("kind"))
            assertEquals("similar", sections.getJSONObject(1).getString("kind"))
            val recommended = (0 until 2).flatMap { ids(sections.getJSONObject(it).getJSONArray("results")) }
            assertTrue("kitBread001" in recommended && "zooNature01" in recommended)
            assertFalse(recommended.any { it in setOf("owlHunt0001", "kitSoup0002", "owlCall0002") })
            // With limit 2, the first section already fills the cap, so a single section with two
            // results comes back.
            val capped = app.call("recommendYoutube", options.put("limit", 2)).data().getJSONArray("sections")
            assertEquals(1, capped.length())
            assertEquals(2, capped.getJSONObject(0).getJSONArray("results").length())

            // A watch URL with a list parameter lists that playlist's entries in order. A link
            // without list is rejected as invalid_playlist_url.
            val playlist = app.call("listYoutubePlaylist", url("https://www.youtube.com/watch?v=owlHunt0001&list=PLowlsBest01")).data()
            assertEquals("Best of owls", playlist.getString("title"))
            assertEquals(listOf("owlHunt0001", "owlCall0002", "kitOwlCake3"), ids(playlist.getJSONArray("entries")))
            assertEquals("invalid_playlist_url", app.call("listYoutubePlaylist", url("https://youtu.be/owlHunt0001")).error())

            // Without a url the probe resolves a default video. An id that cannot be resolved
            // still answers with data: code info_failed and the ERROR text from yt-dlp as detail,
            // and the failure is logged as engine_probe_failed.
            val probe = app.call("runEngineTest").data()
            assertTrue(probe.getBoolean("ok"))
            assertEquals("Me at the zoo", probe.getString("title"))
            val failed = app.call("runEngineTest", url("https://youtu.be/zzzzzzzzzzz")).data()
            assertEquals("info_failed", failed.getString("code"))
            assertTrue(failed.getString("detail").startsWith("ERROR:"))
            assertTrue(DiagnosticsLogger.logFile(app.app).readText().contains("engine_probe_failed"))
        }
    }

    @Test
    fun downloadsSaveMp3AndMp4ToDownloads() {
        val lines = mutableListOf<JSONObject>()
        // echo collects every line the harness prints. The lines with a service field show the
        // download service starting and stopping once per download.
        AppHarness(echo = { lines += it }).use { app ->
            assertEquals("invalid_url", app.call("startDownload", url("owls")).error())
            assertEquals("engine_not_ready", app.call("startDownload", url("https://youtu.be/owlHunt0001")).error())
            app.setUpEngine()
            for ((video, format) in listOf("owlHunt0001" to "mp3", "kitSoup0002" to "mp4")) {
                app.call("startDownload", url("https://youtu.be/$video").put("format", format))
                // The saved file must be named from the title, be fileSize bytes long and carry
                // the MIME type for its format.
                val done = app.waitFor("downloadComplete", JSONObject().put("videoId", video))!!
                val saved = app.mediaStore.file(android.net.Uri.parse(done.getString("uri")))!!
                assertEquals(DownloadFileName.fromTitle(done.getString("title"), format, video), saved.name)
                assertEquals(done.getLong("fileSize"), saved.length())
                assertEquals(app.app.contentResolver.getType(android.net.Uri.parse(done.getString("uri"))), if (format == "mp3") "audio/mpeg" else "video/mp4")
            }
            assertEquals(100, app.eventsNamed("downloadProgress").last().getInt("percent"))
            assertEquals(listOf("started", "stopped", "started", "stopped"), lines.mapNotNull { it.optString("service").ifEmpty { null } })

            // This download fails through a downloadProgress event with step failed and error
            // video_too_long, not through an error answer to the call.
            app.call("startDownload", url("https://youtu.be/owlFull0004"))
            assertNotNull(app.waitFor("downloadProgress", JSONObject().put("step", "failed").put("error", "video_too_long")))
        }
    }

    @Test
    fun batchesSaveEachVideoOnceAndCancelStopsAJob() {
        AppHarness().use { app ->
            app.setUpEngine()
            // Two links to the same video plus one other. The duplicate is dropped, so two items
            // are saved, each complete event's jobId being the batch id, a dash and the video id.
            val urls = JSONArray().put("https://youtu.be/owlHunt0001").put("https://www.youtube.com/watch?v=owlHunt0001").put("https://youtu.be/kitSoup0002")
            val jobId = app.call("startBatchDownload", JSONObject().put("watchUrls", urls)).data().getString("jobId")
            assertNotNull(app.waitFor("downloadProgress", JSONObject().put("step", "done").put("percent", 100)))
            assertEquals(listOf("$jobId-owlHunt0001", "$jobId-kitSoup0002"), app.eventsNamed("downloadComplete").map { it.getString("jobId") })
            val progress = app.eventsNamed("downloadProgress").filter { it.getString("step") == "video" }
            // Every video step counts two items, and the progress for item 2 never drops below 50.
            // So the percent spans the whole batch rather than restarting for each item.
            assertTrue(progress.all { it.getInt("itemCount") == 2 } && progress.any { it.getInt("itemIndex") == 2 })
            assertTrue(progress.filter { it.getInt("itemIndex") == 2 }.all { it.getInt("percent") >= 50 })

            val running = app.call("startDownload", url("https://youtu.be/owlCall0002")).data().getString("jobId")
            // Waiting for 55 percent makes sure the cancel reaches a running job. The job then
            // ends with step failed, and no complete event appears for that video.
            assertNotNull(app.waitFor("downloadProgress", JSONObject().put("jobId", running).put("percent", 55)))
            assertTrue(app.call("cancelDownload", JSONObject().put("jobId", running)).data().getBoolean("cancelled"))
            assertNotNull(app.waitFor("downloadProgress", JSONObject().put("jobId", running).put("step", "failed")))
            assertFalse(app.eventsNamed("downloadComplete").any { it.getString("videoId") == "owlCall0002" })
        }
    }
}
