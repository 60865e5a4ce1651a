/*
 * Runs a command with extra environment variables and returns its exit code with its merged stdout
 * and stderr text.
 */
package com.quarivio.downloader

import java.util.concurrent.TimeUnit

object YtdlpProcess {

    data class Result(val exitCode: Int, val output: String)

    fun run(command: List<String>, environment: Map<String, String>, timeoutSec: Long? = null): Result {
        val process = ProcessBuilder(command)
            .redirectErrorStream(true)
            .apply { environment().putAll(environment) }
            .start()
        val output = StringBuilder()
        /**
         * Output is read to the end of the stream before waiting, so the time limit counts only
         * from when the output closes.
         */
        process.inputStream.bufferedReader().use { reader ->
            var line = reader.readLine()
            while (line != null) {
                output.append(line).append('\n')
                line = reader.readLine()
            }
        }
        if (timeoutSec != null) {
            if (!process.waitFor(timeoutSec, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                // A timeout reports exit code -1, with the marker text appended after any output.
                return Result(-1, output.append("process_timeout").toString())
            }
            return Result(process.exitValue(), output.toString())
        }
        return Result(process.waitFor(), output.toString())
    }
}
