/*
 * Loads the server list. getServers queues a GetServersTask on the application's executor. The
 * task asks a ServerModel, built from the context, for the servers. onPostExecute passes the
 * resulting CommunicationResult to the caller's Command.
 */
package pt.pelnonex.move_me3.controllers;

import android.content.Context;

import java.io.InterruptedIOException;
import java.util.List;

import pt.pelnonex.move_me3.MoveMeApp;
import pt.pelnonex.move_me3.datatypes.Server;
import pt.pelnonex.move_me3.manager.Command;
import pt.pelnonex.move_me3.manager.asynctask.AsyncTask;
import pt.pelnonex.move_me3.manager.asynctask.AsyncTaskExecutor;
import pt.pelnonex.move_me3.manager.communication.CommunicationResult;
import pt.pelnonex.move_me3.models.ServerModel;

/**
 *	Controlador para a obtenção da informação dos servidores.
 */
public class ServerControler {

	private final AsyncTaskExecutor asyncTaskExecutor;
	private final ServerModel serverModel;

	public ServerControler(Context ctx) {
		serverModel = new ServerModel(ctx);
		asyncTaskExecutor = ((MoveMeApp) ctx.getApplicationContext()).getAsyncTaskExecutor();
	}

	public void getServers(Command<List<Server>> updateCommand) {
		asyncTaskExecutor.execute(new GetServersTask(updateCommand));
	}

	private class GetServersTask implements AsyncTask<List<Server>> {

		private final Command<List<Server>> command;

		public GetServersTask(Command<List<Server>> updateCommand) {
			command = updateCommand;
		}

		@Override
		public void onPostExecute(CommunicationResult<List<Server>> result) {
			command.execute(result);
		}

		@Override
		public CommunicationResult<List<Server>> doInBackground() {
			// Only two failure statuses exist here. An InterruptedIOException, whose subclasses
			// include SocketTimeoutException, becomes TimeoutException. Every other exception,
			// plain IOException included, becomes the generic Exception status.
			try {
				List<Server> servers = serverModel.getServers();
				// isEmpty is the same test as size()==0 in the other controllers: null or empty
				// gives NoResults.
				if (servers == null || servers.isEmpty()) {
					return new CommunicationResult<>(CommunicationResult.Status.NoResults);
				}
				return new CommunicationResult<>(servers);
			} catch (InterruptedIOException e) {
				return new CommunicationResult<>(CommunicationResult.Status.TimeoutException);
			} catch (Exception e) {
				return new CommunicationResult<>(CommunicationResult.Status.Exception);
			}
		}
	}
}
