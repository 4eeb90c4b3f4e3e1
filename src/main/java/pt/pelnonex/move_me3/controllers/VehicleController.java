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

/**
 * Looks up a single vehicle through the VehicleModel passed in, as a task on the app-wide
 * executor. The result reaches the caller through the Command.
 */
public class VehicleController {
    private final VehicleModel vehicleModel;
    private final AsyncTaskExecutor asyncTaskExecutor;

    public VehicleController(Context context, VehicleModel vehicleModel) {
        this.vehicleModel = vehicleModel;
        // The application context must be a MoveMeApp, or this cast throws ClassCastException.
        this.asyncTaskExecutor = ((MoveMeApp) context.getApplicationContext()).getAsyncTaskExecutor();
    }

    public void getVehicle(final String vehiclePrefix, int vehicleNum, final String operator, Command<Vehicle> updateCommand) {
        GetVehicleTask getVehicleTask = new GetVehicleTask(vehiclePrefix, vehicleNum, operator, updateCommand);
        asyncTaskExecutor.execute(getVehicleTask);
    }

    private class GetVehicleTask implements AsyncTask<Vehicle> {
        private final Command<Vehicle> updateCommand;
        private final String vehiclePrefix;
        private final int vehicleNum;
        private final String operator;

        public GetVehicleTask(final String vehiclePrefix, int vehicleNum, final String operator, Command<Vehicle> updateCommand) {
            this.updateCommand = updateCommand;
            this.vehiclePrefix = vehiclePrefix;
            this.vehicleNum = vehicleNum;
            this.operator = operator;
        }

        @Override
        public void onPostExecute(CommunicationResult<Vehicle> result) {
            updateCommand.execute(result);
        }

        @Override
        public CommunicationResult<Vehicle> doInBackground() {
            CommunicationResult<Vehicle> result;
            try {
                Vehicle vehicle = vehicleModel.getVehicle(vehiclePrefix, vehicleNum, operator);
                // A null vehicle is reported as IOException, not NoResults. A null lookup and a
                // network failure therefore share the same status.
                if(vehicle != null) {
                    result = new CommunicationResult<>(vehicle);
                }else{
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
