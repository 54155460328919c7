/*
 * Calls Timer.control directly to pin down the counting rules that the screen tests rely on.
 * tickAfter moves the clock and then ticks once, so each tick sees exactly that gap.
 */
package kpd.chronofit

import app.beltavel.core.Timer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** The timer's rules that the jobs rest on, with Timer counting Robolectric's clock. */
@Config(instrumentedPackages = ["app.beltavel.core"])
class TimerRulesTest : AppHost() {
    private val timer = Timer.control

    private fun tickAfter(millis: Long) {
        idle(millis)
        timer.tick()
    }

    @Test
    fun formatTimeShowsTenthsAndMinutesPast59() {
        assertEquals("01:15.4", timer.formatTime(75430, true))
        assertEquals("01:15", timer.formatTime(75430, false))
        // Minutes keep counting past 59, so one hour shows as 60:00.
        assertEquals("60:00", timer.formatTime(3600000, false))
    }

    @Test
    fun aTickGapOver200msCountsAs100() {
        timer.tick()
        timer.isRunning = true
        tickAfter(150)
        // The first tick only sets the start. The 150 ms gap then counts in full, while the 5000
        // ms gap counts as 100, giving 250.
        tickAfter(5000)
        assertEquals(250, timer.msecondsFull)
        assertEquals(250, timer.msecondsRep)
    }

    @Test
    fun startRepCountsARepOnlyOnceTimeWasCounted() {
        // With nothing counted yet, no rep is added; once 100 ms has been counted, a rep is added
        // and the rep time restarts.
        timer.startRep()
        assertEquals(0, timer.counter)
        timer.tick()
        tickAfter(100)
        timer.startRep()
        assertEquals(listOf(1, 1, 0), listOf(timer.counter, timer.counterInSet, timer.msecondsRep))
    }

    @Test
    fun alertFiresAtTheBoundaryAndOnceOnTheLatePathWithinASecond() {
        app.step = 10
        timer.tick()
        val start = timer.lastTick
        timer.msecondsRep = 10_000
        // At 10 000 ms, a multiple of the 10-second step, the tick 100 ms later sets alertStart to
        // start. At 10 500 ms, the ticks 200 and 1200 ms after start leave it alone, the tick at
        // 1300 ms sets it to start + 1200, and the next tick leaves it.
        tickAfter(100)
        assertEquals(start, timer.alertStart)
        timer.msecondsRep = 10_500
        tickAfter(100)
        tickAfter(1000)
        assertEquals(start, timer.alertStart)
        tickAfter(100)
        assertEquals(start + 1200, timer.alertStart)
        tickAfter(100)
        assertEquals(start + 1200, timer.alertStart)
    }

    @Test
    fun restoreFromAnEmptyLogChangesNothing() {
        // An empty log has nothing to restore, so these values must stay as they were set.
        timer.counter = 3
        timer.msecondsSet = 4000
        timer.restoreFromLog()
        assertEquals(listOf(3, 4000), listOf(timer.counter, timer.msecondsSet))
    }
}
