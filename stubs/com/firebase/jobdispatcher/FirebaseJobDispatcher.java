package com.firebase.jobdispatcher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Firebase JobDispatcher (it needs Google Play services): holds the scheduled
 * jobs by tag and, when a job's window comes, creates its JobService on the main looper and calls
 * onStartJob; a recurring job is then held for its next window.
 */
public class FirebaseJobDispatcher {

    private static final Map<String, Runnable> scheduled = new HashMap<String, Runnable>();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private final Context context;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.context = driver.context;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void mustSchedule(final Job job) {
        if (job.service == null || job.tag == null) {
            throw new ScheduleFailedException("a job needs a service and a tag");
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                synchronized (scheduled) {
                    if (scheduled.get(job.tag) != this) {
                        return;
                    }
                    if (job.recurring) {
                        handler.postDelayed(this, job.trigger.windowStart * 1000L);
                    } else {
                        scheduled.remove(job.tag);
                    }
                }
                try {
                    job.service.newInstance().start(context, job);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        synchronized (scheduled) {
            Runnable old = scheduled.put(job.tag, run);
            if (old != null) {
                handler.removeCallbacks(old);
            }
            handler.postDelayed(run, job.trigger.windowStart * 1000L);
        }
    }

    /** Returns 0, as a successful cancel does, whether or not a job was held under the tag. */
    public int cancel(String tag) {
        synchronized (scheduled) {
            Runnable old = scheduled.remove(tag);
            if (old != null) {
                handler.removeCallbacks(old);
            }
        }
        return 0;
    }

    public static class ScheduleFailedException extends RuntimeException {
        public ScheduleFailedException(String message) {
            super(message);
        }
    }
}
