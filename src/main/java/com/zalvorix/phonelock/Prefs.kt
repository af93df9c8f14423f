/*
 * Stores the app's daily usage, unlock deadline, one-time-code state, quota settings and two
 * pending queues in one private SharedPreferences file. Each accessor reopens the file through sp,
 * and each writer saves with apply. The daily usage count is tied to a stored date string, so it
 * reads as zero once the day changes. A session starts with setSessionOpen and ends with
 * closeSession, which moves it into a capped batch of pending sessions. Lock and unlock edges go
 * into a separate capped queue, and both queues are kept as delimited strings that are parsed
 * again on every read.
 */
package com.zalvorix.phonelock

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate

object Prefs {
    private const val FILE = "phonelock"

    private const val KEY_DATE = "date"
    private const val KEY_USED_SEC = "used_sec"
    private const val KEY_UNLOCK_UNTIL = "unlock_until"

    private const val KEY_SECRET = "totp_secret"
    private const val KEY_USED_COUNTERS = "used_counters"

    private const val KEY_LAST_CMD_AT = "last_cmd_at"
    private const val KEY_LAST_ADMIN_COUNTER = "last_admin_counter"

    // 额度/解锁时长
    private const val KEY_QUOTA_WEEKDAY = "quota_weekday_min"
    private const val KEY_QUOTA_WEEKEND = "quota_weekend_min"
    private const val KEY_UNLOCK_MIN = "unlock_min"

    // 有通话时是否释放
    private const val KEY_RELEASE_ON_CALL = "release_on_call"


    private const val DEFAULT_QUOTA_WEEKDAY = 30   // 平日：30 分钟
    private const val DEFAULT_QUOTA_WEEKEND = 60   // 周末：60 分钟
    private const val DEFAULT_UNLOCK_MIN = 10

    // 待提交的会话批次：["start:end", ...]，分号分隔
    private const val KEY_PENDING_SESSIONS = "pending_sessions"

    // 本次连续会话的起点（0=未开始）
    private const val KEY_SESSION_OPEN = "session_open"

    // “解锁/锁屏”边沿事件队列：["unlock:ts", "lock:ts"]，分号分隔
    private const val KEY_PENDING_EVENTS = "pending_events"

    private fun sp(ctx: Context): SharedPreferences = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun today(): String = LocalDate.now().toString()

    // ===== 今日已用 =====
    fun usedSeconds(ctx: Context): Int {
        val p = sp(ctx)
        val storedDate = p.getString(KEY_DATE, "")
        // On a new day the stored count is stale, so 0 is returned without clearing it. The next
        // addUsedSeconds or resetUsedSeconds call rewrites the date.
        if (storedDate != today()) return 0
        return p.getInt(KEY_USED_SEC, 0)
    }

    fun addUsedSeconds(ctx: Context, deltaSec: Int) {
        val p = sp(ctx)
        // Reading through usedSeconds makes a previous day's total restart from 0 instead of
        // adding onto it.
        val cur = usedSeconds(ctx)
        p.edit().putString(KEY_DATE, today()).putInt(KEY_USED_SEC, cur + deltaSec).apply()
    }

    fun resetUsedSeconds(ctx: Context) {
        sp(ctx).edit().putString(KEY_DATE, today()).putInt(KEY_USED_SEC, 0).apply()
    }

    // ===== 解锁状态 =====
    fun unlockUntil(ctx: Context): Long = sp(ctx).getLong(KEY_UNLOCK_UNTIL, 0L)
    fun setUnlockUntil(ctx: Context, untilMs: Long) {
        sp(ctx).edit().putLong(KEY_UNLOCK_UNTIL, untilMs).apply()
    }
    /**
     * The default of 0 means the device counts as locked until setUnlockUntil stores a deadline
     * later than now.
     */
    fun isUnlocked(ctx: Context): Boolean = System.currentTimeMillis() < unlockUntil(ctx)

    // ===== TOTP =====
    fun secret(ctx: Context): String? = sp(ctx).getString(KEY_SECRET, null)
    fun setSecret(ctx: Context, s: String) {
        // The secret is stored trimmed and uppercased, so secret returns the normalized form
        // rather than the raw input.
        sp(ctx).edit().putString(KEY_SECRET, s.trim().uppercase()).apply()
    }
    fun usedCounters(ctx: Context): Set<Long> =
        sp(ctx).getString(KEY_USED_COUNTERS, "")!!
            .split(',').filter { it.isNotBlank() }.mapNotNull { it.toLongOrNull() }.toSet()
    fun markCounterUsed(ctx: Context, counter: Long) {
        val set = usedCounters(ctx) + counter
        // Only the 20 highest counters are kept. With 85..104 stored, marking 105 gives 21 entries
        // and 85 is dropped.
        val trimmed = set.sortedDescending().take(20).toSet()
        sp(ctx).edit().putString(KEY_USED_COUNTERS, trimmed.joinToString(",")).apply()
    }

    // ===== 上次命令时间 =====
    fun lastCmdAt(ctx: Context): Long = sp(ctx).getLong(KEY_LAST_CMD_AT, 0L)
    fun setLastCmdAt(ctx: Context, atMs: Long) {
        sp(ctx).edit().putLong(KEY_LAST_CMD_AT, atMs).apply()
    }

    // ===== 管理口令计数器 =====
    fun lastAdminCounter(ctx: Context): Long = sp(ctx).getLong(KEY_LAST_ADMIN_COUNTER, 0L)
    fun setLastAdminCounter(ctx: Context, counter: Long) {
        sp(ctx).edit().putLong(KEY_LAST_ADMIN_COUNTER, counter).apply()
    }

