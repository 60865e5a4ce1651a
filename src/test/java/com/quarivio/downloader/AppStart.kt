/*
 * Replays a JSON script of steps against the app instead of fixed assertions. Each step is
 * dispatched, by the key it carries, to one harness action, and the harness echoes every answer
 * and event. Call options may refer to fields of earlier answers as "$name", resolved just before
 * the call. Each wait looks only past the event the previous wait matched, so waits match in
 * script order.
 */
package com.quarivio.downloader

import android.content.Intent
import android.net.Uri
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (see README): runs the app on the steps of the JSON file that -Dsteps names, printing
 * every answer and event as one JSON line, then the diagnostics log. -Drelease names another
 * release folder to serve.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        val steps = JSONArray(File(System.getProperty("steps")).readText())
        // Only a first step that holds an intent launches the app, and the loop then starts at 1
        // so that step is not replayed. Otherwise a plain MAIN intent is used and the loop starts
        // at 0.
        val launch = steps.optJSONObject(0)?.optJSONObject("intent")
        val release = File(System.getProperty("release") ?: "target/release")
        AppHarness(launch?.let(::intentOf) ?: Intent(Intent.ACTION_MAIN), release, ::println).use { harness ->
            for (i in (if (launch != null) 1 else 0) until steps.length()) {
                val step = steps.getJSONObject(i)
                when {
                    step.has("call") -> {
                        val options = step.optJSONObject("options") ?: JSONObject()
                        // Values are replaced in place just before the call, so {"jobId":
                        // "$jobId"} takes jobId from the latest answer or event that had one.
                        // Arrays are rewritten element by element; nested objects pass through
                        // unchanged.
                        options.keys().forEach { options.put(it, substitute(options.get(it), harness.latest)) }
                        harness.call(step.getString("call"), options)
                    }
                    step.has("intent") -> harness.newIntent(intentOf(step.getJSONObject("intent")))
                    step.has("waitFor") -> {
                        // The step is copied by its text so that removing "event" leaves the step
                        // itself intact for the timeout line. The fields that remain are what the
                        // event must match.
                        val fields = JSONObject(step.getJSONObject("waitFor").toString())
                        val name = fields.remove("event").toString()
                        // A null result means no match arrived within the seconds given (60 by
                        // default). It is printed as a timedOut line instead of failing the run.
                        if (harness.waitFor(name, fields, step.optLong("seconds", 60), harness.matchedAt + 1) == null) {
                            println(JSONObject().put("waitFor", step.get("waitFor")).put("timedOut", true))
                        }
                    }
                    step.has("network") -> harness.network(step.getString("network"))
                    step.has("answer") -> harness.answer(step.getString("answer") == "grant")
                    step.has("release") -> harness.release(step.optJSONObject("release"), step.optString("release"))
                    else -> harness.browse(step.optString("browse").ifEmpty { null }, step.optString("then").ifEmpty { null })
                }
            }
            val log = DiagnosticsLogger.logFile(harness.app)
            if (log.exists()) log.forEachLine { println(JSONObject().put("diagnostics", JSONObject(it))) }
        }
    }

    private fun intentOf(spec: JSONObject): Intent {
        // A short action such as "VIEW" becomes android.intent.action.VIEW; any name containing a
        // dot is kept as given.
        val action = spec.getString("action").let { if ('.' in it) it else "android.intent.action.$it" }
        val intent = Intent(action)
        if (spec.has("text")) intent.setType("text/plain").putExtra(Intent.EXTRA_TEXT, spec.getString("text"))
        if (spec.has("data")) intent.data = Uri.parse(spec.getString("data"))
        return intent
    }

    /** A string "$name" becomes field `name` of the latest answer or event that had it. */
    private fun substitute(value: Any, latest: Map<String, Any>): Any =
        when {
            value is String && value.startsWith("$") -> latest[value.substring(1)] ?: value
            value is JSONArray -> JSONArray((0 until value.length()).map { substitute(value.get(it), latest) })
            else -> value
        }
}
