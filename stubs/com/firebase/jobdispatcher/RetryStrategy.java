package com.firebase.jobdispatcher;

/**
 * Stand-in for the Firebase JobDispatcher's RetryStrategy; a job that asks to be retried is run
 * again at its next window.
 */
public final class RetryStrategy {

    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy();

    private RetryStrategy() {
    }
}
