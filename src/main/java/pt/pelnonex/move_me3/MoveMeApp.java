/*
 * Application subclass whose only member returns the AsyncTaskExecutor from
 * AsyncTaskExecutor.createOrGetAsyncTaskExecutor on each call.
 */
package pt.pelnonex.move_me3;

import android.app.Application;

import pt.pelnonex.move_me3.manager.asynctask.AsyncTaskExecutor;

public class MoveMeApp extends Application {
    public AsyncTaskExecutor getAsyncTaskExecutor() {
        return AsyncTaskExecutor.createOrGetAsyncTaskExecutor();
    }
}
