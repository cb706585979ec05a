package org.solvonex.recognizer;

import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Activity that runs tasks off the UI thread, one at a time, optionally behind a progress dialog.
 * Tasks report back through {@link #handler}, which is kept across configuration changes.
 */
public abstract class BackgroundTaskActivity extends AppCompatActivity {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "background-task");
        t.setDaemon(true);
        return t;
    });

    protected TaskHandler handler;

    private ProgressDialog progressDialog;

    private boolean useProgressDialog = true;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a configuration change the previous instance's handler is taken over, so results
        // of tasks still running are delivered to this instance.
        handler = (TaskHandler) getLastCustomNonConfigurationInstance();
        if (handler == null) {
            handler = createHandler();
        }
        handler.attach(this);
        activityOnCreate(savedInstanceState);
    }

    @Override
    @SuppressWarnings("deprecation")
    public Object onRetainCustomNonConfigurationInstance() {
        return handler;
    }

    protected void activityOnCreate(Bundle savedInstanceState) {
    }

    protected void activityOnDestroy() {
    }

    protected TaskHandler createHandler() {
        return new TaskHandler(this);
    }

    @Override
    protected void onDestroy() {
        activityOnDestroy();
        handler.detach(this);
        dismissProgressDialog();
        super.onDestroy();
    }

    /** Runs the task on a background thread, after showing the progress dialog when it is enabled. */
    public void submitTask(Runnable task, String progressMessage) {
        if (useProgressDialog) {
            showProgressDialog(progressMessage);
        }
        EXECUTOR.execute(task);
    }

    public void showProgressDialog(String message) {
        if (isFinishing()) {
            return;
        }
        dismissProgressDialog();
        progressDialog = ProgressDialog.show(this, "", message, true);
    }

    public void showProgressDialog(int messageId) {
        showProgressDialog(getString(messageId));
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    public void setUseProgressDialog(boolean useProgressDialog) {
        this.useProgressDialog = useProgressDialog;
    }
}
