package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the Firebase JobDispatcher's JobService: the dispatcher creates it when a job's
 * window comes and calls onStartJob with the job.
 */
public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    void start(Context base, JobParameters job) {
        attachBaseContext(base);
        onCreate();
        onStartJob(job);
        onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
