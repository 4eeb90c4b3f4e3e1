/*
 * Runs path lookups for a transit line. getPathsByLine wraps its arguments in a GetPathsByLineTask
 * and hands it to the executor taken from the application object. In doInBackground the task asks
 * the injected PathModel for the paths and turns the outcome into a CommunicationResult holding
 * either the list or a Status. onPostExecute passes whatever result it receives to the caller's
 * Command.
 */
package pt.pelnonex.move_me3.controllers;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

import pt.pelnonex.move_me3.MoveMeApp;
import pt.pelnonex.move_me3.datatypes.Path;
import pt.pelnonex.move_me3.manager.Command;
import pt.pelnonex.move_me3.manager.asynctask.AsyncTask;
import pt.pelnonex.move_me3.manager.asynctask.AsyncTaskExecutor;
import pt.pelnonex.move_me3.manager.communication.CommunicationResult;
import pt.pelnonex.move_me3.models.PathModel;

public class PathController {

	private final AsyncTaskExecutor mAsyncTaskExecutor;

	private final PathModel mPathModel;

	/**
	 * The model is supplied by the caller, not built here. The application context must be a
	 * MoveMeApp, or the cast throws ClassCastException.
	 */
	public PathController(Context ctx, PathModel pathModel) {
		mPathModel = pathModel;
		mAsyncTaskExecutor = ((MoveMeApp)ctx.getApplicationContext()).getAsyncTaskExecutor();
    }
	
	/**
	 * Nothing is returned here; the outcome reaches command only through the task's onPostExecute.
	 */
	public void getPathsByLine(long line, String lineCode, String direction, String destination, String provider, Command<List<Path>> command){
		mAsyncTaskExecutor.execute(new GetPathsByLineTask(line, lineCode, direction, destination, provider, command));
	}

	private class GetPathsByLineTask implements AsyncTask<List<Path>> {

		private final long mLine;
		private final String mLineCode;
		private final String mDirection;
		private final String mDestination;
		private final String mProvider;
		private final Command<List<Path>> mCommand;

		public GetPathsByLineTask(long line, String lineCode, String direction, String destination, String provider, Command<List<Path>> command) {
			mLine = line;
			mLineCode = lineCode;
			mDirection = direction;
			mDestination = destination;
			mProvider = provider;
			mCommand = command;
		}

		@Override
		public void onPostExecute(CommunicationResult<List<Path>> result) {
			mCommand.execute(result);
		}

		@Override
		public CommunicationResult<List<Path>> doInBackground() {
			// Each checked failure of the model call maps to its own Status. The last catch, for
			// Exception, also takes runtime exceptions such as NullPointerException, so no
			// Exception leaves this method.
			try {
				List<Path> paths = mPathModel.getPathsByLine(mLine, mLineCode, mDirection, mDestination, mProvider);
				// A null list and an empty list both become NoResults, so a success result always
				// carries at least one path.
				if (paths == null || paths.size() == 0) {
					return new CommunicationResult<List<Path>>(CommunicationResult.Status.NoResults);
				}
				return new CommunicationResult<List<Path>>(paths);
			} catch (IOException e) {
				return new CommunicationResult<List<Path>>(CommunicationResult.Status.IOException);
			} catch (XmlPullParserException e) {
				return new CommunicationResult<List<Path>>(CommunicationResult.Status.XmlPullParserException);
			} catch (JSONException e) {
				return new CommunicationResult<List<Path>>(CommunicationResult.Status.JSONException);
			} catch (Exception e) {
				return new CommunicationResult<List<Path>>(CommunicationResult.Status.Exception);
			}
		}
	}
	
	
}
