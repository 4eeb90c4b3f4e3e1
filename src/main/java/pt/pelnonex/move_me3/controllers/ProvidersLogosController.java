/*
 * Fetches provider logos as a list of strings. getProvidersLogos queues a task carrying a
 * last-updated value on the application's executor. The task asks a ProvidersLogosModel, built
 * here from the context, for the logos. onPostExecute hands the outcome, wrapped in a
 * CommunicationResult, to the caller's Command.
 */
package pt.pelnonex.move_me3.controllers;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

import pt.pelnonex.move_me3.MoveMeApp;
import pt.pelnonex.move_me3.manager.Command;
import pt.pelnonex.move_me3.manager.asynctask.AsyncTask;
import pt.pelnonex.move_me3.manager.asynctask.AsyncTaskExecutor;
import pt.pelnonex.move_me3.manager.communication.CommunicationResult;
import pt.pelnonex.move_me3.models.ProvidersLogosModel;

public class ProvidersLogosController {

	private final AsyncTaskExecutor mAsyncTaskExecutor;
	private final ProvidersLogosModel mProviderLogosModel;

	public ProvidersLogosController(Context context){
		mProviderLogosModel = new ProvidersLogosModel(context);
		mAsyncTaskExecutor = ((MoveMeApp)context.getApplicationContext()).getAsyncTaskExecutor();
	}

	/**
	 * providersFileLastUpdated goes to the model's getLogos unchanged; how it is interpreted is up
	 * to the model.
	 */
	public void getProvidersLogos(int providersFileLastUpdated, Command<List<String>> command){
		mAsyncTaskExecutor.execute(new GetProvidersLogosTask(providersFileLastUpdated, command));
	}

	private class GetProvidersLogosTask implements AsyncTask<List<String>> {

		/**
		 * Captured when the task is created, so the model sees the value given at the call.
		 */
		private final int mLastUpdated;
		private final Command<List<String>> mCommand;

		public GetProvidersLogosTask(int providersFileLastUpdated, Command<List<String>> command) {
			mLastUpdated = providersFileLastUpdated;
			mCommand = command;
		}

		@Override
		public void onPostExecute(CommunicationResult<List<String>> result) {
			mCommand.execute(result);
		}

		@Override
		public CommunicationResult<List<String>> doInBackground() {
			// IOException, XmlPullParserException and JSONException each get their own Status. The
			// final Exception catch takes the rest, runtime exceptions included.
			try {
				List<String> providersLogos = mProviderLogosModel.getLogos(mLastUpdated);
				// Null or empty means NoResults, so a success result holds at least one string.
				if (providersLogos == null || providersLogos.size() == 0) {
					return new CommunicationResult<List<String>>(CommunicationResult.Status.NoResults);
				}
				return new CommunicationResult<List<String>>(providersLogos);
			} catch (IOException e) {
				return new CommunicationResult<List<String>>(CommunicationResult.Status.IOException);
			} catch (XmlPullParserException e) {
				return new CommunicationResult<List<String>>(CommunicationResult.Status.XmlPullParserException);
			} catch (JSONException e) {
				return new CommunicationResult<List<String>>(CommunicationResult.Status.JSONException);
			} catch (Exception e) {
				return new CommunicationResult<List<String>>(CommunicationResult.Status.Exception);
			}
		}
	}

}
