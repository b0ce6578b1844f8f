package com.firebase.jobdispatcher;

/**
 * Stand-in for the Firebase JobDispatcher's JobParameters: what a started job is told.
 */
public interface JobParameters {

    String getTag();
}
