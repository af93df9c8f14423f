/*
 * Queues lock and unlock events in preferences, then posts each one, signed, from a background
 * thread and hands every successful reply to CommandHandler. An event leaves the queue only after
 * a 2xx reply; the first failure ends the pass and keeps the rest for a later flush.
 */
package com.zalvorix.phonelock

import android.content.Context
import android.util.Log
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * 上报锁定/解锁事件（/event）。
 * 事件先落本地待发队列（pendingEvents），再逐条上报，并处理响应中的指令。发送失败留队待补发；
 * 上报在独立线程进行。
 */
object EventReporter {
    private const val TAG = "EventReporter"
    private val URL_EVENT = System.getProperty("phonelock.platform", "https://platform.example") + "/platform/tutor/phonelock/event"
    const val TYPE_LOCK = "lock"
    const val TYPE_UNLOCK = "unlock"

    fun record(ctx: Context, type: String, atMs: Long) {
        // The flush thread holds the same lock, so this append cannot interleave with a queue
        // rewrite.
        synchronized(this) { Prefs.addPendingEvent(ctx, type, atMs) }
        flush(ctx)
    }

    /** 异步逐条上报待发事件；成功才出队。发在独立线程，不碰主线程。 */
    fun flush(ctx: Context) {
        // Without a stored secret nothing can be signed, so events stay queued.
        val secret = Prefs.secret(ctx) ?: return
        Thread {
            synchronized(this) {
                for (e in Prefs.pendingEvents(ctx)) {
                    // Each entry is [atMs, flag]; flag 1 means lock, and any other value means
                    // unlock.
                    val type = if (e[1] == 1L) TYPE_LOCK else TYPE_UNLOCK
                    val body = postEvent(ctx, secret, type, e[0]) ?: return@Thread
                    CommandHandler.handle(ctx, body)
                    // Drops every entry equal to this one, duplicates included.
                    val q = Prefs.pendingEvents(ctx).filterNot { it[0] == e[0] && it[1] == e[1] }
                    Prefs.setPendingEvents(ctx, q)
                }
            }
        }.start()
    }

    /** 上报一次事件（阻塞）。成功返回响应 body；失败返回 null 以便留队。 */
    private fun postEvent(ctx: Context, secret: String, type: String, atMs: Long): String? {
        var conn: HttpsURLConnection? = null
        return try {
            val sig = Totp.eventSignature(secret, type, atMs)
            val json = """{"type":"$type","atMs":$atMs,"sig":"$sig"}"""
            conn = (URL(URL_EVENT).openConnection() as HttpsURLConnection).apply {
                requestMethod = "POST"; connectTimeout = 8000; readTimeout = 8000
                setRequestProperty("Content-Type", "application/json")
                doOutput = true
                outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            Log.d(TAG, "event $type@$atMs http=$code")
            // A non-2xx status returns null, like an exception does, which leaves the event
            // queued.
            if (code in 200..299) conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) } else null
        } catch (e: Exception) {
            Log.w(TAG, "event failed: ${e.message}"); null
        } finally {
            conn?.disconnect()
        }
    }
}
