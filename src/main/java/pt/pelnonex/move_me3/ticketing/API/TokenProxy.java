/*
 * Runs a TicketsAPI operation only after SessionController reports a current access token;
 * otherwise it logs the user out and shows a session-expired pop-up. One overload hands the
 * operation the caller's JSONObject, which must itself carry the token. The other overload hands
 * it the token value just obtained. On an authentication failure the response callback is never
 * called, so the caller receives neither onResponse nor onFailure.
 */
package pt.pelnonex.move_me3.ticketing.API;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;

import pt.pelnonex.move_me3.controllers.SessionController;
import pt.pelnonex.move_me3.manager.communication.CommunicationResult;
import pt.pelnonex.move_me3.ticketing.SessionExpiredPopUpFragment;

public class TokenProxy {

    /**
     * Shared by all callers so that several failures open only one pop-up at a time; the lambda
     * given to the pop-up resets it when the pop-up invokes it.
     */
    private static boolean popUpIsActive = false;

    public static void proxyCall(Context context, TokenProxyOperation operation, JSONObject jsonObject, TicketsAPI.ResponseCallback callback){
        // Passing the given json object as a parameter
        SessionController sessionController = new SessionController(context);

        sessionController.getCurrentAccessToken(accessTokenResult -> {
            // A successful status with an empty token still counts as an authentication failure.
            if(accessTokenResult.getStatus() == CommunicationResult.Status.Successful && !accessTokenResult.getValue().isEmpty()) {
                operation.perform(jsonObject, callback);
            } else {
                authenticationFailed(context, sessionController);
            }
        });

    }

    public static void proxyCall(Context context, TokenProxyOperation operation, TicketsAPI.ResponseCallback callback){
        // Passing an access token as a parameter
        SessionController sessionController = new SessionController(context);
        sessionController.getCurrentAccessToken(accessTokenResult -> {
            if (accessTokenResult.getStatus() == CommunicationResult.Status.Successful
                    && !accessTokenResult.getValue().isEmpty()) {
                operation.perform(accessTokenResult.getValue(), callback);
            } else {
                authenticationFailed(context, sessionController);
            }
        });
    }

    private static void authenticationFailed(Context context, SessionController sessionController){
        sessionController.logOut();
        displayPopUp(context);
    }

    private static void displayPopUp(Context context){
        // With a context that is not a FragmentActivity, the user is still logged out but no
        // pop-up appears.
        if (!(context instanceof FragmentActivity)) return;

        FragmentActivity activity = ((FragmentActivity) context);

        if (!popUpIsActive) {
            popUpIsActive = true;
            new SessionExpiredPopUpFragment(() -> popUpIsActive = false)
                .show(activity.getSupportFragmentManager(),"PopUp");
        }
    }

    public interface PopUpCallback {
        void closed();
    }
}
