/*
 * Raises real uncaught exceptions on named threads. A crash report with time, version, device,
 * thread and exception must be written to last_crash.txt, read back by last and removed by clear,
 * and note must write a located error to last_error.txt. After install, a previously set default
 * handler must still receive the crash, and long reports are cut to 12000 characters.
 */
package com.quavinia.thadmin.core

import com.quavinia.thadmin.App
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CrashHandlerTest {

    /**
     * Joining waits for the thread to end, and the uncaught handler runs on that thread before it
     * ends, so the log is written before the test reads it.
     */
    private fun crashOn(name: String, err: Throwable) = Thread({ throw err }, name).run { start(); join() }

    @Test
    fun crashIsLoggedReadAndCleared() {
        // The App that Robolectric created from the manifest has installed the handler.
        val app = RuntimeEnvironment.getApplication()
        assertSame(app, App.instance)
        crashOn("worker", IllegalStateException("boom"))
        val log = CrashHandler.last()!!
        assertEquals(log, File(app.filesDir, "last_crash.txt").readText())
        for (part in listOf("时间：", "版本：2.1.12 (113)", "设备：", "线程：worker", "IllegalStateException: boom")) {
            assertTrue(part, log.contains(part))
        }
        CrashHandler.clear()
        assertNull(CrashHandler.last())

        CrashHandler.note("join", IOException("lost"))
        val note = File(app.filesDir, "last_error.txt").readText()
        assertTrue(note.contains("位置：join") && note.contains("IOException: lost"))
    }

    @Test
    fun previousHandlerStillRunsAndLongLogsAreCut() {
        // The recording handler is set before install so CrashHandler takes it as the previous
        // handler; finally puts the original back for later tests.
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val seen = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> seen += e }
        try {
            CrashHandler.install()
            val err = RuntimeException("x".repeat(20000))
            crashOn("worker", err)
            assertEquals(listOf(err), seen)
            assertEquals(12000, CrashHandler.last()!!.length)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
