/*
 * Runs one workout stopwatch that counts reps and sets and keeps rep, set and session clocks. A
 * caller drives it by calling tick repeatedly. Each tick first checks whether an interval alert is
 * due, then adds the real time since the previous tick to all three clocks while running.
 * startRep, nextSet and reset move between reps and sets, and each of them silences the ringtone.
 * restoreFromLog loads counters from the head of the log list, and formatTime turns milliseconds
 * into display text.
 */
package app.beltavel.core;

import android.media.Ringtone;
import android.util.Log;

import java.util.ArrayList;

import kpd.chronofit.app.App;

/**
 * All state is static and reached only through control, so there is one timer per process. Times
 * are held in milliseconds.
 */
public final class Timer {
    /**
     * Holds the lastTick value at the most recent alert; checkAlert compares against it so that
     * the late alert path does not repeat within a second.
     */
    private static long alertStart = 0;
    private static int counter = 0;
    private static int msecondsRep = 0;
    /**
     * Sets are numbered from 1, and reset returns currentSet to 1.
     */
    private static int currentSet = 1;
    private static long lastTick = 0;
    /**
     * getLogList returns this list itself, so callers change the shared list; restoreFromLog
     * treats index 0 as the entry to restore.
     */
    private static ArrayList<LogItem> logList = new ArrayList<>();
    private static int msecondsFull = 0;
    private static int msecondsSet = 0;
    private static boolean running = false;
    private static int counterInSet = 0;
    public static final Companion control = new Companion();

    public static final class Companion {
        // Alerts right at each interval boundary, or shortly after one
        // when no alert was raised during the last second
        private final void checkAlert() {
            Number repeat = App.Companion.getCachedStep();
            if (repeat != null) {
                int stepSeconds = repeat.intValue();
                // repeat is in seconds, and a zero value would make the modulus throw
                // ArithmeticException. A remainder under 100 means the boundary was crossed within
                // about one tick. For example, with repeat 30 and msecondsRep 30050, 30050 %
                // 30000 = 50, so it alerts.
                if (getMsecondsRep() > 0 && getMsecondsRep() % (stepSeconds * 1000) < 100) {
                    Log.e("isAlert PLAY", String.valueOf(getMsecondsRep() % (stepSeconds * 1000)));
                } else if (getMsecondsRep() <= 5000 || getMsecondsRep() % (stepSeconds * 1000) >= 1000 || getLastTick() - getAlertStart() <= 1000) {
                    return;
                }
                // Records the alert time so the late path stays quiet for the following second.
                setAlertStart(getLastTick());
                App.Companion.playRingtone();
                App.Companion.vibrate();
            }
        }

        public final long getAlertStart() {
            return Timer.alertStart;
        }

        public final int getCounter() {
            return Timer.counter;
        }

        public final String getCounterText() {
            return String.valueOf(getCounter());
        }

        public final int getMsecondsRep() {
            return Timer.msecondsRep;
        }

        public final int getCurrentSet() {
            return Timer.currentSet;
        }

        public final long getLastTick() {
            return Timer.lastTick;
        }

        public final ArrayList<LogItem> getLogList() {
            return Timer.logList;
        }

        public final int getMsecondsFull() {
            return Timer.msecondsFull;
        }

        public final int getMsecondsSet() {
            return Timer.msecondsSet;
        }

        public final Ringtone getRingtone() {
            return App.Companion.getRingtone();
        }

        /**
         * Renders "current set/reps in set", e.g. set 2 with 3 reps gives "2/3".
         */
        public final String getSetText() {
            StringBuilder sb = new StringBuilder();
            sb.append(getCurrentSet());
            sb.append('/');
            sb.append(getCounterInSet());
            return sb.toString();
        }

        public final int getCounterInSet() {
            return Timer.counterInSet;
        }

        public final boolean isRunning() {
            return Timer.running;
        }

        /**
         * Clears only the set clock and in-set count; counter, session time and the rep clock
         * carry on until the next startRep or reset.
         */
        public final void nextSet() {
            setMsecondsSet(0);
            setCounterInSet(0);
            setCurrentSet(getCurrentSet() + 1);
            App.Companion.stopRingtone();
        }

        public final void reset() {
            setMsecondsRep(0);
            setMsecondsFull(0);
            setMsecondsSet(0);
            setCounter(0);
            setCurrentSet(1);
            setCounterInSet(0);
            setRunning(false);
            App.Companion.stopRingtone();
        }

        public final void restoreFromLog() {
            // An empty list leaves all state untouched. msecondsRep and running are not restored,
            // so the rep clock and run state stay as they were.
            if (getLogList().size() > 0) {
                LogItem last = getLogList().get(0);
                setCounter(last.getCounter());
                setCurrentSet(last.getCounterSet());
                setCounterInSet(last.getCounterInSet());
                setMsecondsFull(last.getMsecondsFull());
                setMsecondsSet(last.getMsecondsSet());
                getLogList().remove(0);
            }
        }

        public final void setAlertStart(long j) {
            Timer.alertStart = j;
        }

        public final void setCounter(int i) {
            Timer.counter = i;
        }

        public final void setMsecondsRep(int i) {
            Timer.msecondsRep = i;
        }

        public final void setCurrentSet(int i) {
            Timer.currentSet = i;
        }

        public final void setLastTick(long j) {
            Timer.lastTick = j;
        }

        public final void setMsecondsFull(int i) {
            Timer.msecondsFull = i;
        }

        public final void setMsecondsSet(int i) {
            Timer.msecondsSet = i;
        }

        public final void setRunning(boolean z) {
            Timer.running = z;
        }

        public final void setCounterInSet(int i) {
            Timer.counterInSet = i;
        }

        /**
         * msecondsRep restarts at 0 on every start. counter and counterInSet advance only once
         * msecondsSet holds time, so the first start after reset does not count.
         */
        public final void startRep() {
            setMsecondsRep(0);
            setRunning(true);
            if (getMsecondsSet() > 0) {
                setCounter(getCounter() + 1);
                setCounterInSet(getCounterInSet() + 1);
            }
            App.Companion.stopRingtone();
        }

        public final void tick() {
            // Runs before lastTick is updated, so checkAlert measures against the previous tick's
            // time.
            checkAlert();
            int msec = (int) (System.currentTimeMillis() - getLastTick());
            // Long gaps (e.g. the first tick) count as a single regular step
            if (msec > 200) {
                msec = 100;
            }
            // lastTick advances even while stopped, so the first running tick measures only from
            // the last tick and not from the pause.
            setLastTick(System.currentTimeMillis());
            if (isRunning()) {
                setMsecondsRep(getMsecondsRep() + msec);
                setMsecondsSet(getMsecondsSet() + msec);
                setMsecondsFull(getMsecondsFull() + msec);
            }
        }

        private Companion() {
        }

        public final String formatTime(int msec, boolean full) {
            // For example, 125430 ms gives minutes 2, seconds 5 and tenths 4, so "02:05.4" when
            // full and "02:05" otherwise; minutes do not wrap at 60.
            int minutes = (msec / 1000) / 60;
            int second = (msec / 1000) % 60;
            String it;
            if (full) {
                it = String.format("%02d:%02d.%01d", minutes, second, (msec / 100) % 10);
            } else {
                it = String.format("%02d:%02d", minutes, second);
            }
            return it;
        }
    }
}
