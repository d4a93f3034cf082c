/*
 * Saves the stack trace of an uncaught exception to a file in app storage, and a later sendPending
 * call posts it to the configured server as a form-encoded report. The file is the only state the
 * two methods share.
 */
package com.fenlenix.master

import android.content.Context
import android.os.Build
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/* Lightweight crash capture (unhandled exceptions → POST /api/crash-report). */
object CrashReporter {
    private fun file(ctx: Context) = File(ctx.filesDir, "last-crash.txt")

    fun install(ctx: Context) {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        // Writes the trace, cut to 7000 characters, before calling the previous handler so normal
        // crash handling still runs; write errors are ignored so that handler is still reached.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try { file(ctx).writeText(e.stackTraceToString().take(7000)) } catch (_: Exception) {}
            prev?.uncaughtException(t, e)
        }
    }

    /** If a crash file exists, send it, then delete. Best-effort, never throws. */
    fun sendPending(ctx: Context) {
        val f = file(ctx)
        if (!f.exists()) return
        val base = NativePrefs(ctx).apiBase.trimEnd('/')
        if (base.isEmpty()) return
        Thread {
            try {
                val trace = f.readText()
                val body = "app=" + URLEncoder.encode("android 1.6", "UTF-8") +
                        "&device=" + URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL + " (API " + Build.VERSION.SDK_INT + ")", "UTF-8") +
                        "&trace=" + URLEncoder.encode(trace, "UTF-8")
                val conn = URL("$base/api/crash-report").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"; conn.doOutput = true; conn.connectTimeout = 8000
                conn.outputStream.use { it.write(body.toByteArray()) }
                // The file is removed only on HTTP 200, so any other status or an exception leaves
                // it for the next call.
                if (conn.responseCode == 200) f.delete()
                conn.disconnect()
            } catch (_: Exception) {}
        }.start()
    }
}
