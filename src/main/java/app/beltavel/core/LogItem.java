/*
 * Immutable record of one timer snapshot: a name, the overall rep counter, the set number and the
 * count within that set, and the elapsed milliseconds for the set and for the whole session.
 * Timer.restoreFromLog reads these fields back into the running timer. Equality, hashing and the
 * text form all cover the same six fields, so items built from equal arguments compare equal and
 * hash alike.
 */
package app.beltavel.core;

import java.util.Objects;

public final class LogItem {
    private final int counter;
    private final int counterInSet;
    private final int counterSet;
    private final int msecondsFull;
    private final int msecondsSet;
    private final String name;

    /**
     * Argument order differs from field order: counterSet comes before counterInSet, and
     * msecondsSet before msecondsFull, so positional callers must follow this order.
     */
    public LogItem(String name, int counter, int counterSet, int counterInSet, int msecondsSet, int msecondsFull) {
        this.name = name;
        this.counter = counter;
        this.counterSet = counterSet;
        this.counterInSet = counterInSet;
        this.msecondsSet = msecondsSet;
        this.msecondsFull = msecondsFull;
    }

    public final String getName() {
        return this.name;
    }

    public final int getCounter() {
        return this.counter;
    }

    public final int getCounterSet() {
        return this.counterSet;
    }

    public final int getCounterInSet() {
        return this.counterInSet;
    }

    public final int getMsecondsSet() {
        return this.msecondsSet;
    }

    public final int getMsecondsFull() {
        return this.msecondsFull;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LogItem)) {
            return false;
        }
        LogItem logItem = (LogItem) other;
        // Objects.equals counts two null names as equal, so a null name does not break
        // equality.
        return Objects.equals(this.name, logItem.name) && this.counter == logItem.counter && this.counterSet == logItem.counterSet && this.counterInSet == logItem.counterInSet && this.msecondsSet == logItem.msecondsSet && this.msecondsFull == logItem.msecondsFull;
    }

    @Override
    public int hashCode() {
        String str = this.name;
        // Polynomial hash with multiplier 31 over exactly the fields equals compares, using 0 for
        // a null name, so equal items give equal hashes; int overflow simply wraps.
        return ((((((((((str != null ? str.hashCode() : 0) * 31) + this.counter) * 31) + this.counterSet) * 31) + this.counterInSet) * 31) + this.msecondsSet) * 31) + this.msecondsFull;
    }

    @Override
    public String toString() {
        return "LogItem(name=" + this.name + ", counter=" + this.counter + ", counter_set=" + this.counterSet + ", counter_in_set=" + this.counterInSet + ", mseconds_set=" + this.msecondsSet + ", mseconds_full=" + this.msecondsFull + ")";
    }
}
