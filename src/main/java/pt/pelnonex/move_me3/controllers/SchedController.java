/*
 * Runs three schedule queries for a line: all schedules, schedules grouped by day type, and
 * schedules for one date. Each public method builds its own task holding the line and the command,
 * plus the date for the third query, and hands it to the executor from the application object. The
 * task calls the matching method of a SchedModel that this class builds from the context. It
 * returns a CommunicationResult with either the list or a Status, and onPostExecute hands that
 * result to the caller's Command. All three tasks use the same error mapping.
 */
package pt.pelnonex.move_me3.controllers;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

import pt.pelnonex.move_me3.MoveMeApp;
import pt.pelnonex.move_me3.datatypes.Sched;
import pt.pelnonex.move_me3.manager.Command;
import pt.pelnonex.move_me3.manager.asynctask.AsyncTask;
import pt.pelnonex.move_me3.manager.asynctask.AsyncTaskExecutor;
import pt.pelnonex.move_me3.manager.communication.CommunicationResult;
import pt.pelnonex.move_me3.models.SchedModel;

/**
 * Controller para a API de schedules.
 */
public class SchedController {

	private final AsyncTaskExecutor mAsyncTaskExecutor;
	private final SchedModel mSchedModel;

	/**
	 * The SchedModel created here is used by every task this controller creates. The cast throws
	 * ClassCastException if the application is not a MoveMeApp.
	 */
	public SchedController(Context context){
		mSchedModel = new SchedModel(context);
		mAsyncTaskExecutor = ((MoveMeApp)context.getApplicationContext()).getAsyncTaskExecutor();
	}

	/**
	 * line is passed to the model unchanged; no validation happens here.
	 */
	public void getSchedsByLine(long line, Command<List<Sched>> command){
		mAsyncTaskExecutor.execute(new GetSchedsByLineTask(line, command));
	}
	
	/**
	 * Takes the same input as getSchedsByLine; only the model query differs, so the grouping is
	 * whatever the model returns.
	 */
	public void getSchedsByLineGroupByDayType(long line, Command<List<Sched>> command){
		mAsyncTaskExecutor.execute(new GetSchedsByLineGroupByDayTypeTask(line, command));
	}

	/**
	 * date stays a String and is neither parsed nor checked here; its format is left to the model.
	 */
	public void getSchedsByLineAndDate(long line, String date, Command<List<Sched>> command){
		mAsyncTaskExecutor.execute(new GetSchedsByLineAndDateTask(line, date, command));
	}

	/**
	 * A non-static inner class, so each task holds its controller and reads mSchedModel through
	 * it.
	 */
	private class GetSchedsByLineTask implements AsyncTask<List<Sched>> {

		private final long mLine;
		private final Command<List<Sched>> mCommand;

		public GetSchedsByLineTask(long line, Command<List<Sched>> command) {
			mLine = line;
			mCommand = command;
		}

		@Override
		public void onPostExecute(CommunicationResult<List<Sched>> result) {
			mCommand.execute(result);
		}

		@Override
		public CommunicationResult<List<Sched>> doInBackground() {

			// The catches run from specific to general. The Exception catch also takes runtime
			// exceptions, so the method returns a Status instead of throwing.
			try {
				List<Sched> scheds = mSchedModel.getSchedsByLine(mLine);

				// size() is never negative, so <=0 acts as ==0: a null or empty list gives
				// NoResults.
				if (scheds == null || scheds.size() <=0) {
					return new CommunicationResult<List<Sched>>(CommunicationResult.Status.NoResults);
				}
				return new CommunicationResult<List<Sched>>(scheds);
			} catch (IOException e) {
				return new CommunicationResult<List<Sched>>(CommunicationResult.Status.IOException);
			} catch (XmlPullParserException e) {
				return new CommunicationResult<List<Sched>>(CommunicationResult.Status.XmlPullParserException);
			} catch (JSONException e) {
				return new CommunicationResult<List<Sched>>(CommunicationResult.Status.JSONException);
			} catch (Exception e) {
				return new CommunicationResult<List<Sched>>(CommunicationResult.Status.Exception);
			}
		}
	}
	private class GetSchedsByLineGroupByDayTypeTask implements AsyncTask<List<Sched>> {

		private final long mLine;
		private final Command<List<Sched>> mCommand;

		public GetSchedsByLineGroupByDayTypeTask(long line, Command<List<Sched>> command) {
			mLine = line;
			mCommand = command;
		}

		@Override
		public void onPostExecute(CommunicationResult<List<Sched>> result) {
			mCommand.execute(result);
		}

		@Override
		public CommunicationResult<List<Sched>> doInBackground() {

			try {
				List<Sched> scheds = mSchedModel.getSchedsByLineGroupByDayType(mLine);

				if (scheds == null || scheds.size() <=0) {
					return new CommunicationResult<List<Sched>>(CommunicationResult.Status.NoResults);
				}
				return new CommunicationResult<List<Sched>>(scheds);
			} catch (IOException e) {
				return new CommunicationResult<List<Sched>>(CommunicationResult.Status.IOException);
			} catch (XmlPullParserException e) {
				return new CommunicationResult<List<Sched>>(CommunicationResult.Status.XmlPullParserException);
			} catch (JSONException e) {
				return new CommunicationResult<List<Sched>>(CommunicationResult.Status.JSONException);
			} catch (Exception e) {
				return new CommunicationResult<List<Sched>>(CommunicationResult.Status.Exception);
			}
		}
	}
	private class GetSchedsByLineAndDateTask implements AsyncTask<List<Sched>> {
		
		private final Command<List<Sched>> mCommand;
		private final long mLine;
		private final String mDate;
		
		public GetSchedsByLineAndDateTask(long line, String date, Command<List<Sched>> command) {
			mLine = line;
			mDate = date;
			mCommand = command;
		}
		
		@Override
		public void onPostExecute(CommunicationResult<List<Sched>> result) {
			mCommand.execute(result);
		}
		
		@Override
		public CommunicationResult<List<Sched>> doInBackground() {
			
			try {
				// Line and date are forwarded together. Failures map to Status exactly as in the
				// other two tasks.
				List<Sched> scheds = mSchedModel.getSchedsByLineAndDate(mLine, mDate);
				
				if (scheds == null || scheds.size() <=0) {
					return new CommunicationResult<List<Sched>>(CommunicationResult.Status.NoResults);
				}
				return new CommunicationResult<List<Sched>>(scheds);
			} catch (IOException e) {
				return new CommunicationResult<List<Sched>>(CommunicationResult.Status.IOException);
			} catch (XmlPullParserException e) {
				return new CommunicationResult<List<Sched>>(CommunicationResult.Status.XmlPullParserException);
			} catch (JSONException e) {
				return new CommunicationResult<List<Sched>>(CommunicationResult.Status.JSONException);
			} catch (Exception e) {
				return new CommunicationResult<List<Sched>>(CommunicationResult.Status.Exception);
			}
		}
	}
}
