package com.zenvovan.fm.listener

import android.content.Context
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.time.Instant

/**
 * On-device crash capture: uncaught exceptions are appended to a log file in
 * the app's files directory, where they can be read back and cleared.
 */
object CrashLog {
    /** Append-only via read-modify-rewrite, so bound it to avoid unbounded
     *  growth across many crashes over the app's lifetime. */
    const val MAX_BYTES = 64 * 1024

    fun file(ctx: Context): File = File(ctx.filesDir, "crash.log")

    /** True if a crash has been recorded and not yet cleared. */
    fun exists(ctx: Context): Boolean = file(ctx).let { it.isFile && it.length() > 0 }

    /** Pure formatting, with no Context/Build/IO. */
    fun format(
        throwable: Throwable,
        thread: String,
        version: String,
        android: String,
        device: String,
        at: Long,
    ): String {
        val sw = StringWriter()
        throwable.printStackTrace(PrintWriter(sw))
        return "=== ${Instant.ofEpochMilli(at)} | app $version | Android $android | $device | thread $thread\n" +
            "$sw\n"
    }

    fun append(file: File, entry: String, max: Int = MAX_BYTES) {
        file.parentFile?.mkdirs()
        val existing = if (file.isFile) file.readText() else ""
        val combined = existing + entry
        file.writeText(if (combined.length > max) combined.takeLast(max) else combined)
    }

    /** Keeps (and re-invokes) whatever handler was already in place rather
     *  than clobbering it; installing twice is a no-op. */
    fun install(ctx: Context) {
        val app = ctx.applicationContext
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        if (prev is Handler) return
        Thread.setDefaultUncaughtExceptionHandler(Handler(app, prev))
    }

    fun read(ctx: Context): String = runCatching { file(ctx).readText() }.getOrDefault("")

    fun clear(ctx: Context) {
        runCatching { file(ctx).delete() }
    }

    private class Handler(
        private val app: Context,
        private val prev: Thread.UncaughtExceptionHandler?,
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(th: Thread, e: Throwable) {
            runCatching {
                @Suppress("DEPRECATION")
                val version = runCatching {
                    app.packageManager.getPackageInfo(app.packageName, 0).versionName
                }.getOrNull() ?: "?"
                append(
                    file(app),
                    format(
                        e,
                        th.name,
                        version,
                        Build.VERSION.RELEASE ?: "?",
                        "${Build.MANUFACTURER} ${Build.MODEL}",
                        System.currentTimeMillis(),
                    ),
                )
            }
            prev?.uncaughtException(th, e)
        }
    }
}
