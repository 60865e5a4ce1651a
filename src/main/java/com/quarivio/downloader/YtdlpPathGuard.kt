/*
 * Checks that the engine's four directories exist, creating missing ones, and that ffmpeg is an
 * executable file. Otherwise it throws IllegalStateException with a code|path message.
 */
package com.quarivio.downloader

import java.io.File

object YtdlpPathGuard {

    fun verify(store: EngineStore) {
        requireDirectory(store.appHome, "app_home")
        requireDirectory(store.appCache, "app_cache")
        requireDirectory(store.ytdlpCacheDir, "ytdlp_cache")
        requireDirectory(store.workDir, "work_dir")
        val ffmpeg = FfmpegLauncher.ffmpegExecutable(store)
        if (!ffmpeg.isFile || !ffmpeg.canExecute()) {
            throw IllegalStateException("bundled_engine_missing|libffmpeg.so")
        }
    }

    private fun requireDirectory(dir: File, code: String) {
        if (!dir.exists() && !dir.mkdirs()) {
            throw IllegalStateException("${code}_missing|${dir.absolutePath}")
        }
        // A path that exists as a plain file, e.g. app_cache, fails with app_cache_not_dir.
        if (!dir.isDirectory) {
            throw IllegalStateException("${code}_not_dir|${dir.absolutePath}")
        }
    }
}
