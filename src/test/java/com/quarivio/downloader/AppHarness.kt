package com.quarivio.downloader

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.MediaStore
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.ValueCallback
import android.webkit.WebView
import com.getcapacitor.MessageHandler
import java.io.Closeable
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

/** ServiceWorkerController.getInstance() throws under Robolectric; the bridge only sets a client. */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController =
            object : ServiceWorkerController() {
                override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()

                override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
            }
    }
}

/** Keeps every script that the bridge evaluates, as the web page would receive it. */
@Implements(WebView::class)
class RecordingShadowWebView : ShadowWebView() {
    companion object {
        val scripts = ConcurrentLinkedQueue<String>()
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts += script
    }
}

/**
 * Runs the app as a phone would, under Robolectric: MainActivity with the real Capacitor bridge,
 * the web page's part (plugin calls posted through the `androidBridge` JavaScript interface,
 * answers and events read back) and the system's part (release server, ffmpeg, MediaStore,
 * services, activities, the permission prompt). Every answer and event goes to [echo].
 */
class AppHarness(
    launch: Intent = Intent(Intent.ACTION_MAIN),
    release: File = File("target/release"),
    private val echo: (JSONObject) -> Unit = {},
) : Closeable {
    val app: Application = RuntimeEnvironment.getApplication()
    val events = mutableListOf<Pair<String, JSONObject>>()
    val latest = HashMap<String, Any>()
    val releaseDir: File = Files.createTempDirectory("release").toFile()
    val mediaStore: MediaStoreStandIn = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
    val controller: ActivityController<MainActivity>
    val activity: MainActivity
    var browser: YoutubeBrowseActivity? = null
    var matchedAt = -1
    val started = mutableListOf<Intent>()
    private val port = ServerSocket(0).use { it.localPort }
    private var server: Process? = null
    private val handler: MessageHandler
    private val listeners = HashMap<String, String>()
    private val calls = HashMap<String, String>()
    private val answers = LinkedHashMap<String, JSONObject>()
    private var prompt: Intent? = null
    private var promptSeen: Intent? = null
    private var service: ServiceController<DownloadForegroundService>? = null
    private var nextId = 0

    init {
        RecordingShadowWebView.scripts.clear()
        release.copyRecursively(releaseDir, overwrite = true)
        serve()
        System.setProperty(EngineConstants.RELEASE_URL_SETTING, "http://127.0.0.1:$port/")
        mediaStore.root = Files.createTempDirectory("storage").toFile()
        val lib = Files.createTempDirectory("lib").toFile()
        Files.createSymbolicLink(File(lib, "libffmpeg.so").toPath(), Paths.get("/usr/bin/ffmpeg"))
        app.applicationInfo.nativeLibraryDir = lib.path
        network("wifi")
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "137.0.7151.115" })
        controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        activity = controller.get()
        handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        for (event in listOf("setupProgress", "downloadProgress", "downloadComplete", "shareUrlReceived")) {
            listeners[post("addListener", JSONObject().put("eventName", event))] = event
        }
        pump()
    }

    /** Posts a plugin call and waits for its answer, or for the system to prompt the user. */
    fun call(method: String, options: JSONObject = JSONObject(), seconds: Long = 60): JSONObject {
        val id = post(method, options)
        calls[id] = method
        waitUntil(seconds) { id in answers || prompting() }
        return answers[id] ?: JSONObject().put("call", method).put("pending", true)
    }

    /** Waits until an event of that name, holding every given field, has arrived after [from]. */
    fun waitFor(name: String, fields: JSONObject = JSONObject(), seconds: Long = 60, from: Int = 0): JSONObject? {
        var found = -1
        waitUntil(seconds) {
            found = (from until events.size).firstOrNull { i ->
                val (event, data) = events[i]
                event == name && fields.keys().asSequence().all { data.opt(it)?.toString() == fields.get(it).toString() }
            } ?: -1
            found >= 0
        }
        if (found >= 0) matchedAt = found
        return events.getOrNull(found)?.second
    }

    /** The latest answer to a call of [method], once it has come. */
    fun answerTo(method: String): JSONObject? = answers.entries.lastOrNull { calls[it.key] == method }?.value

    fun eventsNamed(name: String): List<JSONObject> = events.filter { it.first == name }.map { it.second }

    fun newIntent(intent: Intent) {
        controller.newIntent(intent)
        pump()
    }

    /** Sets the connection that ConnectivityManager reports. */
    fun network(kind: String) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(if (kind == "wifi") NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** The user answers the app's permission prompt. */
    fun answer(grant: Boolean) {
        val request = prompt ?: return
        prompt = null
        val perms = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        if (grant) shadowOf(app).grantPermissions(*perms) else shadowOf(app).denyPermissions(*perms)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(perms.size) { result })
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data)
        waitUntil(10) { calls.keys.all { it in answers } }
    }

    /** The user opens [link] in the browse activity that the app started, then uses it or goes back. */
    fun browse(link: String?, then: String?) {
        val request = prompt ?: return
        val current = browser ?: Robolectric.buildActivity(YoutubeBrowseActivity::class.java, Intent(request)).setup().get()
        browser = current
        if (link != null) current.webView.loadUrl(link)
        when (then) {
            "use" -> shadowOf(current).clickMenuItem(YoutubeBrowseActivity.MENU_USE_VIDEO)
            "back" -> repeat(10) { if (!current.isFinishing) current.onBackPressed() }
        }
        ShadowToast.getTextOfLatestToast()?.let { echo(JSONObject().put("toast", it)) }
        ShadowToast.reset()
        if (current.isFinishing) {
            browser = null
            prompt = null
            shadowOf(activity).receiveResult(request, shadowOf(current).resultCode, shadowOf(current).resultIntent)
            waitUntil(10) { calls.keys.all { it in answers } }
        }
    }

    /** Writes files into the served release folder, or stops ("stop") or starts ("start") the server. */
    fun release(files: JSONObject?, command: String?) {
        files?.keys()?.forEach { File(releaseDir, it).writeText(files.get(it).toString()) }
        if (command == "stop") stopServer() else if (server == null) serve()
    }

    fun pump() {
        shadowOf(Looper.getMainLooper()).idle()
        collect()
        services()
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            started += intent
            val browse = intent.component?.className == YoutubeBrowseActivity::class.java.name
            if (browse || intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) prompt = intent
            echo(JSONObject().put("activity", JSONObject().put("component", intent.component?.shortClassName).put("action", intent.action).put("data", intent.dataString).put("type", intent.type)))
        }
    }

    fun waitUntil(seconds: Long, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (true) {
            pump()
            if (done() || System.currentTimeMillis() > deadline) return
            Thread.sleep(10)
        }
    }

    override fun close() {
        stopServer()
        System.clearProperty(EngineConstants.RELEASE_URL_SETTING)
        ShareIntentHandler.consumePending()
    }

    private fun post(method: String, options: JSONObject): String {
        val id = "cb${nextId++}"
        val message = JSONObject().put("type", "message").put("callbackId", id).put("pluginId", "OwlDownloader")
        handler.postMessage(message.put("methodName", method).put("options", options).toString())
        return id
    }

    private fun prompting(): Boolean {
        if (prompt == null || prompt === promptSeen) return false
        promptSeen = prompt
        return true
    }

    private fun collect() {
        while (true) collect(RecordingShadowWebView.scripts.poll() ?: return)
    }

    private fun collect(script: String) {
        if (!script.startsWith("window.Capacitor.fromNative(")) return
        val message = JSONObject(script.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))
        val id = message.getString("callbackId")
        val data = message.optJSONObject("data") ?: JSONObject()
        data.keys().forEach { latest[it] = data.get(it) }
        val event = listeners[id]
        val line =
            if (event != null) {
                events += event to data
                JSONObject().put("event", event).put("data", data)
            } else {
                answers[id] = message
                JSONObject().put("call", calls[id]).put("success", message.getBoolean("success")).put("data", data)
                    .put("error", message.optJSONObject("error"))
            }
        echo(line)
    }

    /** Delivers the app's service starts and stops as Android would. */
    private fun services() {
        var intent: Intent? = null
        while (true) intent = shadowOf(app).nextStartedService ?: break
        if (intent != null) {
            val running = service ?: Robolectric.buildService(DownloadForegroundService::class.java).create()
            running.withIntent(intent).startCommand(0, 1)
            if (service == null) {
                val notification = shadowOf(running.get()).lastForegroundNotification
                echo(JSONObject().put("service", "started").put("notification", notification.extras.getString("android.title")))
            }
            service = running
        }
        if (shadowOf(app).nextStoppedService != null) {
            while (shadowOf(app).nextStoppedService != null) continue
            service?.destroy()?.also { echo(JSONObject().put("service", "stopped")) }
            service = null
        }
    }

    private fun serve() {
        val command = listOf("python3", "-m", "http.server", "$port", "--bind", "127.0.0.1", "--directory", releaseDir.path)
        server = ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start()
        repeat(100) { if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return else Thread.sleep(50) }
    }

    private fun stopServer() {
        server?.destroy()
        server?.waitFor()
        server = null
    }
}
