package com.quarivio.downloader

object EngineConstants {
    /** A long-lived public video that the engine test probes. */
    const val PROBE_WATCH_URL: String = "https://www.youtube.com/watch?v=jNQXAC9IVRw"

    /** The setting (a system property) that points the app at a release server. */
    const val RELEASE_URL_SETTING: String = "owl.release.url"

    /**
     * Base URL of the release server that describes the engine (engine.json) and the latest app
     * build (app.json). The placeholder default resolves nowhere until the setting names a server.
     */
    val releaseBaseUrl: String
        get() = System.getProperty(RELEASE_URL_SETTING, "https://release-server.invalid/").let {
            if (it.endsWith("/")) it else "$it/"
        }
}
