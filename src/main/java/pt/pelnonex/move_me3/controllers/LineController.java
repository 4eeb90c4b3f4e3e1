/*
 * Loads transit lines without returning them directly: each public method wraps its arguments in a
 * task and hands it to the app-wide executor taken from MoveMeApp. The task's doInBackground calls
 * the shared LineModel and turns the outcome into a CommunicationResult that holds either the list
 * or a failure Status. Its onPostExecute then passes that result unchanged to the caller's
 * Command. Callers must check the status before using the value, because every failure arrives as
 * a status rather than as a thrown exception.
 */
package pt.pelnonex.move_me3.controllers;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

import pt.pelnonex.move_me3.MoveMeApp;
import pt.pelnonex.move_me3.datatypes.Line;
import pt.pelnonex.move_me3.manager.Command;
import pt.pelnonex.move_me3.manager.asynctask.AsyncTask;
import pt.pelnonex.move_me3.manager.asynctask.AsyncTaskExecutor;
import pt.pelnonex.move_me3.manager.communication.CommunicationResult;
import pt.pelnonex.move_me3.models.LineModel;

public class LineController {

    private final AsyncTaskExecutor asyncTaskExecutor;
    private final LineModel lineModel;

    /**
     * The application context must be a MoveMeApp, or the cast throws ClassCastException; the
     * executor is fetched once and used for both kinds of request.
     */
    public LineController(Context context, LineModel lineModel) {
        this.lineModel = lineModel;
        this.asyncTaskExecutor = ((MoveMeApp) context.getApplicationContext()).getAsyncTaskExecutor();
    }

    public void getLinesByProvider(String provider, Command<List<Line>> updateCommand) {
        asyncTaskExecutor.execute(new GetLinesByProviderTask(provider, updateCommand));
    }

    /**
     * The map is stored by reference and not copied, so changing it before the task reads it in
     * doInBackground changes what the model receives.
     */
    public void getUpdatedLineIds(HashMap<String, ArrayList<String>> providerLines, Command<List<Line>> updateCommand) {
        asyncTaskExecutor.execute(new GetUpdatedLineIdsTask(providerLines, updateCommand));
    }

    private class GetLinesByProviderTask implements AsyncTask<List<Line>> {

        private final Command<List<Line>> updateCommand;
        private final String provider;

        public GetLinesByProviderTask(String provider, Command<List<Line>> updateCommand) {
            this.updateCommand = updateCommand;
            this.provider = provider;
        }

        @Override
        public void onPostExecute(CommunicationResult<List<Line>> result) {
            updateCommand.execute(result);
        }

        @Override
        public CommunicationResult<List<Line>> doInBackground() {
            try {
                List<Line> result = lineModel.getLinesByProvider(provider);
                // size() <= 0 is just the empty test, so null and empty both give NoResults; for
                // example, an empty reply for a provider reaches the caller as NoResults with no
                // list.
                if (result == null || result.size() <= 0) {
                    return new CommunicationResult<>(CommunicationResult.Status.NoResults);
                }
                return new CommunicationResult<>(result);
            } catch (IOException e) {
                return new CommunicationResult<>(CommunicationResult.Status.IOException);
            } catch (XmlPullParserException e) {
                return new CommunicationResult<>(CommunicationResult.Status.XmlPullParserException);
            } catch (JSONException e) {
                return new CommunicationResult<>(CommunicationResult.Status.JSONException);
            } catch (Exception e) {
                return new CommunicationResult<>(CommunicationResult.Status.Exception);
            }

        }
    }

    private class GetUpdatedLineIdsTask implements AsyncTask<List<Line>> {

        private final HashMap<String, ArrayList<String>> providerLines;
        private final Command<List<Line>> command;

        public GetUpdatedLineIdsTask(HashMap<String, ArrayList<String>> providerLines, Command<List<Line>> updateCommand) {
            this.providerLines = providerLines;
            this.command = updateCommand;
        }

        @Override
        public void onPostExecute(CommunicationResult<List<Line>> result) {
            command.execute(result);
        }

        @Override
        public CommunicationResult<List<Line>> doInBackground() {
            try {
                List<Line> result = lineModel.getUpdatedLineIds(providerLines);
                // Same rule as the provider lookup: a null or empty reply becomes NoResults, and a
                // non-empty list is passed on whole.
                if (result == null || result.size() == 0) {
                    return new CommunicationResult<>(CommunicationResult.Status.NoResults);
                }
                return new CommunicationResult<>(result);
            } catch (IOException e) {
                return new CommunicationResult<>(CommunicationResult.Status.IOException);
            } catch (XmlPullParserException e) {
                return new CommunicationResult<>(CommunicationResult.Status.XmlPullParserException);
            } catch (JSONException e) {
                return new CommunicationResult<>(CommunicationResult.Status.JSONException);
            } catch (Exception e) {
                return new CommunicationResult<>(CommunicationResult.Status.Exception);
            }

        }
    }
}
