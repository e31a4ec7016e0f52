/*
 * Records crash reports and non-fatal error reports as text files in the app's files directory.
 * install puts a handler in front of whatever default handler was already set. That handler writes
 * a report, then passes the exception on, so the usual crash behaviour still happens. last and
 * clear read and remove the crash report later, and note writes caught errors to a separate file.
 * Each write replaces the previous file of that name.
 */
package com.quavinia.thadmin.core

import android.os.Build
import com.quavinia.thadmin.App
import com.quavinia.thadmin.BuildConfig
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 装一个全局异常处理器:把未捕获异常的堆栈写到 filesDir/last_crash.txt。 */
object CrashHandler {

    private const val FILE = "last_crash.txt"
    private const val KEEP = 12000  // 日志最多保留的字符数

    fun install() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, err ->
            runCatching { write(thread, err) }
            previous?.uncaughtException(thread, err)   // 交还给原来的处理器
        }
    }

    private fun write(thread: Thread, err: Throwable) {
        val ctx = App.instance
        val trace = StringWriter().also { err.printStackTrace(PrintWriter(it)) }.toString()
        val text = buildString {
            append("时间：").append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())).append('\n')
            append("版本：").append(BuildConfig.VERSION_NAME).append(" (").append(BuildConfig.VERSION_CODE).append(")").append('\n')
            append("设备：").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" / Android ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")").append('\n')
            append("线程：").append(thread.name).append('\n')
            append("进程：").append(if (thread.name == "main") "主线程" else "后台线程").append('\n')
            append('\n').append(trace)
        }
        // Only the first KEEP characters are saved, so the header survives and a long trace is cut
        // at the end.
        File(ctx.filesDir, FILE).writeText(text.take(KEEP))
    }

    /** 上次崩溃日志,没有或读不出时为 null。 */
    fun last(): String? {
        // An exception from App.instance is treated like a missing file and yields null.
        val ctx = runCatching { App.instance }.getOrNull() ?: return null
        val f = File(ctx.filesDir, FILE)
        if (!f.exists()) return null
        return runCatching { f.readText() }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    fun clear() {
        val ctx = runCatching { App.instance }.getOrNull() ?: return
        runCatching { File(ctx.filesDir, FILE).delete() }
    }

    /** 把一条非致命报错的堆栈写到 filesDir/last_error.txt。 */
    fun note(tag: String, err: Throwable) {
        val ctx = runCatching { App.instance }.getOrNull() ?: return
        runCatching {
            val trace = StringWriter().also { err.printStackTrace(PrintWriter(it)) }.toString()
            val head = "时间：" + SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date()) +
                "\n位置：" + tag + "\n\n"
            // Here KEEP limits only the trace, so the header is always written in full.
            File(ctx.filesDir, "last_error.txt").writeText(head + trace.take(KEEP))
        }
    }

}
