/*
 * Requests passing times and trip estimates through the shared PassingInfoModel, each as a task on
 * the executor from MoveMeApp. Each task's doInBackground calls the model, maps a null or empty
 * reply to NoResults, and maps each exception type to a status after printing its stack trace. Its
 * onPostExecute then gives the CommunicationResult to the caller's Command. The stop passing-times
 * request wraps its list in PassingInfoControllerResponse together with the stop it asked about.
 * The map and estimated-trip requests return the bare list, and unlike it they report timeouts as
 * TimeoutException.
 */
package pt.pelnonex.move_me3.controllers;

import android.content.Context;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

import pt.pelnonex.move_me3.MoveMeApp;
import pt.pelnonex.move_me3.datatypes.MapPassingInfo;
import pt.pelnonex.move_me3.datatypes.PassingInfo;
import pt.pelnonex.move_me3.datatypes.Place;
import pt.pelnonex.move_me3.manager.Command;
import pt.pelnonex.move_me3.manager.asynctask.AsyncTask;
import pt.pelnonex.move_me3.manager.asynctask.AsyncTaskExecutor;
import pt.pelnonex.move_me3.manager.communication.CommunicationResult;
import pt.pelnonex.move_me3.models.PassingInfoModel;

public class PassingInfoController {

    private final AsyncTaskExecutor asyncTaskExecutor;
    private final PassingInfoModel passingInfoModel;

    public PassingInfoController(Context context, PassingInfoModel passingInfoModel) {
        this.passingInfoModel = passingInfoModel;
        this.asyncTaskExecutor = ((MoveMeApp) context.getApplicationContext()).getAsyncTaskExecutor();
    }

    /**
     * The reply carries this same stop object back, so a receiver that sends several requests can
     * match each reply to its stop.
     */
    public void getPassingTimes(Place stop, Command<PassingInfoControllerResponse> updateCommand) {
        asyncTaskExecutor.execute(new GetPassingTimesTask(stop, updateCommand));
    }

    /**
     * All four values are stored as given and passed to the model in this order; the two ids are
     * primitive longs, so neither can be null.
     */
    public void getEstimatedTrip(String provider, long lineId, String lineDirection, long stopId, Command<List<PassingInfo>> updateCommand) {
        asyncTaskExecutor.execute(new GetEstimatedTripTask(provider, lineId, lineDirection, stopId, updateCommand));
    }

    public void getMapPassingTimes(Place stop, Command<List<MapPassingInfo>> updateCommand) {
        asyncTaskExecutor.execute(new GetMapPassingTimesTask(stop, updateCommand));
    }

    /**
     * Each task instance serves one request, keeping its stop and command until the executor runs
     * it.
     */
    private class GetPassingTimesTask implements AsyncTask<PassingInfoControllerResponse> {

        private final Command<PassingInfoControllerResponse> command;
        private final Place stop;

        public GetPassingTimesTask(Place stop, Command<PassingInfoControllerResponse> updateCommand) {
            this.stop = stop;
            this.command = updateCommand;
        }

        @Override
        public void onPostExecute(CommunicationResult<PassingInfoControllerResponse> result) {
            command.execute(result);
        }

        @Override
        public CommunicationResult<PassingInfoControllerResponse> doInBackground() {
            try {
                List<PassingInfo> response = passingInfoModel.getPassingTimes(stop);
                if (response == null || response.size() <= 0) {
                    return new CommunicationResult<>(CommunicationResult.Status.NoResults);
                }
                // The requested stop travels with the list because the Command receives only the
                // result, not the arguments of the request.
                return new CommunicationResult<>(new PassingInfoControllerResponse(stop, response));
            } catch (IOException e) {
                e.printStackTrace();
                return new CommunicationResult<>(CommunicationResult.Status.IOException);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                return new CommunicationResult<>(CommunicationResult.Status.XmlPullParserException);
            } catch (JSONException e) {
                e.printStackTrace();
                return new CommunicationResult<>(CommunicationResult.Status.JSONException);
            } catch (Exception e) {
                e.printStackTrace();
                return new CommunicationResult<>(CommunicationResult.Status.Exception);
            }
        }

    }

