package com.quarivio.downloader

object YtdlpOutput {
    private const val TAIL_CHARS = 2000

    /** The last line with text, which error codes carry after `|`. */
    fun lastLine(output: String): String =
        output.lineSequence().map { it.trim() }.lastOrNull { it.isNotEmpty() }.orEmpty()

    /** The end of the output, short enough for a log record. */
    fun tail(output: String): String = output.trimEnd().takeLast(TAIL_CHARS)
}
