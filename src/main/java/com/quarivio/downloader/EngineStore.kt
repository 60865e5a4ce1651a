package com.quarivio.downloader

import android.content.Context
import java.io.File

/** Where the engine lives in the app's own storage, and what setup recorded of it. */
class EngineStore(val context: Context) {
    private val prefs = context.getSharedPreferences("engine", Context.MODE_PRIVATE)

    /** The unpacked engine archive: a `usr/` Python home and the yt-dlp script. */
    val engineDir = File(context.filesDir, "engine")
    val pythonHome = File(engineDir, "usr")
    val pythonBin = File(pythonHome, "bin/python3")
    val ytdlp = File(engineDir, "yt-dlp")

    val appHome = File(context.filesDir, "ytdlp-home")
    val appCache = File(context.cacheDir, "ytdlp-temp")
    val ytdlpCacheDir = File(context.cacheDir, "ytdlp-cache")
    val workDir = File(context.filesDir, "work")

    val isReady: Boolean
        get() = prefs.getBoolean(KEY_READY, false) && pythonBin.isFile && ytdlp.isFile

    fun engineVersion(): String? = prefs.getString(KEY_ENGINE, null)

    fun ytdlpVersion(): String? = prefs.getString(KEY_YTDLP, null)

    fun ffmpegVersion(): String? = prefs.getString(KEY_FFMPEG, null)

    /** The size of the archive that setup downloaded. */
    fun totalBytes(): Long = prefs.getLong(KEY_BYTES, 0L)

    fun recordSetup(engineVersion: String, ytdlpVersion: String, ffmpegVersion: String, totalBytes: Long) {
        prefs.edit()
            .putBoolean(KEY_READY, true)
            .putString(KEY_ENGINE, engineVersion)
            .putString(KEY_YTDLP, ytdlpVersion)
            .putString(KEY_FFMPEG, ffmpegVersion)
            .putLong(KEY_BYTES, totalBytes)
            .commit()
    }

    /** Removes the installed engine and what setup recorded. */
    fun clearSetupState() {
        prefs.edit().clear().commit()
        engineDir.deleteRecursively()
        workDir.deleteRecursively()
    }

    /** What the archive's Python needs to run yt-dlp. */
    fun pythonProcessEnvironment(): Map<String, String> =
        mapOf(
            "PYTHONHOME" to pythonHome.absolutePath,
            "LD_LIBRARY_PATH" to File(pythonHome, "lib").absolutePath,
            "HOME" to appHome.absolutePath,
            "TMPDIR" to appCache.absolutePath,
        )

    private companion object {
        const val KEY_READY = "ready"
        const val KEY_ENGINE = "engineVersion"
        const val KEY_YTDLP = "ytdlpVersion"
        const val KEY_FFMPEG = "ffmpegVersion"
        const val KEY_BYTES = "totalBytes"
    }
}
