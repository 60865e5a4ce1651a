package com.quarivio.downloader

object DownloadFileName {
    private const val MAX_TITLE_CHARS = 120
    private val UNSAFE = Regex("[\\\\/:*?\"<>|\\p{Cntrl}]")
    private val BLANKS = Regex("\\s+")

    /** The title made safe for a file name, or the video id when nothing of it is left. */
    fun fromTitle(title: String, ext: String, videoId: String): String {
        val base = title.replace(UNSAFE, " ").replace(BLANKS, " ").trim().trim('.').take(MAX_TITLE_CHARS).trim()
        return "${base.ifEmpty { videoId }}.$ext"
    }
}
