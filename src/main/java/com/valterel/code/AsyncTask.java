package com.valterel.code;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * Minimal replacement for android.os.AsyncTask: runs doInBackground on a shared
 * cached thread pool and delivers the result to onPostExecute on the main thread.
 */
public abstract class AsyncTask<Params, Progress, Result> { // Progress is not used.

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private final Handler handler = new Handler(Looper.getMainLooper());

    @SafeVarargs
    public final void execute(Params... params) {
        // onPreExecute runs synchronously on the calling thread, before the background work is
        // queued.
        onPreExecute();
        EXECUTOR.execute(() -> {
            Result result = doInBackground(params);
            // The result is posted to the main looper, so onPostExecute always runs on the UI
            // thread.
            handler.post(() -> onPostExecute(result));
        });
    }

    protected void onPreExecute() {}
    protected abstract Result doInBackground(Params... params);
    protected void onPostExecute(Result result) {}
}
