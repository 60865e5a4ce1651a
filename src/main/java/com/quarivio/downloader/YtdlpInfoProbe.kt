/*
 * Runs yt-dlp in metadata-only mode for a URL and returns either parsed JSON or a ProbeResult.
 * Both entry points prepare the engine, check directories and ffmpeg, then run the same command
 * with a 120-second limit. fetchVideoInfo throws on failure while probe returns it, and each logs
 * failures with the URL cut to 120 characters.
 */
package com.quarivio.downloader

import android.content.Context

import org.json.JSONObject

object YtdlpInfoProbe {

    /**
     * The URL must stay last, after the shared options and the JSON-dump flags.
     */
    fun infoCommand(store: EngineStore, url: String): List<String> =
        listOf(
            store.pythonBin.absolutePath,
            store.ytdlp.absolutePath,
        ) + YtdlpCommandBuilder.commonArgs(store) + listOf("--dump-single-json", "--no-download", url)

    fun fetchVideoInfo(context: Context, store: EngineStore, url: String): JSONObject {
        BinaryPermissions.prepareEngine(store)
        YtdlpPathGuard.verify(store)
        val result = runInfoProcess(store, url)
        val outputTail = YtdlpOutput.tail(result.output)
        // A timeout yields exit code -1, so it also takes this failure branch.
        if (result.exitCode != 0) {
            val detail = YtdlpOutput.lastLine(result.output)
            DiagnosticsLogger.log(
                context,
                "download_failed",
                mapOf(
                    "code" to "info_failed",
                    "exit" to result.exitCode.toString(),
                    "detail" to detail,
                    "outputTail" to outputTail,
                    "url" to url.take(120),
                ),
            )
            // The message joins a code and the last output line with a pipe, like YtdlpPathGuard's
            // errors.
            throw IllegalStateException("info_failed|$detail")
        }
        return YtdlpJsonParser.parseSingleJson(result.output)
    }

    fun probe(context: Context, store: EngineStore, url: String): ProbeResult {
        BinaryPermissions.prepareEngine(store)
        YtdlpPathGuard.verify(store)
        val result = runInfoProcess(store, url)
        // The tail is taken before the exit check so both outcomes carry it.
        val outputTail = YtdlpOutput.tail(result.output)
        if (result.exitCode != 0) {
            val detail = YtdlpOutput.lastLine(result.output)
            DiagnosticsLogger.log(
                context,
                "engine_probe_failed",
                mapOf("code" to "info_failed", "exit" to result.exitCode.toString(), "detail" to detail, "outputTail" to outputTail, "url" to url.take(120)),
            )
            return ProbeResult(ok = false, title = null, code = "info_failed", detail = detail, outputTail = outputTail)
        }
        val json = YtdlpJsonParser.parseSingleJson(result.output)
        // A missing title falls back to the fixed label rather than failing the probe.
        val title = json.optString("title", "YouTube video")
        DiagnosticsLogger.log(
            context,
            "engine_probe_ok",
            mapOf("title" to title.take(120), "url" to url.take(120)),
        )
        return ProbeResult(ok = true, title = title, code = null, detail = null, outputTail = outputTail)
    }

    private fun runInfoProcess(store: EngineStore, url: String): YtdlpProcess.Result =
        YtdlpProcess.run(infoCommand(store, url), store.pythonProcessEnvironment(), timeoutSec = 120L)

    /**
     * When ok is true, title is set and code and detail are null; when ok is false, it is the
     * reverse.
     */
    data class ProbeResult(
        val ok: Boolean,
        val title: String?,
        val code: String?,
        val detail: String?,
        val outputTail: String,
    )
}
