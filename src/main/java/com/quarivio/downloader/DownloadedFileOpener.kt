package com.quarivio.downloader

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

object DownloadedFileOpener {
    /** Starts the system's Downloads view. */
    fun openDownloads(context: Context) {
        start(context, Intent(DownloadManager.ACTION_VIEW_DOWNLOADS), "downloads_unavailable")
    }

    /** Starts a viewer on [uri], with the given MIME type or else the resolver's. */
    fun play(context: Context, uri: String, mimeType: String?) {
        val parsed = Uri.parse(uri)
        val type = mimeType?.takeIf { it.isNotBlank() } ?: context.contentResolver.getType(parsed)
        val intent =
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(parsed, type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        start(context, intent, "no_player")
    }

    private fun start(context: Context, intent: Intent, failure: String) {
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            throw IllegalStateException(failure)
        }
    }
}
