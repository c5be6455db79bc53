package loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * A loader that runs loadInBackground off the main thread and delivers its result once.
 */
public abstract class BaseAsyncLoader<T> extends AsyncTaskLoader<T> {

    public BaseAsyncLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // Every start loads again; no earlier result is delivered from memory here.
        forceLoad();
    }
}
