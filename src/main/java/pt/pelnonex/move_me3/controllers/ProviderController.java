/*
 * Fetches the list of providers. getProviders queues a GetProvidersTask on the application's
 * executor. The task asks a ProviderModel for the providers and wraps the outcome in a
 * CommunicationResult. onPostExecute then gives that result to the caller's Command.
 */
package pt.pelnonex.move_me3.controllers;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

import pt.pelnonex.move_me3.MoveMeApp;
import pt.pelnonex.move_me3.datatypes.Provider;
import pt.pelnonex.move_me3.manager.Command;
import pt.pelnonex.move_me3.manager.asynctask.AsyncTask;
import pt.pelnonex.move_me3.manager.asynctask.AsyncTaskExecutor;
import pt.pelnonex.move_me3.manager.communication.CommunicationResult;
import pt.pelnonex.move_me3.models.ProviderModel;

/**
 * Controller para a API de providers.
 */
public class ProviderController {

	private final AsyncTaskExecutor mAsyncTaskExecutor;
	private final ProviderModel mProviderModel;

	/**
	 * Unlike the Path and Place controllers, this one builds its own ProviderModel from the
	 * context instead of receiving one. The cast to MoveMeApp throws ClassCastException for any
	 * other application type.
	 */
	public ProviderController(Context context){
		mProviderModel = new ProviderModel(context);
		mAsyncTaskExecutor = ((MoveMeApp)context.getApplicationContext()).getAsyncTaskExecutor();
	}

	public void getProviders(Command<List<Provider>> command){
		mAsyncTaskExecutor.execute(new GetProvidersTask(command));
	}

	/**
	 * Carries no query arguments, only the command to notify.
	 */
	private class GetProvidersTask implements AsyncTask<List<Provider>> {
		
		private final Command<List<Provider>> mCommand;

		public GetProvidersTask(Command<List<Provider>> command) {
			mCommand = command;
		}

		@Override
		public void onPostExecute(CommunicationResult<List<Provider>> result) {
			mCommand.execute(result);
		}

		@Override
		public CommunicationResult<List<Provider>> doInBackground() {
			// Each caught type becomes its own Status. The last catch, for Exception, covers
			// runtime exceptions too, so none escape.
			try {
				List<Provider> providers = mProviderModel.getProviders();
				// Null and empty both map to NoResults; any other list is returned as a success.
				if (providers == null || providers.size() == 0) {
					return new CommunicationResult<List<Provider>>(CommunicationResult.Status.NoResults);
				}
				return new CommunicationResult<List<Provider>>(providers);
			} catch (IOException e) {
				return new CommunicationResult<List<Provider>>(CommunicationResult.Status.IOException);
			} catch (XmlPullParserException e) {
				return new CommunicationResult<List<Provider>>(CommunicationResult.Status.XmlPullParserException);
			} catch (JSONException e) {
				return new CommunicationResult<List<Provider>>(CommunicationResult.Status.JSONException);
			} catch (Exception e) {
				return new CommunicationResult<List<Provider>>(CommunicationResult.Status.Exception);
			}
		}
	}
}