    /**
     * Same flow as GetPassingTimesTask, but the model's map list is returned without being paired
     * with the stop.
     */
    private class GetMapPassingTimesTask implements AsyncTask<List<MapPassingInfo>> {

        private final Command<List<MapPassingInfo>> command;
        private final Place stop;

        public GetMapPassingTimesTask(Place stop, Command<List<MapPassingInfo>> updateCommand) {
            this.stop = stop;
            this.command = updateCommand;
        }

        @Override
        public void onPostExecute(CommunicationResult<List<MapPassingInfo>> result) {
            command.execute(result);
        }

        @Override
        public CommunicationResult<List<MapPassingInfo>> doInBackground() {
            try {
                List<MapPassingInfo> response = passingInfoModel.getMapPassingTimes(stop);
                // size() <= 0 is just the empty test, so null or empty gives NoResults.
                if (response == null || response.size() <= 0) {
                    return new CommunicationResult<>(CommunicationResult.Status.NoResults);
                }
                return new CommunicationResult<>(response);
            } catch (InterruptedIOException e) {
                e.printStackTrace();
                return new CommunicationResult<>(CommunicationResult.Status.TimeoutException);
            } catch (IOException e) {
                e.printStackTrace();
                return new CommunicationResult<>(CommunicationResult.Status.IOException);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                return new CommunicationResult<>(CommunicationResult.Status.XmlPullParserException);
            } catch (JSONException e) {
                e.printStackTrace();
                return new CommunicationResult<>(CommunicationResult.Status.JSONException);
            } catch (Exception e) {
                e.printStackTrace();
                return new CommunicationResult<>(CommunicationResult.Status.Exception);
            }
        }

    }

    private class GetEstimatedTripTask implements AsyncTask<List<PassingInfo>> {

        private final Command<List<PassingInfo>> command;
        private final String provider;
        private final String lineDirection;
        private final long lineId;
        private final long stopId;

        public GetEstimatedTripTask(String provider, long lineId, String lineDirection, long stopId, Command<List<PassingInfo>> updateCommand) {
            this.provider = provider;
            this.lineId = lineId;
            this.lineDirection = lineDirection;
            this.stopId = stopId;
            this.command = updateCommand;
        }

        @Override
        public void onPostExecute(CommunicationResult<List<PassingInfo>> result) {
            command.execute(result);
        }

        @Override
        public CommunicationResult<List<PassingInfo>> doInBackground() {
            try {
                List<PassingInfo> response = passingInfoModel.getEstimatedTrip(provider, lineId, lineDirection, stopId);
                // Same NoResults rule for a null or empty reply; a non-empty list is passed on
                // whole.
                if (response == null || response.size() == 0) {
                    return new CommunicationResult<>(CommunicationResult.Status.NoResults);
                }
                return new CommunicationResult<>(response);
            } catch (InterruptedIOException e) {
                e.printStackTrace();
                return new CommunicationResult<>(CommunicationResult.Status.TimeoutException);
            } catch (IOException e) {
                e.printStackTrace();
                return new CommunicationResult<>(CommunicationResult.Status.IOException);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                return new CommunicationResult<>(CommunicationResult.Status.XmlPullParserException);
            } catch (JSONException e) {
                e.printStackTrace();
                return new CommunicationResult<>(CommunicationResult.Status.JSONException);
            } catch (Exception e) {
                e.printStackTrace();
                return new CommunicationResult<>(CommunicationResult.Status.Exception);
            }
        }

    }

    /**
     * This is a non-static inner class, so creating one needs an instance of
     * PassingInfoController. Both fields are final, but the list is the model's own, not a copy.
     */
    public class PassingInfoControllerResponse {
        public final Place requested;
        public final List<PassingInfo> value;

        public PassingInfoControllerResponse(Place requested, List<PassingInfo> value) {
            this.requested = requested;
            this.value = value;
        }
    }

}
