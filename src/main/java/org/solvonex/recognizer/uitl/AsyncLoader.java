package org.solvonex.recognizer.uitl;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Loader that runs {@link #loadData()} in the background and delivers its data, or the exception
 * it threw, as a {@link LoaderResult}. Subclasses free replaced results in
 * {@link #releaseResult(LoaderResult)} and decide with {@link #isActive(LoaderResult)} whether a
 * kept result is delivered again on restart instead of loading anew.
 */
public abstract class AsyncLoader<T> extends AsyncTaskLoader<LoaderResult<T>> {

    private LoaderResult<T> result;

    public AsyncLoader(Context context) {
        super(context);
    }

    protected abstract T loadData();

    protected abstract void releaseResult(LoaderResult<T> result);

    protected abstract boolean isActive(LoaderResult<T> result);

    @Override
    public LoaderResult<T> loadInBackground() {
        try {
            return new LoaderResult<T>(loadData(), null);
        } catch (Exception e) {
            return new LoaderResult<T>(null, e);
        }
    }

    @Override
    public void deliverResult(LoaderResult<T> data) {
        if (isReset()) {
            if (data != null) {
                releaseResult(data);
            }
            return;
        }
        LoaderResult<T> old = result;
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        if (old != null && old != data) {
            releaseResult(old);
        }
    }

    @Override
    protected void onStartLoading() {
        if (result != null && isActive(result)) {
            deliverResult(result);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(LoaderResult<T> data) {
        if (data != null) {
            releaseResult(data);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (result != null) {
            releaseResult(result);
            result = null;
        }
    }
}
