package com.quarivio.downloader

import android.content.Context
import android.util.Log
import java.io.File
import org.json.JSONObject

/** Appends failure records, one JSON line each, to diagnostics.log in the app's files. */
object DiagnosticsLogger {
    fun logFile(context: Context): File = File(context.filesDir, "diagnostics.log")

    @Synchronized
    fun log(context: Context, type: String, fields: Map<String, String>) {
        val record = JSONObject().put("time", System.currentTimeMillis()).put("type", type)
        fields.forEach { (key, value) -> record.put(key, value) }
        try {
            logFile(context).appendText(record.toString() + "\n")
        } catch (e: Exception) {
            Log.w("DiagnosticsLogger", "log write failed", e)
        }
    }
}
