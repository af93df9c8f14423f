/*
 * Drives events from EventReporter.record through the pending queue in Prefs to an HTTPS server
 * run as a separate JVM from stubs/PlatformServer.java. CommandHandler then applies the command
 * that comes back in the reply. Each test starts the server only when needed, and stopPlatform
 * kills it afterwards. The other tests check that a refused signature leaves events queued, and
 * that old, blank or non-JSON commands change nothing.
 */
package com.zalvorix.phonelock

import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.BufferedReader
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class EventReporterTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private var platform: Process? = null

    // 启动平台替身（stubs/PlatformServer.java），等它就绪；返回它的输出
    private fun startPlatform(vararg args: String): BufferedReader {
        // The server listens on the port of the URI held in the phonelock.platform property.
        val port = URI(System.getProperty("phonelock.platform")).port.toString()
        val p = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PlatformServer.java", port, *args)
            .redirectErrorStream(true).start()
        platform = p
        val out = p.inputStream.bufferedReader()
        // Blocks until the server prints its startup line, so no request goes out before it
        // listens.
        assertTrue(out.readLine().startsWith("platform stand-in"))
        return out
    }

    @After
    fun stopPlatform() {
        platform?.destroy()
        platform?.waitFor()
    }

    @Test
    fun eventsReachPlatformAndItsCommandRuns() {
        val before = System.currentTimeMillis()
        startPlatform(SECRET, CommandHandler.CMD_RESET_USED)
        val after = System.currentTimeMillis()
        Prefs.setSecret(ctx, SECRET)
        Prefs.addUsedSeconds(ctx, 120)

        EventReporter.record(ctx, EventReporter.TYPE_LOCK, 1_000L)
        EventReporter.record(ctx, EventReporter.TYPE_UNLOCK, 2_000L)
        val deadline = System.currentTimeMillis() + 20_000
        // Uploads complete asynchronously, so this polls every 100 ms for up to 20 s.
        while (Prefs.pendingEvents(ctx).isNotEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(100)

        assertEquals(0, Prefs.pendingEvents(ctx).size)
        assertEquals(0, Prefs.usedSeconds(ctx))
        // The server stamps cmdAt with its own start time, so that time falls between the clock
        // reads taken around the launch.
        assertTrue(Prefs.lastCmdAt(ctx) in before..after)
    }

    @Test
    fun eventsStayQueuedWithoutSecretOrWhenRefused() {
        EventReporter.record(ctx, EventReporter.TYPE_LOCK, 1_000L)
        assertEquals(1, Prefs.pendingEvents(ctx).size)

        // The server's secret differs from SECRET, so every signature mismatches and it answers
        // 401.
        val out = startPlatform("MFRGGZDFMZTWQ2LK")
        Prefs.setSecret(ctx, SECRET)
        EventReporter.flush(ctx)
        assertTrue(out.readLine().startsWith("401"))
        synchronized(EventReporter) {}  // 等上报线程结束
        assertEquals(1, Prefs.pendingEvents(ctx).size)
    }

    @Test
    fun staleBlankOrBrokenCommandsChangeNothing() {
        Prefs.setLastCmdAt(ctx, 5_000L)
        Prefs.addUsedSeconds(ctx, 60)
        // The first body repeats cmdAt 5000, which equals lastCmdAt, so it counts as already run.
        // The second is newer but its command is blank.
        for (body in listOf(
            """{"data":{"cmd":"reset_used","cmdAt":5000}}""",
            """{"data":{"cmd":" ","cmdAt":6000}}""",
            "not json",
        )) CommandHandler.handle(ctx, body)
        assertEquals(5_000L, Prefs.lastCmdAt(ctx))
        assertEquals(60, Prefs.usedSeconds(ctx))
    }

    private companion object {
        const val SECRET = "JBFHX9CSUMMI2IFV"
    }
}
