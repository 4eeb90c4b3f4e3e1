/*
 * Fetches one vehicle, identified by provider, vehicle number and trip identifier, on the
 * application's shared executor and reports it through a Command. getVehicle only queues a
 * GetVehicleTask. The task's doInBackground asks the supplied VehicleModel and maps the outcome to
 * a CommunicationResult, and its onPostExecute forwards that result unchanged.
 */
package pt.pelnonex.move_me3.controllers;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

import pt.pelnonex.move_me3.MoveMeApp;
import pt.pelnonex.move_me3.datatypes.Vehicle;
import pt.pelnonex.move_me3.manager.Command;
import pt.pelnonex.move_me3.manager.asynctask.AsyncTask;
import pt.pelnonex.move_me3.manager.asynctask.AsyncTaskExecutor;
import pt.pelnonex.move_me3.manager.communication.CommunicationResult;
import pt.pelnonex.move_me3.models.VehicleModel;

public class VehicleController {
    private final VehicleModel vehicleModel;
    private final AsyncTaskExecutor asyncTaskExecutor;

    /**
     * The model comes from the caller; the context is used only to reach the MoveMeApp executor,
     * and the cast throws if the application is another class.
     */
    public VehicleController(Context context, VehicleModel vehicleModel) {
        this.vehicleModel = vehicleModel;
        this.asyncTaskExecutor = ((MoveMeApp) context.getApplicationContext()).getAsyncTaskExecutor();
    }

    public void getVehicle(final String provider, int vehicleNum, final String tripIdentifier, Command<Vehicle> updateCommand) {
        asyncTaskExecutor.execute(new GetVehicleTask(provider, vehicleNum, tripIdentifier, updateCommand));
    }

    private class GetVehicleTask implements AsyncTask<Vehicle> {
        private final Command<Vehicle> updateCommand;
        private final String provider;
        private final int vehicleNum;
        private final String tripIdentifier;

        public GetVehicleTask(final String provider, int vehicleNum, final String tripIdentifier, Command<Vehicle> updateCommand) {
            this.updateCommand = updateCommand;
            this.provider = provider;
            this.vehicleNum = vehicleNum;
            this.tripIdentifier = tripIdentifier;
        }

        @Override
        public void onPostExecute(CommunicationResult<Vehicle> result) {
            updateCommand.execute(result);
        }

        @Override
        public CommunicationResult<Vehicle> doInBackground() {
            CommunicationResult<Vehicle> result;
            try {
                Vehicle vehicle = vehicleModel.getVehicle(provider, vehicleNum, tripIdentifier);
                if(vehicle != null) {
                    result = new CommunicationResult<>(vehicle);
                }else{
                    // A null vehicle is reported as IOException rather than NoResults, so the
                    // caller sees it the same way as a failed connection.
                    result = new CommunicationResult<>(CommunicationResult.Status.IOException);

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
