/*
 * Checks the channel after a fresh launch: ensureReady answers true, getVersion succeeds with
 * null, an unhandled method answers notImplemented, and the update attempt made at launch depends
 * on the stored last-success time.
 */
package com.norlevio.ytdownloader

import android.content.Context
import com.norlevio.ytdownloader.HostExample.Companion.launch
import com.norlevio.ytdownloader.HostExample.Companion.send
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startThenEnsureReadyAnswersTrue() {
        assertEquals(true, send(launch(), "ensureReady").value)
    }

    @Test
    fun getVersionAnswersWithoutError() {
        val answer = send(launch(), "getVersion")
        assertTrue(answer.done)
        assertNull(answer.code)
        assertNull(answer.value) // never updated offline: the library stores no version
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // No handler answers cancel, so the reply is notImplemented.
        assertEquals("notImplemented", send(launch(), "cancel").code)
    }

    @Test
    fun updateIsTriedAtMostOnceEveryThreeDays() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ytdlp_prefs", Context.MODE_PRIVATE)
        // A stamp one minute old is too recent and the update is skipped; one four days old is
        // past the three-day gap, so the update is tried and logged as failed.
        for ((age, outcome) in listOf(60_000L to "skipped", 4 * 24 * 3600_000L to "failed")) {
            val stamp = System.currentTimeMillis() - age
            prefs.edit().putLong("last_ytdlp_update_ok", stamp).commit()
            // Clearing leaves only this launch's update message for updateLog to find.
            ShadowLog.clear()
            launch()
            assertTrue(updateLog().startsWith("yt-dlp update $outcome"))
            // Neither outcome moves the stored stamp.
            assertEquals(stamp, prefs.getLong("last_ytdlp_update_ok", 0L))
        }
    }

    private fun updateLog(): String {
        // Polls the YtDlpBridge tag every 50 ms for up to 60 s; returning "none" makes the
        // caller's assertion fail instead of waiting forever.
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            ShadowLog.getLogsForTag("YtDlpBridge").firstOrNull { it.msg.startsWith("yt-dlp update") }?.let { return it.msg }
            Thread.sleep(50)
        }
        return "none"
    }
}
