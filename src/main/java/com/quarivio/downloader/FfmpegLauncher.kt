package com.quarivio.downloader

import java.io.File

object FfmpegLauncher {
    /** The ffmpeg that the app ships as a native library, so that it may be executed. */
    fun ffmpegExecutable(store: EngineStore): File =
        File(store.context.applicationInfo.nativeLibraryDir, "libffmpeg.so")
}
