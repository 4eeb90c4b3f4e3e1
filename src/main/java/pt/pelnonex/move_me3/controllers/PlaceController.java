/*
 * Offers four place queries: stops near a coordinate, points of interest near a coordinate, stops
 * and POIs matching a word, and updated stop ids for stop ids grouped per provider. Each public
 * method wraps its arguments in a dedicated task and hands it to the executor from the application
 * object. Every task calls the injected PlaceModel in doInBackground and converts the outcome into
 * a CommunicationResult holding either a non-empty list or a Status, which onPostExecute gives to
 * the caller's Command. The tasks share only the model; they differ in the arguments they carry
 * and the model method they call.
 */
package pt.pelnonex.move_me3.controllers;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

import pt.pelnonex.move_me3.MoveMeApp;
import pt.pelnonex.move_me3.datatypes.Place;
import pt.pelnonex.move_me3.manager.Command;
import pt.pelnonex.move_me3.manager.asynctask.AsyncTask;
import pt.pelnonex.move_me3.manager.asynctask.AsyncTaskExecutor;
import pt.pelnonex.move_me3.manager.communication.CommunicationResult;
import pt.pelnonex.move_me3.models.PlaceModel;

public class PlaceController {

	private final AsyncTaskExecutor mAsyncTaskExecutor;

	private final PlaceModel mPlaceModel;

	/**
	 * The PlaceModel is injected, so one model instance serves all four kinds of task. The cast
	 * throws ClassCastException if the application is not a MoveMeApp.
	 */
	public PlaceController(Context ctx, PlaceModel placeModel) {
		mPlaceModel = placeModel;
		mAsyncTaskExecutor = ((MoveMeApp)ctx.getApplicationContext()).getAsyncTaskExecutor();
    }

	/**
	 * Latitude and longitude travel as floats and the radius as an int, passed to the model
	 * unchanged; no range is checked here.
	 */
	public void getNearStops(float latitude, float longitude, int radius, Command<List<Place>> command) {
		mAsyncTaskExecutor.execute(new GetNearStopsTask(latitude, longitude, radius, command));
	}

	/**
	 * The word is passed through as given, null or empty included; the model alone decides what it
	 * matches.
	 */
	public void getStopsAndPoisByWord(String word, Command<List<Place>> command) {
		mAsyncTaskExecutor.execute(new GetStopsAndPoisByWordTask(word, command));
	}

	/**
	 * Results come back as a list of Place, delivered only through command like the other queries.
	 */
	public void getUpdatedStopIds(HashMap<String, ArrayList<String>> providerStops, Command<List<Place>> command) {
		mAsyncTaskExecutor.execute(new GetUpdatedStopIdsTask(providerStops, command));
	}

	/**
	 * Takes the same arguments as getNearStops but routes them to the model's POI query.
	 */
	public void getNearPOIs(float latitude, float longitude, int radius, Command<List<Place>> command) {
		mAsyncTaskExecutor.execute(new GetNearPOIsTask(latitude, longitude, radius, command));
	}

	/**
	 * A non-static inner class, so each task keeps a reference to its PlaceController and reaches
	 * mPlaceModel through it.
	 */
	private class GetNearStopsTask implements AsyncTask<List<Place>> {

		private final float mLatitude;
		private final float mLongitude;
		private final int mRadius;
		private final Command<List<Place>> mCommand;

		public GetNearStopsTask(float latitude, float longitude, int radius, Command<List<Place>> command) {
			mLatitude = latitude;
			mLongitude = longitude;
			mRadius = radius;
			mCommand = command;
		}

		@Override
		public void onPostExecute(CommunicationResult<List<Place>> result) {
			// Forwards the result untouched; reacting to its Status is left to the command.
			mCommand.execute(result);
		}

		@Override
		public CommunicationResult<List<Place>> doInBackground() {
			// The checked exceptions from the model are told apart by Status. The closing catch
			// for Exception also absorbs runtime exceptions, so the method does not throw them.
			try {
				List<Place> places = mPlaceModel.getNearStops(mLatitude, mLongitude, mRadius);
				// Null and empty both collapse to NoResults, so a success result never carries an
				// empty list.
				if (places == null || places.size() == 0) {
					return new CommunicationResult<List<Place>>(CommunicationResult.Status.NoResults);
				}
				return new CommunicationResult<List<Place>>(places);
			} catch (IOException e) {
				return new CommunicationResult<List<Place>>(CommunicationResult.Status.IOException);
			} catch (XmlPullParserException e) {
				return new CommunicationResult<List<Place>>(CommunicationResult.Status.XmlPullParserException);
			} catch (JSONException e) {
				return new CommunicationResult<List<Place>>(CommunicationResult.Status.JSONException);
			} catch (Exception e) {
				return new CommunicationResult<List<Place>>(CommunicationResult.Status.Exception);
			}
		}
	}

