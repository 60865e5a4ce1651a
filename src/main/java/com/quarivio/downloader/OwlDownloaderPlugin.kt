/*
 * Exposes the Android downloader to the Capacitor web layer as the OwlDownloader plugin: each
 * plugin method reads its arguments from a PluginCall, checks them (and, for most engine work,
 * EngineStore readiness), then resolves or rejects the call. Quick lookups answer on the calling
 * thread, while app updates, engine resets, searches, recommendations, playlist listings and
 * engine probes are queued on single-thread executors and answered through resolveOnUi, rejectOnUi
 * or runOnUiThread. Downloads go through the lazily built YtDlpRunner, whose callbacks drive
 * DownloadForegroundService and emit downloadProgress and downloadComplete events. Shared URLs and
 * setup progress reach the web side as listener events rather than as call results.
 */
package com.quarivio.downloader

import android.app.Activity
import android.content.Intent
import android.os.Build
import androidx.activity.result.ActivityResult
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

/**
 * Registers the plugin under the name OwlDownloader and defines the "notifications" alias for
 * POST_NOTIFICATIONS, which requestPermissionForAlias and getPermissionState below look up by that
 * alias.
 */
@CapacitorPlugin(
    name = "OwlDownloader",
    permissions = [
        Permission(
            alias = "notifications",
            strings = ["android.permission.POST_NOTIFICATIONS"],
        ),
    ],
)
class OwlDownloaderPlugin : Plugin() {
    /**
     * The three collaborators are built on first access; the runner receives the same store and
     * writer instances that the other methods read from.
     */
    private val store by lazy { EngineStore(context) }
    private val writer by lazy { MediaStoreWriter(context) }
    private val runner by lazy { YtDlpRunner(context, store, writer) }
    /**
     * Each executor has one thread, so engine probes run one at a time, and searches,
     * recommendations and playlist listings share a second queue and never overlap each other.
     */
    private val engineTestExecutor = Executors.newSingleThreadExecutor()
    private val youtubeSearchExecutor = Executors.newSingleThreadExecutor()

    /**
     * Only the most recently created SetupManager is kept; setupEngine replaces it whenever it
     * starts a new setup.
     */
    private var setupManager: SetupManager? = null

    /**
     * Checks the intent that launched the activity so a share that opened the app is still
     * emitted; only handleIntent is consulted here, not handleViewIntent.
     */
    override fun load() {
        super.load()
        bridge?.let { bridge ->
            ShareIntentHandler.handleIntent(bridge.activity.intent)?.let { emitShare(it) }
        }
    }

    /**
     * Intents delivered while the app is running are checked by both handlers, and each non-null
     * result is emitted separately, so an intent matched by both produces two shareUrlReceived
     * events.
     */
    override fun handleOnNewIntent(intent: Intent) {
        super.handleOnNewIntent(intent)
        ShareIntentHandler.handleIntent(intent)?.let { emitShare(it) }
        ShareIntentHandler.handleViewIntent(intent)?.let { emitShare(it) }
    }

    private fun emitShare(url: String) {
        notifyListeners(
            "shareUrlReceived",
            JSObject().put("url", url),
        )
    }

    /**
     * Returns a synchronous snapshot of the store; nothing is downloaded or verified here.
     */
    @PluginMethod
    fun getEngineStatus(call: PluginCall) {
        call.resolve(
            JSObject()
                .put("ready", store.isReady)
                .put("engineVersion", store.engineVersion())
                .put("ytdlpVersion", store.ytdlpVersion())
                .put("ffmpegVersion", store.ffmpegVersion())
                .put("totalBytes", store.totalBytes()),
        )
    }

    @PluginMethod
    fun getAppPermissionStatus(call: PluginCall) {
        call.resolve(JSObject().put("notificationsGranted", notificationsGranted()))
    }

