/*
 * Runs three trip queries through the application's shared executor: trips of a line for a
 * direction and schedule, trips for a passing time, and planned journeys for a Request. Each
 * public method wraps its arguments in a private AsyncTask and returns at once. doInBackground
 * asks the TripModel, turns a null or empty list into NoResults and exceptions into statuses, and
 * onPostExecute forwards the result to the Command. The TripModel is supplied by whoever creates
 * the controller.
 */
package pt.pelnonex.move_me3.controllers;

import android.content.Context;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

import pt.pelnonex.move_me3.MoveMeApp;
import pt.pelnonex.move_me3.datatypes.PlanTrip;
import pt.pelnonex.move_me3.datatypes.Request;
import pt.pelnonex.move_me3.datatypes.Trip;
import pt.pelnonex.move_me3.manager.Command;
import pt.pelnonex.move_me3.manager.asynctask.AsyncTask;
import pt.pelnonex.move_me3.manager.asynctask.AsyncTaskExecutor;
import pt.pelnonex.move_me3.manager.communication.CommunicationResult;
import pt.pelnonex.move_me3.models.TripModel;

public class TripController {
    private final TripModel tripModel;
    private final AsyncTaskExecutor asyncTaskExecutor;

    /**
     * The context is used only to reach the MoveMeApp executor; any other application class makes
     * the cast throw.
     */
    public TripController(Context context, TripModel tripModel) {
        this.tripModel = tripModel;
        this.asyncTaskExecutor = ((MoveMeApp) context.getApplicationContext()).getAsyncTaskExecutor();
    }

    public void getTripsByLine(long lineId, String dir, String scheds, Command<List<Trip>> updateCommand) {
        asyncTaskExecutor.execute(new GetTripsByLineTask(lineId, dir, scheds, updateCommand));
    }

    public void getTrip(String passingTime, Command<List<Trip>> updateCommand) {
        asyncTaskExecutor.execute(new GetTripTask(passingTime, updateCommand));
    }

    public void calculateTrip(Request currentRequest, Command<List<PlanTrip>> updateCommand) {
        asyncTaskExecutor.execute(new CalculateTripTask(currentRequest, updateCommand));
    }

    private class GetTripsByLineTask implements AsyncTask<List<Trip>> {
        private final long lindeId;
        private final String dir;
        private final String scheds;
        private final Command<List<Trip>> command;

        public GetTripsByLineTask(final long lindeId, final String dir, final String scheds, Command<List<Trip>> updateCommand) {
            this.lindeId = lindeId;
            this.dir = dir;
            this.scheds = scheds;
            this.command = updateCommand;
        }

        @Override
        public void onPostExecute(CommunicationResult<List<Trip>> result) {
            command.execute(result);
        }

        @Override
        public CommunicationResult<List<Trip>> doInBackground() {
            CommunicationResult<List<Trip>> result;
            try {
                List<Trip> trips = tripModel.getTripsByLine(lindeId, dir, scheds);
                // Null and an empty list are both reported as NoResults, so a successful result
                // always carries at least one trip.
                if (trips != null && trips.size() != 0) {
                    result = new CommunicationResult<>(trips);
                } else {
                    result = new CommunicationResult<>(CommunicationResult.Status.NoResults);
                }
            } catch (InterruptedIOException ioException) {
                result = new CommunicationResult<>(CommunicationResult.Status.TimeoutException);
            } catch (Exception exception) {
                result = new CommunicationResult<>(CommunicationResult.Status.Exception);
            }

            return result;
        }
    }

    private class GetTripTask implements AsyncTask<List<Trip>> {
        private final String passingTime;
        private final Command<List<Trip>> command;

        public GetTripTask(final String passingTime, Command<List<Trip>> updateCommand) {
            this.passingTime = passingTime;
            this.command = updateCommand;
        }

        @Override
        public void onPostExecute(CommunicationResult<List<Trip>> result) {
            command.execute(result);
        }

        @Override
        public CommunicationResult<List<Trip>> doInBackground() {
            CommunicationResult<List<Trip>> result;
            try {
                List<Trip> trips = tripModel.getTrip(passingTime);
                // Same rule as the line query: an empty list is NoResults, never a success with
                // nothing in it.
                if (trips != null && trips.size() != 0) {
                    result = new CommunicationResult<>(trips);
                } else {
                    result = new CommunicationResult<>(CommunicationResult.Status.NoResults);
                }
            } catch (IOException ioException) {
                result = new CommunicationResult<>(CommunicationResult.Status.IOException);
            } catch (XmlPullParserException xmlPullParserException) {
                result = new CommunicationResult<>(CommunicationResult.Status.XmlPullParserException);
            } catch (JSONException jsonException) {
                result = new CommunicationResult<>(CommunicationResult.Status.JSONException);
            } catch (Exception exception) {
                result = new CommunicationResult<>(CommunicationResult.Status.Exception);
            }
            return result;
        }
    }

    private class CalculateTripTask implements AsyncTask<List<PlanTrip>> {
        private final Request request;
        private final Command<List<PlanTrip>> command;

        public CalculateTripTask(Request request, Command<List<PlanTrip>> updateCommand) {
            this.request = request;
            this.command = updateCommand;
        }

        @Override
        public void onPostExecute(CommunicationResult<List<PlanTrip>> result) {
            command.execute(result);
        }

        @Override
        public CommunicationResult<List<PlanTrip>> doInBackground() {
            CommunicationResult<List<PlanTrip>> result;
            try {
                List<PlanTrip> planTrips = tripModel.calculateTrip(request);
                // An empty plan list is also NoResults, so a request with no route and a null from
                // the model look the same to the caller.
                if (planTrips != null && planTrips.size() != 0) {
                    result = new CommunicationResult<>(planTrips);
                } else {
                    result = new CommunicationResult<>(CommunicationResult.Status.NoResults);
                }
            } catch (IOException ioException) {
                result = new CommunicationResult<>(CommunicationResult.Status.IOException);
            } catch (XmlPullParserException xmlPullParserException) {
                result = new CommunicationResult<>(CommunicationResult.Status.XmlPullParserException);
            } catch (JSONException jsonException) {
                result = new CommunicationResult<>(CommunicationResult.Status.JSONException);
            } catch (Exception exception) {
                result = new CommunicationResult<>(CommunicationResult.Status.Exception);
            }
            return result;
        }
    }

}
