/*
 * Runs yt-dlp downloads of YouTube videos on one background thread and saves each result through
 * MediaStoreWriter. start and startBatch queue tasks that call runJob, which probes video info,
 * builds a yt-dlp command, runs it through runProcess, finds the output in a per-job work
 * directory, saves it and reports a JSON payload. Progress goes out through JobCallbacks, and any
 * failure surfaces as an exception whose message is passed to onError as the error code.
 * Cancellation is shared state: cancel marks the job id in a set that runJob and runProcess check
 * at fixed points, and it interrupts the future only for the running job.
 */
package com.quarivio.downloader

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import org.json.JSONObject

class YtDlpRunner(
    private val context: Context,
    private val store: EngineStore,
    private val writer: MediaStoreWriter,
) {
    companion object {
        private const val TAG = "YtDlpRunner"
    }

    /**
     * Callbacks are invoked from the executor thread, not the caller's thread.
     */
    interface JobCallbacks {
        fun onProgress(step: String, percent: Int, title: String?)
        fun onComplete(result: JSONObject)
        fun onError(code: String)
        /**
         * Has an empty default body, so single-video callers need not implement it; only
         * startBatch calls it.
         */
        fun onItemContext(itemIndex: Int, itemCount: Int) {}
    }

    data class JobRequest(
        val url: String,
        val quality: String,
        val format: String,
    )

    /**
     * A single worker thread, so queued jobs run one at a time in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Maps a job id to its future so cancel can interrupt it; each task removes its own entry in
     * finally.
     */
    private val jobs = ConcurrentHashMap<String, Future<*>>()
    /**
     * A concurrent set because cancel writes it from caller threads while the worker reads it.
     */
    private val cancelled = ConcurrentHashMap.newKeySet<String>()
    /**
     * Volatile so cancel, running on another thread, sees which id the worker has just taken up.
     */
    @Volatile private var runningJobId: String? = null

    /**
     * Returns the new id at once; the download runs later on the executor.
     */
    fun start(request: JobRequest, callbacks: JobCallbacks): String {
        val jobId = java.util.UUID.randomUUID().toString()
        val future = executor.submit {
            runningJobId = jobId
            try {
                runJob(jobId, request, callbacks)
            } catch (e: Exception) {
                Log.e(TAG, "download failed", e)
                // Error codes come from exception messages such as "video_too_long" or
                // "ytdlp_failed|<last output line>", with "download_failed" used when the message
                // is null.
                callbacks.onError(e.message ?: "download_failed")
            } finally {
                jobs.remove(jobId)
                cancelled.remove(jobId)
            }
        }
        jobs[jobId] = future
        return jobId
    }

    /**
     * Downloads several watch URLs in one background job using the same [quality] / [format] for each.
     * Each item still runs the full single-video pipeline (including MediaStore save). Cancellation
     * applies to the whole batch. Per-item [onComplete] payloads use [jobId]-[videoId] so the UI can
     * differentiate rows.
     *
     * @param watchUrls YouTube watch URLs (normalized to canonical watch URLs).
     */
    fun startBatch(
        watchUrls: List<String>,
        quality: String,
        format: String,
        callbacks: JobCallbacks,
    ): String {
        // Unparseable entries are dropped and duplicates are removed after canonicalizing, so two
        // links to the same video give one download.
        val normalized = watchUrls
            .mapNotNull { raw ->
                YoutubeUrlParser.parseVideoId(raw)?.let { YoutubeUrlParser.canonicalWatchUrl(it) }
            }
            .distinct()
        // Thrown synchronously on the caller's thread, unlike per-item failures, which arrive
        // through onError.
        if (normalized.isEmpty()) {
            throw IllegalArgumentException("invalid_url")
        }
        val jobId = java.util.UUID.randomUUID().toString()
        val future = executor.submit {
            runningJobId = jobId
            try {
                for ((index, watchUrl) in normalized.withIndex()) {
                    // Checked before each item, so a cancel made while one item runs stops the
                    // batch before the next item starts.
                    if (cancelled.contains(jobId)) {
                        throw IllegalStateException("cancelled")
                    }
                    callbacks.onItemContext(index + 1, normalized.size)
                    val itemCallbacks = object : JobCallbacks {
                        override fun onProgress(step: String, percent: Int, title: String?) {
                            // Maps each item's progress into its share of the batch; with 3 items,
                            // item index 1 at 45% gives (100 + 45) / 3 = 48.
                            val overall = ((index * 100) + percent.coerceIn(0, 100)) / normalized.size
                            // Capped at 99 so an item's own "done" at 100 never reads as the whole
                            // batch finishing; only the step after the loop sends 100.
                            callbacks.onProgress(step, overall.coerceIn(0, 99), title)
                        }

                        override fun onComplete(result: JSONObject) {
                            val vid = result.optString("videoId").trim()
                            if (vid.isNotEmpty()) {
                                // Overwrites the shared batch id so each finished row gets its own
                                // key.
                                result.put("jobId", "$jobId-$vid")
                            }
                            callbacks.onComplete(result)
                        }

                        override fun onError(code: String) {
                            callbacks.onError(code)
                        }
                    }
                    // Every item shares the batch jobId, and therefore the same work directory and
                    // cancel mark; an item that throws ends the loop, so later items are skipped
                    // and one onError is sent.
                    runJob(jobId, JobRequest(watchUrl, quality, format), itemCallbacks)
                }
                if (!cancelled.contains(jobId)) {
                    callbacks.onProgress("done", 100, null)
                }
            } catch (e: Exception) {
                Log.e(TAG, "batch download failed", e)
                callbacks.onError(e.message ?: "download_failed")
            } finally {
                jobs.remove(jobId)
                cancelled.remove(jobId)
            }
        }
        jobs[jobId] = future
        return jobId
    }

    fun cancel(jobId: String): Boolean {
        // Marks the id even when the job is unknown or already finished; always reports true.
        // A queued job is left to start, so it sees the mark, reports cancelled and clears its
        // entries; only the running one is interrupted.
        cancelled.add(jobId)
        if (runningJobId == jobId) jobs[jobId]?.cancel(true)
        return true
    }

    private fun runJob(jobId: String, request: JobRequest, callbacks: JobCallbacks) {
        if (!store.isReady) {
            throw IllegalStateException("engine_not_ready")
        }

        BinaryPermissions.prepareEngine(store)
        YtdlpPathGuard.verify(store)

        callbacks.onProgress("validating", 5, null)
        // Parsed again here because start passes the raw URL unchecked.
        val videoId = YoutubeUrlParser.parseVideoId(request.url)
            ?: throw IllegalStateException("invalid_url")
        val watchUrl = YoutubeUrlParser.canonicalWatchUrl(videoId)

        // First cancel checkpoint, placed before the network info probe.
        if (cancelled.contains(jobId)) throw IllegalStateException("cancelled")

        callbacks.onProgress("info", 12, null)
        val info = YtdlpInfoProbe.fetchVideoInfo(context, store, watchUrl)
        val title = info.optString("title", "YouTube video")
        val channelName = info.optString("channel").trim()
            .ifBlank { info.optString("uploader").trim() }
        val durationSec = info.optDouble("duration", 0.0)
        // A missing duration reads as 0.0 and passes; 1200 seconds is allowed, 1200.5 is rejected.
        if (durationSec > 1200) {
            throw IllegalStateException("video_too_long")
        }

        // Named by jobId so concurrent leftovers never mix; it is deleted after a successful save.
        val workDir = File(store.workDir, jobId).also { it.mkdirs() }
        // yt-dlp output template that names the file by video id and extension.
        val outputTemplate = File(workDir, "%(id)s.%(ext)s").absolutePath
        val format = YtdlpCommandBuilder.formatSelector(request.quality, request.format)

        callbacks.onProgress("video", 25, title)
        val command = buildList {
            add(store.pythonBin.absolutePath)
            add(store.ytdlp.absolutePath)
            addAll(YtdlpCommandBuilder.commonArgs(store))
            add("--ffmpeg-location"); add(FfmpegLauncher.ffmpegExecutable(store).absolutePath)
            add("-f")
            add(format)
            // mp3 asks yt-dlp to extract audio and convert it; any other format merges streams
            // into an mp4 container.
            if (request.format == "mp3") {
                add("-x"); add("--audio-format"); add("mp3")
            } else {
                add("--merge-output-format")
                add("mp4")
            }
            add("-o")
            add(outputTemplate)
            add(watchUrl)
        }

        // Sent before the process starts, so percentages are fixed steps rather than measured
        // progress.
        callbacks.onProgress("audio", 45, title)

        val result = runProcess(command, jobId) { line ->
            when {
                line.contains("Downloading", ignoreCase = true) -> callbacks.onProgress("video", 55, title)
                line.contains("Merging", ignoreCase = true) -> callbacks.onProgress("merge", 75, title)
            }
        }

        // A nonzero exit caused by a cancel is not logged as a failure; the cancel check below
        // throws instead.
        if (result.exitCode != 0 && !cancelled.contains(jobId)) {
            Log.e(TAG, "yt-dlp exit=${result.exitCode} cmd=${command.joinToString(" ")}")
            // Long output is split into 3500-character pieces because logcat truncates long
            // entries.
            result.output.chunked(3500).forEach { chunk -> Log.e(TAG, chunk) }
            logDownloadFailure(
                code = "ytdlp_failed",
                exitCode = result.exitCode,
                output = result.output,
                url = watchUrl,
                format = request.format,
                outputTail = YtdlpOutput.tail(result.output),
            )
            throw IllegalStateException("ytdlp_failed|${YtdlpOutput.lastLine(result.output)}")
        }

        if (cancelled.contains(jobId)) throw IllegalStateException("cancelled")

        callbacks.onProgress("save", 88, title)
        // Takes the first .mp4 or .mp3 file found in the work directory; the match is
        // case-sensitive.
        val producedFile = findOutputFile(workDir) ?: throw IllegalStateException("output_missing")
        val ext = producedFile.extension.ifBlank { if (request.format == "mp3") "mp3" else "mp4" }
        val fileName = DownloadFileName.fromTitle(title, ext, videoId)

        val uri = writer.saveToDownloads(producedFile, fileName)
        val payload = JSONObject()
            .put("jobId", jobId)
            .put("videoId", videoId)
            .put("title", title)
            .put("fileName", fileName)
            .put("fileSize", producedFile.length())
            .put("durationSec", durationSec.toInt())
            .put("uri", uri.toString())
            .put("watchUrl", watchUrl)
        if (channelName.isNotEmpty()) {
            payload.put("channelName", channelName)
        }

        // Temporary files are removed only after saveToDownloads returns, so the save reads a file
        // that still exists.
        producedFile.delete()
        workDir.deleteRecursively()

        // Sent before onComplete, so the UI sees 100 before the payload arrives.
        callbacks.onProgress("done", 100, title)
        callbacks.onComplete(payload)
    }

    /**
     * For batches this relies on each earlier item's work directory having been deleted, so an
     * older file cannot be picked up.
     */
    private fun findOutputFile(dir: File): File? =
        dir.walkTopDown().firstOrNull { it.isFile && (it.name.endsWith(".mp4") || it.name.endsWith(".mp3")) }

    private fun runProcess(
        command: List<String>,
        jobId: String?,
        onLine: (String) -> Unit,
    ): ProcessResult {
        // Collects the output so the cancelled path can still return what was read so far.
        val combined = StringBuilder()
        // Merging stderr into stdout lets one reader drain both, so the child cannot stall on a
        // full error pipe.
        val process = ProcessBuilder(command)
            .redirectErrorStream(true)
            .apply {
                // Adds the store's variables on top of the inherited environment.
                environment().putAll(store.pythonProcessEnvironment())
            }
            .start()
        BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
            var line = reader.readLine()
            while (line != null) {
                // The cancel mark is checked only as each line arrives.
                if (jobId != null && cancelled.contains(jobId)) {
                    process.destroyForcibly()
                    // Returns -1 instead of waiting for the exit code; runJob sees the cancel
                    // mark and throws cancelled.
                    return ProcessResult(exitCode = -1, output = combined.toString())
                }
                combined.append(line).append('\n')
                onLine(line)
                line = reader.readLine()
            }
        }
        // Reached only after the stream ends, so waitFor returns once the process has closed its
        // output.
        val exitCode = process.waitFor()
        return ProcessResult(exitCode = exitCode, output = combined.toString())
    }

    private fun logDownloadFailure(
        code: String,
        exitCode: Int,
        output: String,
        url: String,
        format: String?,
        outputTail: String,
    ) {
        val fields = buildMap {
            put("code", code)
            put("exit", exitCode.toString())
            put("detail", YtdlpOutput.lastLine(output))
            put("outputTail", outputTail)
            // Caps the URL at 120 characters in the diagnostics record; format is included only
            // when it is not null.
            put("url", url.take(120))
            if (format != null) put("format", format)
        }
        DiagnosticsLogger.log(context, "download_failed", fields)
    }

    private data class ProcessResult(val exitCode: Int, val output: String)
}
