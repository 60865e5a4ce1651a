package com.quarivio.downloader

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Downloads, unpacks and prepares the engine that the release server describes. */
class SetupManager(
    private val context: Context,
    private val store: EngineStore,
    private val progress: (phase: String, label: String, percent: Int, downloadedBytes: Long, totalBytes: Long) -> Unit,
) {
    fun start(wifiOnly: Boolean) {
        Thread({ run(wifiOnly) }, "engine-setup").start()
    }

    private fun run(wifiOnly: Boolean) {
        try {
            if (wifiOnly && !onWifi()) throw IllegalStateException("wifi_required")
            progress("fetch", "Checking engine", 0, 0, 0)
            val release = fetchRelease("engine.json")
            val archive = File(context.cacheDir, "engine.zip")
            var lastPercent = -1
            val size =
                download(release.getString("url"), archive) { done, total ->
                    val percent = if (total > 0) (done * 80 / total).toInt() else 0
                    if (percent != lastPercent) {
                        lastPercent = percent
                        progress("download", "Downloading engine", percent, done, total)
                    }
                }
            progress("unpack", "Unpacking engine", 85, size, size)
            ZipUtils.unzip(archive, store.engineDir)
            archive.delete()
            progress("prepare", "Preparing engine", 95, size, size)
            BinaryPermissions.prepareEngine(store)
            if (!store.pythonBin.isFile || !store.ytdlp.isFile) throw IllegalStateException("engine_incomplete")
            store.recordSetup(
                release.getString("version"),
                release.optString("ytdlpVersion"),
                release.optString("ffmpegVersion"),
                size,
            )
            progress("ready", "Ready", 100, size, size)
        } catch (e: Exception) {
            // Network and archive faults carry their cause after the code.
            val code = if (e is IOException) "engine_download_failed|${e.message}" else e.message ?: "setup_failed"
            DiagnosticsLogger.log(context, "engine_setup_failed", mapOf("code" to code))
            progress("error", code, 0, 0, 0)
        }
    }

    /** True when the release server offers a newer engine than the installed one. */
    fun checkUpdateAvailable(): Boolean {
        val installed = store.engineVersion() ?: return false
        return try {
            AppVersion.isNewer(fetchRelease("engine.json").getString("version"), installed)
        } catch (e: Exception) {
            false
        }
    }

    private fun onWifi(): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        return cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    companion object {
        /**
         * Reads a description from the release server; its `url`, if relative, is resolved against
         * the description's own address.
         */
        fun fetchRelease(name: String): JSONObject {
            val address = URL(URL(EngineConstants.releaseBaseUrl), name)
            val json = JSONObject(open(address).inputStream.bufferedReader().use { it.readText() })
            if (json.has("url")) json.put("url", URL(address, json.getString("url")).toString())
            return json
        }

        /** Downloads [url] into [target], reporting bytes done and total; gives the bytes written. */
        fun download(url: String, target: File, onBytes: (Long, Long) -> Unit = { _, _ -> }): Long {
            val connection = open(URL(url))
            val total = connection.contentLengthLong
            var done = 0L
            target.parentFile?.mkdirs()
            connection.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        onBytes(done, total)
                    }
                }
            }
            return done
        }

        private fun open(url: URL): HttpURLConnection {
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("http_${connection.responseCode}|$url")
            }
            return connection
        }
    }
}
