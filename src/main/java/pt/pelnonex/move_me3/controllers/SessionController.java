/*
 * Wraps SessionModel for login, registration, password recovery and reset, token refresh and
 * locally stored account state. Each network operation is a private AsyncTask. Its doInBackground
 * calls the model and turns the outcome, or any thrown exception, into a CommunicationResult
 * status. Its onPostExecute passes that result to the caller's Command. The synchronous methods
 * read or change stored session data directly through the same SessionModel. getCurrentAccessToken
 * links the two kinds: it refreshes an expired token before answering, and resetPassword sends its
 * request only when that lookup ends with a Successful status.
 */
package pt.pelnonex.move_me3.controllers;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

import pt.pelnonex.move_me3.MoveMeApp;
import pt.pelnonex.move_me3.datatypes.SessionInfo;
import pt.pelnonex.move_me3.manager.Command;
import pt.pelnonex.move_me3.manager.asynctask.AsyncTask;
import pt.pelnonex.move_me3.manager.asynctask.AsyncTaskExecutor;
import pt.pelnonex.move_me3.manager.communication.CommunicationResult;
import pt.pelnonex.move_me3.models.SessionModel;
import pt.pelnonex.move_me3.util.TokenUtils;

public class SessionController {
    /**
     * Built per controller instance; every stored-session read or write and every session request
     * in this class goes through it.
     */
    private final SessionModel sessionModel;
    private final AsyncTaskExecutor asyncTaskExecutor;

    /**
     * The application context must be a MoveMeApp or the cast throws ClassCastException; unlike
     * the trip and vehicle controllers, this one builds its own model from the context.
     */
    public SessionController(Context context) {
        this.sessionModel = new SessionModel(context);
        this.asyncTaskExecutor = ((MoveMeApp) context.getApplicationContext()).getAsyncTaskExecutor();
    }

    /**
     * Returns at once; the outcome reaches updateCommand only later, through
     * LoginTask.onPostExecute, as a SessionInfo or an error status.
     */
    public void login(String username, String password, Command<SessionInfo> updateCommand){
        asyncTaskExecutor.execute(new LoginTask(username, password, updateCommand));
    }

    public void recoverPassword(String username, Command<Void> updateCommand) {
        asyncTaskExecutor.execute(new RecoverPasswordTask(username,updateCommand));
    }

    public void resetPassword(String newPassword,Command<ResetPasswordResult> updateCommand) {
        // The token lookup may itself start a refresh request, so two background requests can run
        // one after the other before updateCommand hears back.
        getCurrentAccessToken((accessTokenResult) -> {
            if(accessTokenResult.getStatus() == CommunicationResult.Status.Successful) {
                asyncTaskExecutor.execute(new ResetPasswordTask(newPassword,accessTokenResult.getValue(),updateCommand));
            }else {
                // A failed lookup is reported with its own status, wrapped as a
                // ResetPasswordResult result, and no reset request is sent.
                updateCommand.execute(new CommunicationResult<>(accessTokenResult.getStatus()));
            }
        });
    }

    public void register(String email, String password, String passwordConfirmation, Command<Void> updateCommand){
        asyncTaskExecutor.execute(new RegisterTask(email,password,passwordConfirmation,updateCommand));
    }

    public void refreshToken(String refreshToken, Command<SessionInfo> updateCommand) {
        asyncTaskExecutor.execute(new RefreshTokenTask(refreshToken, updateCommand));
    }

    /**
     * login does not store its result, so a caller that wants the account kept passes the
     * SessionInfo here.
     */
    public void persistAccount(SessionInfo sessionInfo) {
        sessionModel.persistAccount(sessionInfo);
    }

    public void logOut() {
        sessionModel.logOut();
    }

    public SessionInfo getSessionInfo() {
        return sessionModel.getSessionInfo();
    }

    public String getCurrentUsername() {
        String token = sessionModel.getCurrentAccessToken();
        // A null or empty stored token yields an empty name without decoding, so TokenUtils is
        // only ever given a non-empty token here.
        return token != null && !token.isEmpty() ? TokenUtils.getTokenUserName(token) : "";
    }

    public void setCurrentProfileId(String profileId) {
        sessionModel.setCurrentProfileId(profileId);
    }

    private String getCurrentAccessToken() {
        return sessionModel.getCurrentAccessToken();
    }

    public boolean isLoggedIn(){
        return sessionModel.isLoggedIn();
    }

    public void updateAccessTokens(SessionInfo sessionInfo) {
        sessionModel.updateAccessTokens(sessionInfo);
    }

