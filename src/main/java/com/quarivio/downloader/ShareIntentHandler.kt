package com.quarivio.downloader

import android.content.Intent

/** Takes YouTube links from share and view intents, and keeps the last one until it is consumed. */
object ShareIntentHandler {
    private val LINK = Regex("https?://\\S+")

    @Volatile
    private var pending: String? = null

    /** The YouTube link in an `ACTION_SEND` text, or null. */
    fun handleIntent(intent: Intent?): String? {
        if (intent?.action != Intent.ACTION_SEND) return null
        val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return null
        return keep(LINK.findAll(text).map { it.value }.firstOrNull(::isYoutubeLink))
    }

    /** The YouTube link that an `ACTION_VIEW` intent opens, or null. */
    fun handleViewIntent(intent: Intent?): String? {
        if (intent?.action != Intent.ACTION_VIEW) return null
        return keep(intent.dataString?.takeIf(::isYoutubeLink))
    }

    /** The pending link once, then null. */
    @Synchronized
    fun consumePending(): String? = pending.also { pending = null }

    private fun isYoutubeLink(url: String): Boolean =
        YoutubeUrlParser.parseVideoId(url) != null || YoutubeUrlParser.parsePlaylistId(url) != null

    @Synchronized
    private fun keep(url: String?): String? {
        if (url != null) pending = url
        return url
    }
}
