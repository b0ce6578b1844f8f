package com.firebase.jobdispatcher;

/**
 * Stand-in for the Firebase JobDispatcher's Trigger: an execution window in seconds from when the
 * job is scheduled.
 */
public final class Trigger {

    final int windowStart;
    final int windowEnd;

    private Trigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger(windowStart, windowEnd);
    }
}
