package org.solvonex.recognizer;

import android.os.Handler;
import android.os.Looper;

/**
 * Main-thread handler that background tasks post their results to. It outlives a configuration
 * change: the old activity detaches it and the new one attaches itself.
 */
public class TaskHandler extends Handler {

    /** The activity results are delivered to; null while none is attached. */
    protected BackgroundTaskActivity activity;

    public TaskHandler(BackgroundTaskActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    public void attach(BackgroundTaskActivity activity) {
        this.activity = activity;
    }

    /** Detaches only the given activity, so a newer one that already attached stays. */
    public void detach(BackgroundTaskActivity activity) {
        if (this.activity == activity) {
            this.activity = null;
        }
    }
}
