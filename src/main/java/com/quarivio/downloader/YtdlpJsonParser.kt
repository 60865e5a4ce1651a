package com.quarivio.downloader

import org.json.JSONException
import org.json.JSONObject

object YtdlpJsonParser {
    /** The JSON object that yt-dlp printed on a line of its own, among its other output lines. */
    fun parseSingleJson(output: String): JSONObject {
        for (line in output.lines().asReversed()) {
            val text = line.trim()
            if (!text.startsWith("{") || !text.endsWith("}")) continue
            try {
                return JSONObject(text)
            } catch (_: JSONException) {
                // Not the JSON document; keep looking.
            }
        }
        throw IllegalStateException("json_missing|${YtdlpOutput.lastLine(output)}")
    }
}
