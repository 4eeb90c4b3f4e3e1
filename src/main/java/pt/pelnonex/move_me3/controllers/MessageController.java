/*
 * Fetches startup and warning messages through the shared MessageModel, running each fetch as a
 * task on the executor held by MoveMeApp. Each task turns the model's answer, or its exception,
 * into a CommunicationResult, and its onPostExecute hands that result unchanged to the caller's
 * Command. The two tasks treat an empty answer differently, so callers must handle NoResults
 * separately for each kind of request.
 */
package pt.pelnonex.move_me3.controllers;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

import pt.pelnonex.move_me3.MoveMeApp;
import pt.pelnonex.move_me3.datatypes.Message;
import pt.pelnonex.move_me3.manager.Command;
import pt.pelnonex.move_me3.manager.asynctask.AsyncTask;
import pt.pelnonex.move_me3.manager.asynctask.AsyncTaskExecutor;
import pt.pelnonex.move_me3.manager.communication.CommunicationResult;
import pt.pelnonex.move_me3.models.MessageModel;

public class MessageController {

    private final AsyncTaskExecutor asyncTaskExecutor;
    private final MessageModel messageModel;

    /**
     * The application context is cast to MoveMeApp to reach the shared executor; the model is
     * supplied by the caller and used by both tasks.
     */
    public MessageController(Context context, MessageModel messageModel) {
        this.messageModel = messageModel;
        this.asyncTaskExecutor = ((MoveMeApp) context.getApplicationContext()).getAsyncTaskExecutor();
    }

    public void getStartMessage(Command<List<Integer>> updateCommand) {
        asyncTaskExecutor.execute(new GetStartMessageTask(updateCommand));
    }

    public void getWarningMessages(Command<List<Message>> updateCommand) {
        asyncTaskExecutor.execute(new GetWarningMessagesTask(updateCommand));
    }


    private class GetStartMessageTask implements AsyncTask<List<Integer>> {

        private final Command<List<Integer>> updateCommand;

        public GetStartMessageTask(Command<List<Integer>> updateCommand) {
            this.updateCommand = updateCommand;
        }

        @Override
        public void onPostExecute(CommunicationResult<List<Integer>> result) {
            updateCommand.execute(result);
        }

        @Override
        public CommunicationResult<List<Integer>> doInBackground() {
            try {
                List<Integer> messageIds = messageModel.getStartMessage();
                // Only the first id decides the outcome: a first id of 0 or less gives NoResults,
                // and otherwise the whole list is passed on, so [3, 0] succeeds while [0, 7] gives
                // NoResults. A null or empty list throws here instead, and the final catch turns
                // that into Status.Exception rather than NoResults.
                if (messageIds.get(0) <= 0) {
                    return new CommunicationResult<>(CommunicationResult.Status.NoResults);
                }
                return new CommunicationResult<>(messageIds);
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

    private class GetWarningMessagesTask implements AsyncTask<List<Message>> {

        private final Command<List<Message>> updateCommand;

        public GetWarningMessagesTask(Command<List<Message>> updateCommand) {
            this.updateCommand = updateCommand;
        }

        @Override
        public void onPostExecute(CommunicationResult<List<Message>> result) {
            updateCommand.execute(result);
        }

        @Override
        public CommunicationResult<List<Message>> doInBackground() {
            try {
                List<Message> result = messageModel.getWarningMessages();
                // Unlike the other fetches here, only null means NoResults; an empty list is
                // returned as a successful result that holds no messages.
                if (result == null) {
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