    // ===== 平日/周末额度 + 解锁时长 =====
    fun weekdayQuotaMin(ctx: Context): Int = sp(ctx).getInt(KEY_QUOTA_WEEKDAY, DEFAULT_QUOTA_WEEKDAY)
    fun weekendQuotaMin(ctx: Context): Int = sp(ctx).getInt(KEY_QUOTA_WEEKEND, DEFAULT_QUOTA_WEEKEND)
    fun unlockMin(ctx: Context): Int = sp(ctx).getInt(KEY_UNLOCK_MIN, DEFAULT_UNLOCK_MIN)

    // 是否“有通话时释放”（默认关闭）
    fun releaseOnCall(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_RELEASE_ON_CALL, false)
    fun setReleaseOnCall(ctx: Context, v: Boolean) {
        sp(ctx).edit().putBoolean(KEY_RELEASE_ON_CALL, v).apply()
    }


    /**
     * All three values are written in one editor, so they are saved together.
     */
    fun setQuotas(ctx: Context, weekdayMin: Int, weekendMin: Int, unlockMin: Int) {
        sp(ctx).edit()
            .putInt(KEY_QUOTA_WEEKDAY, weekdayMin)
            .putInt(KEY_QUOTA_WEEKEND, weekendMin)
            .putInt(KEY_UNLOCK_MIN, unlockMin)
            .apply()
    }

    // ===== 待提交的会话批次 =====
    // 每条 = [startMs, endMs]
    fun pendingSessions(ctx: Context): MutableList<LongArray> =
        sp(ctx).getString(KEY_PENDING_SESSIONS, "")!!
            .split(';').filter { it.isNotBlank() }
            .mapNotNull {
                // An entry without exactly one colon is dropped. A number that does not parse
                // becomes 0, and the next filter then removes it because start must be positive
                // and end must be later than start.
                val p = it.split(':'); if (p.size != 2) null
                else longArrayOf(p[0].toLongOrNull() ?: 0L, p[1].toLongOrNull() ?: 0L)
            }
            .filter { it[0] > 0 && it[1] > it[0] }
            .toMutableList()

    fun addPendingSession(ctx: Context, startMs: Long, endMs: Long) {
        val list = pendingSessions(ctx)
        val last = list.lastOrNull()
        // Only the newest entry is checked for overlap. With last [100,200], adding (150,300)
        // extends it to [100,300], while adding (250,300) appends a new entry. Afterwards only the
        // newest 50 entries are kept.
        if (last != null && startMs <= last[1]) {
            last[1] = maxOf(last[1], endMs)
        } else {
            list.add(longArrayOf(startMs, endMs))
        }
        setPendingSessions(ctx, list.takeLast(50))
    }

    fun setPendingSessions(ctx: Context, list: List<LongArray>) {
        sp(ctx).edit().putString(KEY_PENDING_SESSIONS, list.joinToString(";") { "${it[0]}:${it[1]}" }).apply()
    }

    // ===== 本次连续会话 =====
    fun sessionOpen(ctx: Context): Long = sp(ctx).getLong(KEY_SESSION_OPEN, 0L)
    fun setSessionOpen(ctx: Context, startMs: Long) {
        sp(ctx).edit().putLong(KEY_SESSION_OPEN, startMs).apply()
    }
    // 关闭会话；有效时加入待提交批次
    fun closeSession(ctx: Context, endMs: Long) {
        val start = sessionOpen(ctx)
        // The marker is cleared before recording, so a second close without a new setSessionOpen
        // finds start 0 and adds nothing.
        setSessionOpen(ctx, 0L)
        if (start > 0 && endMs > start) addPendingSession(ctx, start, endMs)
    }

    // ===== 解锁/锁屏边沿事件 =====
    // 每条 = [tsMs, type(1=lock,0=unlock)]
    fun pendingEvents(ctx: Context): MutableList<LongArray> =
        sp(ctx).getString(KEY_PENDING_EVENTS, "")!!
            .split(';').filter { it.isNotBlank() }
            .mapNotNull {
                // The stored text is "type:ts", but the parsed array is [ts, type]. Any type other
                // than "lock" reads as unlock (0).
                val p = it.split(':'); if (p.size != 2) null
                else longArrayOf(p[1].toLongOrNull() ?: 0L, if (p[0] == "lock") 1L else 0L)
            }
            .filter { it[0] > 0 }
            .toMutableList()

    fun addPendingEvent(ctx: Context, type: String, atMs: Long) {
        val list = pendingEvents(ctx)
        val typeNum = if (type == "lock") 1L else 0L
        val last = list.lastOrNull()
        // Because a repeated type is dropped, the earlier timestamp of the run stays. Only the
        // newest 100 events are kept.
        if (last != null && last[1] == typeNum) return  // 连续重复事件只记一条
        list.add(longArrayOf(atMs, typeNum))
        setPendingEvents(ctx, list.takeLast(100))
    }

    fun setPendingEvents(ctx: Context, list: List<LongArray>) {
        // Each event is written back as "lock:ts" or "unlock:ts", the same layout pendingEvents
        // parses.
        sp(ctx).edit().putString(KEY_PENDING_EVENTS, list.joinToString(";") { (if (it[1] == 1L) "lock" else "unlock") + ":" + it[0] }).apply()
    }
}