    public int getNumAccounts(){
        return sessionModel.getNumAccounts();
    }

    public void invalidateCurrentAccessTokens() {
        sessionModel.invalidateCurrentAccessTokens();
    }

    /**
     * Retrieves the current access tokens.
     * In case that the access tokens are expired, it first refreshed them, and then returns the new ones.
     *
     * @param updateCommand The command to execute after the check is complete.
     */
    public void getCurrentAccessToken(final Command<String> updateCommand) {
        String accessToken = sessionModel.getCurrentAccessToken();
        // With no stored token, the command is answered at once with an empty string as the value,
        // rather than one of the error statuses used below.
        if(accessToken == null || accessToken.isEmpty()) {
            updateCommand.execute(new CommunicationResult<>(""));
            return;
        }


        // Only the expired case goes to the network. In the other two branches updateCommand runs
        // before this method returns; here it runs later, from RefreshTokenTask.onPostExecute.
        if(TokenUtils.isAccessTokenExpired(accessToken)) {
            // The stored tokens stay until the refresh answers, so a second caller meanwhile
            // refreshes too instead of finding no token and ending the session.
            refreshToken(sessionModel.getRefreshToken(), (refreshResult) -> {
                if(refreshResult.getStatus() == CommunicationResult.Status.Successful) {
                    SessionInfo sessionInfo = refreshResult.getValue();
                    // The new tokens are stored first. The saved profile id is then applied to the
                    // fresh SessionInfo, so the token handed back belongs to the stored current
                    // profile.
                    updateAccessTokens(sessionInfo);

                    String profileId = sessionModel.getCurrentProfileId();
                    sessionInfo.setProfileById(profileId);
                    updateCommand.execute(new CommunicationResult<>(sessionInfo.getCurrentProfileAccessToken()));
                }else {
                    // Any status other than Successful clears the session through logOut before
                    // that status is passed on. This includes the IOException status that
                    // RefreshTokenTask reports for a null SessionInfo.
                    logOut();
                    updateCommand.execute(new CommunicationResult<>(refreshResult.getStatus()));
                }
            });
        }else {
            updateCommand.execute(new CommunicationResult<>(accessToken));
        }
    }

    private class LoginTask implements AsyncTask<SessionInfo> {
        private final Command<SessionInfo> updateCommand;
        private final String username;
        private final String password;

        public LoginTask(String username, String password, Command<SessionInfo> updateCommand) {
            this.updateCommand = updateCommand;
            this.username = username;
            this.password = password;
        }

        @Override
        public void onPostExecute(CommunicationResult<SessionInfo> result) {
            updateCommand.execute(result);
        }

        @Override
        public CommunicationResult<SessionInfo> doInBackground() {
            CommunicationResult<SessionInfo> result;
            try {
                // Null or empty credentials never reach the model; they are reported as the
                // generic Exception status.
                if (password==null || password.isEmpty() || username==null || username.isEmpty()) {
                    result=new CommunicationResult<>(CommunicationResult.Status.Exception);
                } else {
                    SessionInfo sessionInfo = (sessionModel.login(username,password));
                    if(sessionInfo !=null){
                        result=new CommunicationResult<>(sessionInfo);
                    }else{
                        // A null SessionInfo from the model gets the same IOException status as a
                        // network failure, so the caller cannot tell the two apart.
                        result=new CommunicationResult<>(CommunicationResult.Status.IOException);
                    }
                }
            } catch (IOException ioException){
                result = new CommunicationResult<>(CommunicationResult.Status.IOException);
            } catch (XmlPullParserException xmlPullParserException){
                result = new CommunicationResult<>(CommunicationResult.Status.XmlPullParserException);
            } catch (JSONException jsonException){
                result = new CommunicationResult<>(CommunicationResult.Status.JSONException);
            }
            catch (Exception exception) {
                result = new CommunicationResult<>(CommunicationResult.Status.Exception);
            }
            return result;
        }
    }

    private class RecoverPasswordTask implements AsyncTask<Void> {
        private final Command<Void> updateCommand;
        private final String username;

        public RecoverPasswordTask(String username, Command<Void> updateCommand) {
            this.updateCommand = updateCommand;
            this.username = username;
        }

        @Override
        public void onPostExecute(CommunicationResult<Void> result) {
            updateCommand.execute(result);
        }

