/*
 * Two-step task contract: doInBackground produces a CommunicationResult, which AsyncTaskExecutor
 * later hands to onPostExecute.
 */
package pt.pelnonex.move_me3.manager.asynctask;

import pt.pelnonex.move_me3.manager.communication.CommunicationResult;

public interface AsyncTask<T> {

    CommunicationResult<T> doInBackground();

    void onPostExecute(CommunicationResult<T> result);
}
