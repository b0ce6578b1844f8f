package com.firebase.jobdispatcher;

import android.content.Context;

/**
 * Stand-in for the Firebase JobDispatcher's GooglePlayDriver (Google Play services' scheduler is
 * not to be had): it only hands the app's context to the dispatcher, which runs jobs itself.
 */
public class GooglePlayDriver {

    final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }
}
