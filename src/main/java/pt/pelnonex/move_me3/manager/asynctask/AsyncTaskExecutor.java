/*
 * Runs AsyncTask work on one shared pool of 16 worker threads and delivers each result back on the
 * main thread through a Handler bound to the main Looper. The executor instance is created on the
 * first request and reused for every later one.
 */
package pt.pelnonex.move_me3.manager.asynctask;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pt.pelnonex.move_me3.manager.communication.CommunicationResult;

public class AsyncTaskExecutor {

    private final static int N_THREADS = 16;

    private final ExecutorService executorService;

    private final Handler uiHandler;
    private static AsyncTaskExecutor asyncTaskExecutor;

    private AsyncTaskExecutor() {
        this.executorService = Executors.newFixedThreadPool(N_THREADS);
        this.uiHandler = new Handler(Looper.getMainLooper());
    }

    public static AsyncTaskExecutor createOrGetAsyncTaskExecutor() {
        if(asyncTaskExecutor == null) {
            asyncTaskExecutor = new AsyncTaskExecutor();
        }
        return asyncTaskExecutor;
    }

    /**
     * doInBackground runs on a pool thread, and onPostExecute is posted to the main thread only if
     * the pool has not been shut down by then, so a task that finishes after shutdown drops its
     * result.
     */
    public <T> void execute(AsyncTask<T> asyncTask) {
        executorService.execute(() -> {
            CommunicationResult<T> result = asyncTask.doInBackground();
            if (!executorService.isShutdown()) {
                uiHandler.post(() -> asyncTask.onPostExecute(result));
            }
        });
    }

}
