/*
 * Registers and removes notifications and updates the messaging token, each through a task run on
 * the executor that MoveMeApp provides. Unlike the other controllers, it builds its own
 * NotificationModel from the context and city, so one instance serves a single city. Every task
 * calls the model in doInBackground and maps a null or empty reply to NoResults and each exception
 * type to a status. Its onPostExecute then gives the resulting CommunicationResult to the caller's
 * Command. Only the token task repackages its reply, adding the model's city to it.
 */
package pt.pelnonex.move_me3.controllers;

import android.content.Context;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

import pt.pelnonex.move_me3.MoveMeApp;
import pt.pelnonex.move_me3.datatypes.Notification;
import pt.pelnonex.move_me3.manager.Command;
import pt.pelnonex.move_me3.manager.asynctask.AsyncTask;
import pt.pelnonex.move_me3.manager.asynctask.AsyncTaskExecutor;
import pt.pelnonex.move_me3.manager.communication.CommunicationResult;
import pt.pelnonex.move_me3.models.NotificationModel;
import pt.pelnonex.move_me3.util.FirebaseMessagingService;

public class NotificationController {

    private final NotificationModel notificationModel;
    private final AsyncTaskExecutor asyncTaskExecutor;

    /**
     * The city goes only into the model, and the token task later reads it back through getCity.
     */
    public NotificationController(Context context, String city) {
        this.notificationModel = new NotificationModel(context, city);
        this.asyncTaskExecutor = ((MoveMeApp) context.getApplicationContext()).getAsyncTaskExecutor();
    }

    /**
     * Both tokens are passed on as given; the reply comes back only through updateCommand, never
     * as a return value.
     */
    public void setNotificationToken(String previousToken, String newToken, Command<FirebaseMessagingService.FirebaseSetNotificationTokenResponse> updateCommand) {
        asyncTaskExecutor.execute(new SetNotificationTokenTask(previousToken, newToken, updateCommand));
    }

    public void setNotification(Notification notification, Command<List<Integer>> updateCommand) {
        asyncTaskExecutor.execute(new SetNotificationTask(notification, updateCommand));
    }

    /**
     * Removal uses the same List<Integer> command type as registration, so a single Command can
     * handle both if it reads only the status and the list.
     */
    public void deleteNotification(Notification notification, Command<List<Integer>> updateCommand) {
        asyncTaskExecutor.execute(new DeleteNotificationTask(notification, updateCommand));
    }

    /**
     * The result pairs the model's result list with the city this controller was built for.
     */
    private class SetNotificationTokenTask implements AsyncTask<FirebaseMessagingService.FirebaseSetNotificationTokenResponse> {

        private final String prevToken, newToken;
        private final Command<FirebaseMessagingService.FirebaseSetNotificationTokenResponse> updateCommand;

        public SetNotificationTokenTask(String previousToken, String newToken, Command<FirebaseMessagingService.FirebaseSetNotificationTokenResponse> updateCommand) {
            this.updateCommand = updateCommand;
            this.prevToken = previousToken;
            this.newToken = newToken;
        }

        @Override
        public void onPostExecute(CommunicationResult<FirebaseMessagingService.FirebaseSetNotificationTokenResponse> result) {
            updateCommand.execute(result);
        }

        @Override
        public CommunicationResult<FirebaseMessagingService.FirebaseSetNotificationTokenResponse> doInBackground() {
            try {
                List<Integer> results = notificationModel.setNotificationToken(prevToken, newToken);
                // A null or empty result list gives NoResults, so a success result always carries
                // at least one result.
                if (results == null || results.size() == 0) {
                    return new CommunicationResult<>(CommunicationResult.Status.NoResults);
                }
                // The city list always holds exactly one entry, the model's city, and
                // Collections.singletonList makes it unmodifiable. For example, results [1] give a
                // response that holds [1] and a one-item list containing that city.
                return new CommunicationResult<>(new FirebaseMessagingService.FirebaseSetNotificationTokenResponse(results, Collections.singletonList(notificationModel.getCity())));
            } catch (IOException e) {
                // There is no separate timeout branch here: InterruptedIOException, which includes
                // socket timeouts, is an IOException and lands in this catch, so callers see
                // IOException for a timeout.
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

    /**
     * Registers one notification. A null or empty result list gives NoResults.
     */
    private class SetNotificationTask implements AsyncTask<List<Integer>> {

        private final Notification notification;
        private final Command<List<Integer>> updateCommand;

        public SetNotificationTask(Notification notification, Command<List<Integer>> updateCommand) {
            this.updateCommand = updateCommand;
            this.notification = notification;
        }

        @Override
        public void onPostExecute(CommunicationResult<List<Integer>> result) {
            updateCommand.execute(result);
        }

        @Override
        public CommunicationResult<List<Integer>> doInBackground() {
            try {
                // This is the caller's own Notification object, not a copy, so changes the caller
                // makes before this runs are what the model receives.
                List<Integer> results = notificationModel.setNotification(notification);
                if (results == null || results.size() == 0) {
                    return new CommunicationResult<>(CommunicationResult.Status.NoResults);
                }
                return new CommunicationResult<>(results);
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

    /**
     * Mirrors the registration task but calls the model's delete method, with the same NoResults
     * rule for a null or empty reply and the same status for each exception type.
     */
    private class DeleteNotificationTask implements AsyncTask<List<Integer>> {

        private final Notification notification;
        private final Command<List<Integer>> updateCommand;

        public DeleteNotificationTask(Notification notification, Command<List<Integer>> updateCommand) {
            this.updateCommand = updateCommand;
            this.notification = notification;
        }

        @Override
        public void onPostExecute(CommunicationResult<List<Integer>> result) {
            updateCommand.execute(result);
        }

        @Override
        public CommunicationResult<List<Integer>> doInBackground() {
            try {
                List<Integer> results = notificationModel.deleteNotification(notification);
                if (results == null || results.size() == 0) {
                    return new CommunicationResult<>(CommunicationResult.Status.NoResults);
                }
                return new CommunicationResult<>(results);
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