    /**
     * Below Android 13 (TIRAMISU) there is no runtime notification permission, so the call
     * resolves as granted without a prompt; the same answer is given when the permission is
     * already held, and only otherwise does the system dialog open, with its result routed to
     * notificationsPermsCallback.
     */
    @PluginMethod
    fun requestAppPermissions(call: PluginCall) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            call.resolve(JSObject().put("granted", true).put("notificationsGranted", true))
            return
        }
        if (notificationsGranted()) {
            call.resolve(JSObject().put("granted", true).put("notificationsGranted", true))
            return
        }
        requestPermissionForAlias("notifications", call, "notificationsPermsCallback")
    }

    /** Alias for [requestAppPermissions]. */
    @PluginMethod
    fun requestSetupPermissions(call: PluginCall) {
        requestAppPermissions(call)
    }

    /**
     * Re-reads the permission state after the dialog closes; granted and notificationsGranted
     * always carry the same value because only one permission is requested.
     */
    @PermissionCallback
    private fun notificationsPermsCallback(call: PluginCall) {
        val notifications = notificationsGranted()
        call.resolve(
            JSObject()
                .put("granted", notifications)
                .put("notificationsGranted", notifications),
        )
    }

    private fun notificationsGranted(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return getPermissionState("notifications") == PermissionState.GRANTED
    }

    /**
     * wifiOnly defaults to true both when the key is absent and when getBoolean yields null.
     */
    @PluginMethod
    fun setupEngine(call: PluginCall) {
        val wifiOnly = call.getBoolean("wifiOnly", true) ?: true
        // When the engine is already ready, a final "ready" setupProgress event at 100 percent is
        // emitted with downloaded and total both set to store.totalBytes(), so listeners see the
        // same finished state as after a real setup, and the call resolves with started false.
        if (store.isReady) {
            notifySetup("ready", "Ready", 100, store.totalBytes(), store.totalBytes())
            call.resolve(JSObject().put("started", false))
            return
        }

        // The SetupManager's progress lambda forwards every update to notifySetup; the call
        // resolves with started true right away, before setup finishes, so completion is only
        // visible through setupProgress events.
        setupManager =
            SetupManager(context, store) { phase, label, percent, downloaded, total ->
                notifySetup(phase, label, percent, downloaded, total)
            }
        setupManager?.start(wifiOnly)
        call.resolve(JSObject().put("started", true))
    }

    /**
     * Engine resets, update checks and update installs share this one-thread queue, so they run
     * strictly one after another.
     */
    private val appUpdateExecutor = Executors.newSingleThreadExecutor()

    @PluginMethod
    fun resetEngine(call: PluginCall) {
        appUpdateExecutor.execute {
            try {
                store.clearSetupState()
                resolveOnUi(call, JSObject().put("cleared", true))
            } catch (e: Exception) {
                rejectOnUi(call, e.message ?: "engine_reset_failed")
            }
        }
    }

    @PluginMethod
    fun checkAppUpdate(call: PluginCall) {
        // Fetching the latest release runs off the bridge thread; failures reject with the
        // exception message, or latest_fetch_failed when it has none.
        appUpdateExecutor.execute {
            try {
                val check = AppUpdater.check(context)
                resolveOnUi(
                    call,
                    JSObject()
                        .put("currentVersion", check.currentVersion)
                        .put("latestVersion", check.latestVersion)
                        .put("apkUrl", check.apkUrl)
                        .put("updateAvailable", check.updateAvailable),
                )
            } catch (e: Exception) {
                rejectOnUi(call, e.message ?: "latest_fetch_failed")
            }
        }
    }

    @PluginMethod
    fun installAppUpdate(call: PluginCall) {
        // The force flag is read on the bridge thread before queueing, because the PluginCall is
        // only handed to the executor for resolving.
        val force = call.getBoolean("force", false) ?: false
        appUpdateExecutor.execute {
            try {
                val check = AppUpdater.check(context)
                if (AppVersion.isNewer(check.currentVersion, check.latestVersion)) {
                    resolveOnUi(
                        call,
                        JSObject()
                            .put("started", false)
                            .put("reason", "up_to_date")
                            .put("currentVersion", check.currentVersion)
                            .put("latestVersion", check.latestVersion),
                    )
                    return@execute
                }
                // Without force, an unavailable update ends the call as up_to_date; with force,
                // installation proceeds even when updateAvailable is false.
                if (!force && !check.updateAvailable) {
                    resolveOnUi(
                        call,
                        JSObject()
                            .put("started", false)
                            .put("reason", "up_to_date")
                            .put("currentVersion", check.currentVersion)
                            .put("latestVersion", check.latestVersion),
                    )
                    return@execute
                }
                // The check is logged before downloadAndInstall, so the log records the decision
                // even if the download later throws.
                DiagnosticsLogger.log(
                    context,
                    "app_update_check",
                    mapOf(
                        "currentVersion" to check.currentVersion,
                        "latestVersion" to check.latestVersion,
                        "updateAvailable" to check.updateAvailable.toString(),
                        "force" to force.toString(),
                    ),
                )
                AppUpdater.downloadAndInstall(context, check)
                // Resolves only after downloadAndInstall returns; any exception from the check,
                // the log or the install is logged as app_update_failed and rejected with the same
                // message.
                resolveOnUi(
                    call,
                    JSObject()
                        .put("started", true)
                        .put("latestVersion", check.latestVersion),
                )
            } catch (e: Exception) {
                DiagnosticsLogger.log(context, "app_update_failed", mapOf("error" to (e.message ?: "apk_install_failed")))
                rejectOnUi(call, e.message ?: "apk_install_failed")
            }
        }
    }

    @PluginMethod
    fun checkEngineUpdate(call: PluginCall) {
        // A throwaway SetupManager with a no-op progress lambda is built just to ask
        // checkUpdateAvailable; it runs on the calling thread and is not stored in setupManager.
        val updateAvailable =
            SetupManager(context, store) { _, _, _, _, _ -> }.checkUpdateAvailable()
        call.resolve(
            JSObject()
                .put("updateAvailable", updateAvailable)
                .put("engineVersion", store.engineVersion()),
        )
    }

    @PluginMethod
    fun searchYoutube(call: PluginCall) {
        // A missing query becomes an empty string after trimming, and a blank query resolves with
        // an empty results array before the engine readiness check, so it succeeds even when the
        // engine is not ready.
        val query = call.getString("query")?.trim().orEmpty()
        // The default of 15 is passed to the search unchanged; unlike listYoutubePlaylist, no
        // range is enforced here.
        val limit = call.getInt("limit", 15) ?: 15
        if (query.isEmpty()) {
            call.resolve(JSObject().put("results", JSArray()))
            return
        }
        if (!store.isReady) {
            call.reject("engine_not_ready")
            return
        }
        youtubeSearchExecutor.execute {
            try {
                val results = YtdlpYoutubeSearch.search(context, store, query, limit)
                resolveOnUi(call, JSObject().put("results", youtubeResultsJs(results)))
            } catch (e: Exception) {
                rejectOnUi(call, e.message ?: "search_failed")
            }
        }
    }

    @PluginMethod
    fun recommendYoutube(call: PluginCall) {
        // Seed URLs and exclusions may both be empty; exclusions become a set, so repeated video
        // IDs collapse to one.
        val seedUrls = callStringList(call, "seedWatchUrls")
        val excludeIds = callStringList(call, "excludeVideoIds").toSet()
        val limit = call.getInt("limit", 18) ?: 18
        if (!store.isReady) {
            call.reject("engine_not_ready")
            return
        }
        youtubeSearchExecutor.execute {
            try {
                val sections = YtdlpYoutubeRecommendations.recommend(context, store, seedUrls, excludeIds, limit)
                val arr = JSArray()
                // Each recommendation section becomes one object with its kind and its converted
                // results, keeping the order returned by recommend.
                for (section in sections) {
                    arr.put(
                        JSObject()
                            .put("kind", section.kind)
                            .put("results", youtubeResultsJs(section.results)),
                    )
                }
                resolveOnUi(call, JSObject().put("sections", arr))
            } catch (e: Exception) {
                rejectOnUi(call, e.message ?: "recommend_failed")
            }
        }
    }

    @PluginMethod
    fun browseYoutube(call: PluginCall) {
        // Opens YoutubeBrowseActivity; its result arrives in browseYoutubeResult with the same
        // call.
        startActivityForResult(call, Intent(context, YoutubeBrowseActivity::class.java), "browseYoutubeResult")
    }

    @ActivityCallback
    private fun browseYoutubeResult(call: PluginCall, result: ActivityResult) {
        // A non-OK result code and a missing or blank watchUrl extra are both reported as a
        // cancelled browse with watchUrl null, never as a rejection.
        if (result.resultCode != Activity.RESULT_OK) {
            call.resolve(JSObject().put("cancelled", true).put("watchUrl", null))
            return
        }
        val watchUrl = result.data?.getStringExtra("watchUrl")?.trim().orEmpty()
        if (watchUrl.isEmpty()) {
            call.resolve(JSObject().put("cancelled", true).put("watchUrl", null))
            return
        }
        call.resolve(JSObject().put("cancelled", false).put("watchUrl", watchUrl))
    }

    @PluginMethod
    fun parseYoutubeUrl(call: PluginCall) {
        // A missing url becomes an empty string and still goes through the parser; only a null
        // video ID yields valid false, and only that path omits videoId and watchUrl.
        val url = call.getString("url").orEmpty()
        val videoId = YoutubeUrlParser.parseVideoId(url)
        if (videoId == null) {
            call.resolve(JSObject().put("valid", false))
            return
        }
        call.resolve(
            JSObject()
                .put("valid", true)
                .put("videoId", videoId)
                .put("watchUrl", YoutubeUrlParser.canonicalWatchUrl(videoId)),
        )
    }

    @PluginMethod
    fun listYoutubePlaylist(call: PluginCall) {
        val url = call.getString("url")?.trim().orEmpty()
        val limit = call.getInt("limit", 50) ?: 50
        // The URL is validated before engine readiness, so a bad playlist URL rejects with
        // invalid_playlist_url even when the engine is not ready.
        val listingUrl = YoutubeUrlParser.playlistListingUrl(url)
        if (listingUrl == null) {
            call.reject("invalid_playlist_url")
            return
        }
        if (!store.isReady) {
            call.reject("engine_not_ready")
            return
        }
        // The requested limit is clamped to 1..100: 0 becomes 1, 500 becomes 100, and the default
        // 50 passes through.
        val cap = limit.coerceIn(1, 100)
        // A missing playlist ID becomes an empty string; only the copy in the failure-log map is
        // cut to 32 characters, while the full ID is returned to the caller.
        val playlistId = YoutubeUrlParser.parsePlaylistId(url).orEmpty()
        youtubeSearchExecutor.execute {
            try {
                val flat =
                    YtdlpYoutubeSearch.flatPlaylist(
                        context,
                        store,
                        listingUrl,
                        cap,
                        "youtube_playlist_list_failed",
                        mapOf("playlistId" to playlistId.take(32)),
                    )
                resolveOnUi(
                    call,
                    JSObject()
                        .put("playlistId", playlistId)
                        .put("title", flat.title ?: "YouTube playlist")
                        .put("entries", youtubeResultsJs(flat.entries)),
                )
            } catch (e: Exception) {
                rejectOnUi(call, e.message ?: "playlist_list_failed")
            }
        }
    }

    @PluginMethod
    fun startBatchDownload(call: PluginCall) {
        // Entries are trimmed and blanks dropped by callStringList, so a list holding only blank
        // strings is rejected as invalid_url, the same as an empty one.
        val watchUrls = callStringList(call, "watchUrls")
        val quality = call.getString("quality") ?: "best"
        val format = call.getString("format") ?: "mp3"
        if (watchUrls.isEmpty()) {
            call.reject("invalid_url")
            return
        }
        if (!store.isReady) {
            call.reject("engine_not_ready")
            return
        }

        // itemIndex and itemCount start at 1 and the list size, and onItemContext overwrites them
        // as the runner moves through the batch, so every progress event carries the current
        // position.
        var itemIndex = 1
        var itemCount = watchUrls.size
        // A one-element array holds the job ID so the callbacks can read the value assigned after
        // startBatch returns.
        val jobIdHolder = arrayOf("")

        val jobId =
            runner.startBatch(
                watchUrls,
                quality,
                format,
                object : YtDlpRunner.JobCallbacks {
                    override fun onItemContext(index: Int, total: Int) {
                        itemIndex = index
                        itemCount = total
                    }

                    override fun onProgress(step: String, percent: Int, title: String?) {
                        // Every progress update calls start again with the latest title (or
                        // "Downloading") and percent.
                        DownloadForegroundService.start(context, title ?: "Downloading", percent)
                        notifyDownload(
                            jobIdHolder[0],
                            step,
                            percent,
                            title,
                            itemIndex = itemIndex,
                            itemCount = itemCount,
                        )
                        // The foreground service is stopped only by a done step at 100 percent or
                        // more, or by onError; other steps keep it running.
                        if (step == "done" && percent >= 100) {
                            DownloadForegroundService.stop(context)
                        }
                    }

                    // A finished batch item is reported as the save step at 99 rather than done,
                    // followed by a downloadComplete event built from the runner's result; the
                    // service is not stopped here.
                    override fun onComplete(result: JSONObject) {
                        notifyDownload(
                            jobIdHolder[0],
                            "save",
                            99,
                            result.optString("title"),
                            itemIndex = itemIndex,
                            itemCount = itemCount,
                        )
                        notifyListeners("downloadComplete", jsonToJs(result))
                    }

                    override fun onError(message: String) {
                        DownloadForegroundService.stop(context)
                        notifyDownload(
                            jobIdHolder[0],
                            "failed",
                            0,
                            null,
                            error = message,
                            itemIndex = itemIndex,
                            itemCount = itemCount,
                        )
                    }
                },
            )
        jobIdHolder[0] = jobId
        call.resolve(JSObject().put("jobId", jobId))
    }

    @PluginMethod
    fun startDownload(call: PluginCall) {
        val url = call.getString("url").orEmpty()
        val quality = call.getString("quality") ?: "best"
        val format = call.getString("format") ?: "mp3"

        // The URL only needs to yield a video ID; the job receives the URL as given, not the
        // canonical watch URL.
        if (YoutubeUrlParser.parseVideoId(url) == null) {
            call.reject("invalid_url")
            return
        }
        if (!store.isReady) {
            call.reject("engine_not_ready")
            return
        }

        val request = YtDlpRunner.JobRequest(url = url, quality = quality, format = format)
        // Same pattern as the batch job: jobIdHolder[0] stays empty until runner.start returns, so
        // early callbacks send an empty jobId.
        val jobIdHolder = arrayOf("")
        val jobId =
            runner.start(
                request,
                object : YtDlpRunner.JobCallbacks {
                    override fun onProgress(step: String, percent: Int, title: String?) {
                        DownloadForegroundService.start(context, title ?: "Downloading", percent)
                        notifyDownload(jobIdHolder[0], step, percent, title)
                    }

                    // A single download ends with the service stopped, a done event at 100
                    // percent, then downloadComplete; single-job events never carry itemIndex or
                    // itemCount.
                    override fun onComplete(result: JSONObject) {
                        DownloadForegroundService.stop(context)
                        notifyDownload(
                            jobIdHolder[0],
                            "done",
                            100,
                            result.optString("title"),
                        )
                        notifyListeners("downloadComplete", jsonToJs(result))
                    }

                    override fun onError(message: String) {
                        DownloadForegroundService.stop(context)
                        notifyDownload(jobIdHolder[0], "failed", 0, null, error = message)
                    }
                },
            )
        jobIdHolder[0] = jobId
        call.resolve(JSObject().put("jobId", jobId))
    }

    /** Probes the given watch URL, or the default probe URL, with yt-dlp. */
    @PluginMethod
    fun runEngineTest(call: PluginCall) {
        // Readiness is checked before the custom URL is parsed, so engine_not_ready takes priority
        // over invalid_url.
        if (!store.isReady) {
            call.reject("engine_not_ready")
            return
        }
        val customUrl = call.getString("url")?.trim().orEmpty()
        // A custom URL is reduced to its video ID and rebuilt as the canonical watch URL; a blank
        // or missing url falls back to EngineConstants.PROBE_WATCH_URL.
        val watchUrl =
            if (customUrl.isNotEmpty()) {
                val videoId = YoutubeUrlParser.parseVideoId(customUrl)
                if (videoId == null) {
                    call.reject("invalid_url")
                    return
                }
                YoutubeUrlParser.canonicalWatchUrl(videoId)
            } else {
                EngineConstants.PROBE_WATCH_URL
            }
        engineTestExecutor.execute {
            try {
                val probe = YtdlpInfoProbe.probe(context, store, watchUrl)
                val result =
                    JSObject()
                        .put("ok", probe.ok)
                        .put("watchUrl", watchUrl)
                        .put("outputTail", probe.outputTail)
                // title, code and detail are added only when the probe set them, so absent keys
                // mean null rather than an empty value.
                if (probe.title != null) result.put("title", probe.title)
                if (probe.code != null) result.put("code", probe.code)
                if (probe.detail != null) result.put("detail", probe.detail)
                activity.runOnUiThread { call.resolve(result) }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    call.reject(e.message ?: "engine_test_failed")
                }
            }
        }
    }

    @PluginMethod
    fun cancelDownload(call: PluginCall) {
        // A missing jobId becomes an empty string, and the service is stopped and cancelled true
        // is resolved regardless of whether the runner had a matching job.
        val jobId = call.getString("jobId").orEmpty()
        runner.cancel(jobId)
        DownloadForegroundService.stop(context)
        call.resolve(JSObject().put("cancelled", true))
    }

    @PluginMethod
    fun getPendingShareUrl(call: PluginCall) {
        // Resolves with whatever consumePending returns under url.
        call.resolve(JSObject().put("url", ShareIntentHandler.consumePending()))
    }

    @PluginMethod
    fun openDownloadsFolder(call: PluginCall) {
        try {
            // The activity is preferred as the launching context, with the plugin context used
            // when no activity is attached; any failure rejects with its message or
            // downloads_unavailable.
            DownloadedFileOpener.openDownloads(activity ?: context)
            call.resolve()
        } catch (e: Exception) {
            call.reject(e.message ?: "downloads_unavailable")
        }
    }

    @PluginMethod
    fun openDownloadedFile(call: PluginCall) {
        val fileUri = call.getString("uri").orEmpty()
        // Blank URIs are rejected before any launch; mimeType may be null and is passed through as
        // is.
        if (fileUri.isBlank()) {
            call.reject("file_uri_invalid")
            return
        }
        val mimeType = call.getString("mimeType")
        try {
            DownloadedFileOpener.play(activity ?: context, fileUri, mimeType)
            call.resolve(JSObject().put("started", true))
        } catch (e: Exception) {
            call.reject(e.message ?: "no_player")
        }
    }

    /**
     * Builds the setupProgress event shared by setupEngine's ready shortcut and SetupManager's
     * progress lambda.
     */
    private fun notifySetup(
        phase: String,
        label: String,
        percent: Int,
        downloadedBytes: Long,
        totalBytes: Long,
    ) {
        notifyListeners(
            "setupProgress",
            JSObject()
                .put("phase", phase)
                .put("label", label)
                .put("percent", percent)
                .put("downloadedBytes", downloadedBytes)
                .put("totalBytes", totalBytes),
        )
    }

    /**
     * jobId, step and percent are always sent; title, error, itemIndex and itemCount are omitted
     * when null instead of being sent as null.
     */
    private fun notifyDownload(
        jobId: String,
        step: String,
        percent: Int,
        title: String?,
        error: String? = null,
        itemIndex: Int? = null,
        itemCount: Int? = null,
    ) {
        val payload =
            JSObject()
                .put("jobId", jobId)
                .put("step", step)
                .put("percent", percent)
        if (title != null) payload.put("title", title)
        if (error != null) payload.put("error", error)
        if (itemIndex != null) payload.put("itemIndex", itemIndex)
        if (itemCount != null) payload.put("itemCount", itemCount)
        notifyListeners("downloadProgress", payload)
    }

    /** Reads a string array from the call, trimming entries and skipping empty ones. */
    private fun callStringList(call: PluginCall, key: String): List<String> {
        // A missing key returns an empty list, and a JSONException while reading also yields an
        // empty list instead of rejecting; order and duplicates are kept, so [" a ", "", "a"]
        // becomes ["a", "a"].
        return try {
            val arr = call.getArray(key) ?: return emptyList()
            buildList {
                for (i in 0 until arr.length()) {
                    val s = arr.optString(i)?.trim()
                    if (!s.isNullOrEmpty()) add(s)
                }
            }
        } catch (_: JSONException) {
            emptyList()
        }
    }

    private fun youtubeResultsJs(results: List<YtdlpYoutubeSearch.Result>): JSArray {
        val arr = JSArray()
        for (item in results) {
            arr.put(youtubeResultJs(item))
        }
        return arr
    }

    /**
     * videoId, title and watchUrl are always set, while duration, thumbnail, channel and source
     * kind appear only when non-null.
     */
    private fun youtubeResultJs(item: YtdlpYoutubeSearch.Result): JSObject {
        val obj =
            JSObject()
                .put("videoId", item.videoId)
                .put("title", item.title)
                .put("watchUrl", item.watchUrl)
        item.durationSec?.let { obj.put("durationSec", it) }
        item.thumbnailUrl?.let { obj.put("thumbnailUrl", it) }
        item.channelName?.let { obj.put("channelName", it) }
        item.sourceKind?.let { obj.put("sourceKind", it) }
        return obj
    }

    /**
     * Copies only the top-level keys; nested JSON values are placed into the JSObject as the same
     * objects.
     */
    private fun jsonToJs(json: JSONObject): JSObject {
        val obj = JSObject()
        json.keys().forEach { key -> obj.put(key, json.get(key)) }
        return obj
    }

    /**
     * With no attached activity, the call resolves directly on the current, usually executor,
     * thread; otherwise resolution is posted to the UI thread.
     */
    private fun resolveOnUi(call: PluginCall, payload: JSObject) {
        val ui = activity
        if (ui == null) {
            call.resolve(payload)
            return
        }
        ui.runOnUiThread { call.resolve(payload) }
    }

    /**
     * Mirrors resolveOnUi for rejections, with the same fallback to the current thread when no
     * activity is attached.
     */
    private fun rejectOnUi(call: PluginCall, message: String) {
        val ui = activity
        if (ui == null) {
            call.reject(message)
            return
        }
        ui.runOnUiThread { call.reject(message) }
    }
}