        @Override
        public CommunicationResult<Void> doInBackground() {
            CommunicationResult<Void> result;
            try {
                // A false return becomes NoResults; success is the no-argument result, since a
                // Void task carries no value.
                if (sessionModel.recoverPassword(username)) {
                    result = new CommunicationResult<>();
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

    private class ResetPasswordTask implements AsyncTask<ResetPasswordResult> {
        private final Command<ResetPasswordResult> updateCommand;
        private final String newPassword;
        private final String accessToken;

        public ResetPasswordTask(String newPassword, String accessToken,  Command<ResetPasswordResult> updateCommand) {
            this.updateCommand = updateCommand;
            this.newPassword = newPassword;
            this.accessToken = accessToken;
        }

        @Override
        public void onPostExecute(CommunicationResult<ResetPasswordResult> result) {
            updateCommand.execute(result);
        }

        @Override
        public CommunicationResult<ResetPasswordResult> doInBackground() {
            CommunicationResult<ResetPasswordResult> result;
            try {
                int apiResult = sessionModel.resetPassword(newPassword, accessToken);
                // The model's integer code is decoded here. For example, a return of 1 reaches the
                // caller as SamePassword, and any code outside 0 to 2 gives a result built with no
                // value.
                switch (apiResult){
                    case 0:
                        result = new CommunicationResult<>(ResetPasswordResult.Success);
                        break;
                    case 1:
                        result = new CommunicationResult<>(ResetPasswordResult.SamePassword);
                        break;
                    case 2:
                        result = new CommunicationResult<>(ResetPasswordResult.Error);
                        break;
                    default:
                        result = new CommunicationResult<>();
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

    /**
     * Outcomes decoded from the model's reset code and carried as the result's value, kept apart
     * from the CommunicationResult statuses used for exceptions.
     */
    public enum ResetPasswordResult{
        Success,SamePassword,Error
    }

    private class RegisterTask implements AsyncTask<Void> {
        private final Command<Void> updateCommand;
        private final String email;
        private final String password;
        private final String passwordConfirmation;


        public RegisterTask(String email, String password, String passwordConfirmation, Command<Void> updateCommand) {
            this.updateCommand = updateCommand;
            this.email = email;
            this.password=password;
            this.passwordConfirmation=passwordConfirmation;
        }

        @Override
        public void onPostExecute(CommunicationResult<Void> result) {
            updateCommand.execute(result);
        }

        @Override
        public CommunicationResult<Void> doInBackground() {
            CommunicationResult<Void> result;
            try {
                // Checked before any request: a null or empty password or email, or a confirmation
                // that differs, gives Exception. For example, "abc" against "abd" compares unequal
                // and the model is not called. A null confirmation makes compareTo throw, and the
                // catch-all also turns that into Exception.
                if (password==null||(password.compareTo(passwordConfirmation)!=0)||password.isEmpty()||email==null ||email.isEmpty()){
                    result=new CommunicationResult<>(CommunicationResult.Status.Exception);
                } else {
                    if (sessionModel.register(email,password)) {
                        result = new CommunicationResult<>();
                    } else {
                        // A false return from the model is reported as NoResults, not as an error
                        // status.
                        result = new CommunicationResult<>(CommunicationResult.Status.NoResults);
                    }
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
    /**
     * Run only through refreshToken. getCurrentAccessToken depends on its result to decide between
     * storing new tokens and logging out.
     */
    private class RefreshTokenTask implements AsyncTask<SessionInfo> {
        private final Command<SessionInfo> updateCommand;
        private final String refreshToken;

        public RefreshTokenTask(String refreshToken, Command<SessionInfo> command) {
            this.updateCommand = command;
            this.refreshToken = refreshToken;
        }

        @Override
        public void onPostExecute(CommunicationResult<SessionInfo> result) {
            updateCommand.execute(result);
        }

        @Override
        public CommunicationResult<SessionInfo> doInBackground() {
            CommunicationResult<SessionInfo> result;
            try {
                SessionInfo sessionInfo = sessionModel.refreshToken(refreshToken);
                if(sessionInfo !=null){
                    result=new CommunicationResult<>(sessionInfo);
                }else{
                    // A null SessionInfo is reported as IOException, so getCurrentAccessToken
                    // treats it like a network failure and logs out.
                    result=new CommunicationResult<>(CommunicationResult.Status.IOException);
                }
            } catch (IOException ex) {
                result=new CommunicationResult<>(CommunicationResult.Status.IOException);
            } catch (XmlPullParserException ex) {
                result=new CommunicationResult<>(CommunicationResult.Status.XmlPullParserException);
            } catch (JSONException ex) {
                result=new CommunicationResult<>(CommunicationResult.Status.JSONException);
            }catch (Exception ex){
                result=new CommunicationResult<>(CommunicationResult.Status.Exception);
            }
            return result;
        }

    }
}