	private class GetStopsAndPoisByWordTask implements AsyncTask<List<Place>> {

		private final String mWord;
		private final Command<List<Place>> mCommand;

		public GetStopsAndPoisByWordTask(String word, Command<List<Place>> command) {
			mWord = word;
			mCommand = command;
		}

		@Override
		public void onPostExecute(CommunicationResult<List<Place>> result) {
			mCommand.execute(result);
		}

		@Override
		public CommunicationResult<List<Place>> doInBackground() {
			try {
				List<Place> places = mPlaceModel.getStopsAndPoisByWord(mWord);
				if (places == null || places.size() == 0) {
					return new CommunicationResult<List<Place>>(CommunicationResult.Status.NoResults);
				}
				return new CommunicationResult<List<Place>>(places);
			} catch (IOException e) {
				return new CommunicationResult<List<Place>>(CommunicationResult.Status.IOException);
			} catch (XmlPullParserException e) {
				return new CommunicationResult<List<Place>>(CommunicationResult.Status.XmlPullParserException);
			} catch (JSONException e) {
				return new CommunicationResult<List<Place>>(CommunicationResult.Status.JSONException);
			} catch (Exception e) {
				return new CommunicationResult<List<Place>>(CommunicationResult.Status.Exception);
			}
		}
	}

	private class GetUpdatedStopIdsTask implements AsyncTask<List<Place>> {

		/**
		 * The map is kept by reference, not copied. Changes the caller makes to it after
		 * getUpdatedStopIds can therefore reach the model call.
		 */
		private final HashMap<String, ArrayList<String>> mProviderStops;
		private final Command<List<Place>> mCommand;

		public GetUpdatedStopIdsTask(HashMap<String, ArrayList<String>> providerStops, Command<List<Place>> command) {
			mProviderStops = providerStops;
			mCommand = command;
		}

		@Override
		public void onPostExecute(CommunicationResult<List<Place>> result) {
			mCommand.execute(result);
		}

		@Override
		public CommunicationResult<List<Place>> doInBackground() {
			try {
				List<Place> places = mPlaceModel.getUpdatedStopIds(mProviderStops);
				if (places == null || places.size() == 0) {
					return new CommunicationResult<List<Place>>(CommunicationResult.Status.NoResults);
				}
				return new CommunicationResult<List<Place>>(places);
			} catch (IOException e) {
				return new CommunicationResult<List<Place>>(CommunicationResult.Status.IOException);
			} catch (XmlPullParserException e) {
				return new CommunicationResult<List<Place>>(CommunicationResult.Status.XmlPullParserException);
			} catch (JSONException e) {
				return new CommunicationResult<List<Place>>(CommunicationResult.Status.JSONException);
			} catch (Exception e) {
				return new CommunicationResult<List<Place>>(CommunicationResult.Status.Exception);
			}
		}
	}

	/**
	 * Mirrors GetNearStopsTask field for field; only the model method called in doInBackground
	 * differs.
	 */
	private class GetNearPOIsTask implements AsyncTask<List<Place>> {

		private final float mLatitude;
		private final float mLongitude;
		private final int mRadius;
		private final Command<List<Place>> mCommand;

		public GetNearPOIsTask(float latitude, float longitude, int radius, Command<List<Place>> command) {
			mLatitude = latitude;
			mLongitude = longitude;
			mRadius = radius;
			mCommand = command;
		}

		@Override
		public void onPostExecute(CommunicationResult<List<Place>> result) {
			mCommand.execute(result);
		}

		@Override
		public CommunicationResult<List<Place>> doInBackground() {
			try {
				List<Place> places = mPlaceModel.getNearPOIs(mLatitude, mLongitude, mRadius);
				if (places == null || places.size() == 0) {
					return new CommunicationResult<List<Place>>(CommunicationResult.Status.NoResults);
				}
				return new CommunicationResult<List<Place>>(places);
			} catch (IOException e) {
				return new CommunicationResult<List<Place>>(CommunicationResult.Status.IOException);
			} catch (XmlPullParserException e) {
				return new CommunicationResult<List<Place>>(CommunicationResult.Status.XmlPullParserException);
			} catch (JSONException e) {
				return new CommunicationResult<List<Place>>(CommunicationResult.Status.JSONException);
			} catch (Exception e) {
				return new CommunicationResult<List<Place>>(CommunicationResult.Status.Exception);
			}
		}
	}
}
