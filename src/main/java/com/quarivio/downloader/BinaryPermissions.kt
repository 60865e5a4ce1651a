package com.quarivio.downloader

import java.io.File

object BinaryPermissions {
    fun makeExecutable(file: File) {
        file.setExecutable(true, false)
    }

    /** Makes the engine's programs executable before each run. */
    fun prepareEngine(store: EngineStore) {
        makeExecutable(store.pythonBin)
        makeExecutable(store.ytdlp)
    }
}
