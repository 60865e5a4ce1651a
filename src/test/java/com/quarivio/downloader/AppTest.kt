/*
 * Checks the plugin methods that work without the engine, calling each through the harness as the
 * page would and reading the data or error message of its answer. Most methods answer straight
 * from call. Permission and browse calls finish only after the test answers the dialog or acts in
 * the browser, so their result is read back later with answerTo.
 */
package com.quarivio.downloader

import android.content.Intent
import android.net.Uri
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The jobs that need no engine, each through the plugin as the web page calls it. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * A plain-text ACTION_SEND with the text in EXTRA_TEXT, as sharing a link into the app
     * produces.
     */
    private fun share(text: String) = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

    private fun JSONObject.data() = getJSONObject("data")

    private fun JSONObject.error() = getJSONObject("error").getString("message")

    @Test
    fun startsWithThePluginAndKeepsTheLinkSharedAtLaunch() {
        AppHarness(share("Watch this https://youtu.be/jNQXAC9IVRw now")).use { app ->
            assertTrue(app.activity.bridge.getPlugin("OwlDownloader").instance is OwlDownloaderPlugin)
            // Only the link is kept from the shared text. The second read has no url, so a pending
            // link is handed out just once.
            assertEquals("https://youtu.be/jNQXAC9IVRw", app.call("getPendingShareUrl").data().getString("url"))
            assertFalse(app.call("getPendingShareUrl").data().has("url"))
        }
    }

    @Test
    fun linksSharedOrOpenedWhileRunningArriveAsEvents() {
        AppHarness().use { app ->
            app.newIntent(share("https://www.youtube.com/shorts/jNQXAC9IVRw"))
            app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://m.youtube.com/watch?v=jNQXAC9IVRw")))
            // Text with no link raises no event, so exactly two URLs are expected, in arrival
            // order.
            app.newIntent(share("no link here"))
            val urls = app.eventsNamed("shareUrlReceived").map { it.getString("url") }
            assertEquals(listOf("https://www.youtube.com/shorts/jNQXAC9IVRw", "https://m.youtube.com/watch?v=jNQXAC9IVRw"), urls)
        }
    }

    @Test
    fun parsesYoutubeLinks() {
        AppHarness().use { app ->
            val valid = app.call("parseYoutubeUrl", JSONObject().put("url", "https://youtu.be/jNQXAC9IVRw?t=3")).data()
            assertEquals("jNQXAC9IVRw", valid.getString("videoId"))
            assertEquals("https://www.youtube.com/watch?v=jNQXAC9IVRw", valid.getString("watchUrl"))
            // Text that is not a link still answers with data carrying valid false, not with an
            // error.
            assertFalse(app.call("parseYoutubeUrl", JSONObject().put("url", "owls")).data().getBoolean("valid"))
        }
    }

    @Test
    fun notificationPermissionIsAskedAndReadBack() {
        AppHarness().use { app ->
            assertFalse(app.call("getAppPermissionStatus").data().getBoolean("notificationsGranted"))
            app.call("requestAppPermissions")
            // The denial comes back later as the answer to requestAppPermissions, not from the
            // return of call.
            app.answer(grant = false)
            assertFalse(app.answerTo("requestAppPermissions")!!.data().getBoolean("granted"))
            app.call("requestSetupPermissions")
            app.answer(grant = true)
            assertTrue(app.answerTo("requestSetupPermissions")!!.data().getBoolean("granted"))
            assertTrue(app.call("getAppPermissionStatus").data().getBoolean("notificationsGranted"))
        }
    }

    @Test
    fun browsingHandsBackTheOpenVideoOrCancels() {
        AppHarness().use { app ->
            app.call("browseYoutube")
            // A watch page with extra parameters is accepted by "use" and answered as its
            // canonical watch URL.
            app.browse("https://m.youtube.com/watch?v=jNQXAC9IVRw&feature=share", "use")
            val used = app.answerTo("browseYoutube")!!.data()
            assertFalse(used.getBoolean("cancelled"))
            assertEquals("https://www.youtube.com/watch?v=jNQXAC9IVRw", used.getString("watchUrl"))

            app.call("browseYoutube")
            app.browse("https://m.youtube.com/results?search_query=owls", "use")
            // A results page is not a video, so "use" leaves the browser open and the call
            // unanswered; "back" then ends the call as cancelled.
            assertTrue(app.browser != null)
            app.browse(null, "back")
            assertTrue(app.answerTo("browseYoutube")!!.data().getBoolean("cancelled"))
        }
    }

    @Test
    fun opensDownloadsAndFilesOrSaysWhyNot() {
        AppHarness().use { app ->
            assertTrue(app.call("openDownloadsFolder").getBoolean("success"))
            assertEquals("android.intent.action.VIEW_DOWNLOADS", app.started.last().action)
            app.call("openDownloadedFile", JSONObject().put("uri", "content://media/external/downloads/7").put("mimeType", "video/mp4"))
            val viewer = app.started.last()
            assertEquals("video/mp4", viewer.type)
            // The viewer must carry read permission for the content URI, or the player could not
            // open the file.
            assertTrue(viewer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            assertEquals("file_uri_invalid", app.call("openDownloadedFile", JSONObject().put("uri", " ")).error())

            // From here on, Robolectric resolves only registered activities, so neither a
            // downloads view nor a player is found and each call reports why.
            shadowOf(app.app).checkActivities(true)
            assertEquals("downloads_unavailable", app.call("openDownloadsFolder").error())
            assertEquals("no_player", app.call("openDownloadedFile", JSONObject().put("uri", "content://x/1").put("mimeType", "audio/mpeg")).error())
        }
    }

    @Test
    fun appUpdateIsOfferedInstalledOrUpToDate() {
        AppHarness().use { app ->
            val check = app.call("checkAppUpdate").data()
            // The installed version is 1.0.0 and the served release is newer. Installing therefore
            // writes update.apk under the cache and starts an installer with a content URI.
            assertEquals("1.0.0", check.getString("currentVersion"))
            assertTrue(check.getBoolean("updateAvailable"))
            assertTrue(app.call("installAppUpdate").data().getBoolean("started"))
            val installer = app.started.last()
            assertEquals("application/vnd.android.package-archive", installer.type)
            assertEquals("content", installer.data!!.scheme)
            assertTrue(File(app.app.cacheDir, "updates/update.apk").length() > 0)

            // A release at v1.0 counts as no newer than 1.0.0, so no update is offered and install
            // answers with reason up_to_date rather than an error.
            app.release(JSONObject().put("app.json", JSONObject().put("version", "v1.0").put("url", "app.apk")), null)
            assertFalse(app.call("checkAppUpdate").data().getBoolean("updateAvailable"))
            assertEquals("up_to_date", app.call("installAppUpdate").data().getString("reason"))

            // After release(null, "stop") the release fetch fails, and the check answers with the
            // error latest_fetch_failed.
            app.release(null, "stop")
            assertEquals("latest_fetch_failed", app.call("checkAppUpdate").error())
        }
    }
}
