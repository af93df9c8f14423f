/*
 * Pins the rules Prefs keeps in the phonelock shared preferences. These are: daily usage that
 * reads as zero once its stored date is past, an unlock deadline, usage sessions merged when they
 * overlap, an event queue that drops a repeat of the previous type, a replay set keeping the
 * newest twenty counters, and a normalised secret.
 */
package com.zalvorix.phonelock

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun usedSecondsAddUpWithinTodayOnly() {
        Prefs.addUsedSeconds(ctx, 30)
        Prefs.addUsedSeconds(ctx, 45)
        assertEquals(75, Prefs.usedSeconds(ctx))
        Prefs.resetUsedSeconds(ctx)
        assertEquals(0, Prefs.usedSeconds(ctx))

        Prefs.addUsedSeconds(ctx, 90)
        // Backdating the date key to yesterday makes the 90 stored seconds belong to another day.
        ctx.getSharedPreferences("phonelock", Context.MODE_PRIVATE).edit()
            .putString("date", LocalDate.now().minusDays(1).toString()).commit()
        assertEquals(0, Prefs.usedSeconds(ctx))
    }

    @Test
    fun unlockLastsUntilItsTime() {
        Prefs.setUnlockUntil(ctx, System.currentTimeMillis() + 60_000)
        assertTrue(Prefs.isUnlocked(ctx))
        Prefs.setUnlockUntil(ctx, System.currentTimeMillis() - 1)
        assertFalse(Prefs.isUnlocked(ctx))
    }

    @Test
    fun closedSessionsQueueAndOverlapsMerge() {
        // Closing with no open session queues nothing.
        Prefs.closeSession(ctx, 5_000L)
        assertEquals(0, Prefs.pendingSessions(ctx).size)

        Prefs.setSessionOpen(ctx, 1_000L)
        Prefs.closeSession(ctx, 2_000L)
        // Opens at 1500, inside the closed 1000–2000 session, so closing at 3000 merges them into
        // 1000–3000. The later 4000–6000 session does not overlap and stays separate.
        Prefs.setSessionOpen(ctx, 1_500L)
        Prefs.closeSession(ctx, 3_000L)
        Prefs.setSessionOpen(ctx, 4_000L)
        Prefs.closeSession(ctx, 6_000L)
        assertEquals(listOf(listOf(1_000L, 3_000L), listOf(4_000L, 6_000L)), Prefs.pendingSessions(ctx).map { it.toList() })
        // Closing also clears the open time back to 0.
        assertEquals(0L, Prefs.sessionOpen(ctx))
    }

    @Test
    fun eventsQueueInOrderAndRepeatsAreDropped() {
        Prefs.addPendingEvent(ctx, EventReporter.TYPE_LOCK, 100L)
        Prefs.addPendingEvent(ctx, EventReporter.TYPE_LOCK, 150L)
        Prefs.addPendingEvent(ctx, EventReporter.TYPE_UNLOCK, 200L)
        // The LOCK at 150 directly follows another LOCK, so it is dropped.
        assertEquals(listOf(listOf(100L, 1L), listOf(200L, 0L)), Prefs.pendingEvents(ctx).map { it.toList() })
    }

    @Test
    fun replayGuardKeepsNewestCountersAndSecretIsNormalised() {
        for (c in 1L..25L) Prefs.markCounterUsed(ctx, c)
        // Of counters 1 to 25, only the newest 20 remain (6 to 25).
        assertEquals((6L..25L).toSet(), Prefs.usedCounters(ctx))

        // Surrounding whitespace is trimmed and letters are uppercased.
        Prefs.setSecret(ctx, "  jbswy3dp \n")
        assertEquals("JBSWY3DP", Prefs.secret(ctx))
    }
}
