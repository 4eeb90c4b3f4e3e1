/*
 * Signs the user in: the confirm button sends the email and password to SessionController.login
 * and shows a loading popup while waiting. On a successful result it persists the returned
 * SessionInfo, hands a result back to the launching activity and closes. Any other status keeps
 * the screen open with the error label visible, so the user can retry. The back button finishes
 * with no result. The sign-up and forgot-password links start SignUpActivity and
 * RecoverPasswordActivity on top of this screen, which stays underneath and is shown again when
 * they finish.
 */
package pt.pelnonex.move_me3.session;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.controllers.SessionController;
import pt.pelnonex.move_me3.datatypes.SessionInfo;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.manager.communication.CommunicationResult;
import pt.pelnonex.move_me3.util.Constants;
import pt.pelnonex.move_me3.util.KeyString;
import pt.pelnonex.move_me3.util.Utils;

public class LoginActivity extends AppCompatActivity {
    // Session Controller
    private SessionController sessionController;

    // Shared preferences
    private SharedPreferenceManager preferenceManager;

    // UI Components
    private EditText loginEmailInput, loginPasswordInput;
    private TextView loginErrorTextView, loginPasswordResetTextView;

    // Loading activity
    private View loading;

    // Life Cycle overrides
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Initialize shared preferences
        preferenceManager = preferenceManager == null ?
                new SharedPreferenceManager(this, KeyString.PREFERENCE_NAME) :
                preferenceManager;



        //init sessionController
        sessionController = sessionController == null ? new SessionController(this) : sessionController;

        // Initialize screen
        setContentView(R.layout.activity_login);

        //init variables
        loginPasswordResetTextView = findViewById(R.id.forgot_password);
        // Shared popup view, shown while a login request is outstanding and hidden again by the
        // login callback.
        loading = findViewById(R.id.popup);



        // Initialize UI components
        Button loginConfirm, signupButton;
        ImageView signInBack;
        loginEmailInput = findViewById(R.id.login_email_input);
        loginPasswordInput = findViewById(R.id.login_password_input);
        signInBack = findViewById(R.id.login_back_button);
        loginConfirm = findViewById(R.id.login_confirm_button);
        signupButton = findViewById(R.id.sign_up_button);
        loginErrorTextView = findViewById(R.id.login_error_tv);

        signInBack.setOnClickListener(view -> finish());

        //listeners
        loginConfirm.setOnClickListener(view -> sessionLogin(loginEmailInput.getText().toString(), loginPasswordInput.getText().toString()));
        // SignUpActivity finishes itself after a successful registration, which brings the user
        // back to this screen to log in with the new account.
        signupButton.setOnClickListener(view -> startActivity(new Intent(this, SignUpActivity.class)));
        loginPasswordResetTextView.setOnClickListener(view -> startActivity(new Intent(this, RecoverPasswordActivity.class)));
    }

    private void startLoading(){
        loading.setVisibility(View.VISIBLE);
    }

    private void endLoading(){
        loading.setVisibility(View.GONE);
    }

    /**
     * Called from the confirm button with the field texts read at click time. Both pass through
     * Utils.strip before reaching the controller, and the outcome arrives in the callback below
     * rather than as a return value.
     */
    public void sessionLogin(String username, String password) {
        //clean input
        username = Utils.strip(username);
        password = Utils.strip(password);

        //call api
        sessionController.login(username, password, loginResult -> {
            // Only the Successful status counts as a login; every other status takes the error
            // branch and leaves the activity open for another attempt.
            if (loginResult.getStatus() == CommunicationResult.Status.Successful) {
                //login is successful
                SessionInfo info = loginResult.getValue();

                //persist session info
                sessionController.persistAccount(info);

                // persistAccount has already been called at this point, so the session is handed
                // to the controller before the caller receives the result.
                Intent intent = new Intent();
                intent.putExtra("LOGIN_SUCCESS", true);

                //update UI
                loginErrorTextView.setVisibility(View.INVISIBLE);

                // The caller receives result code LOGIN_ATTEMPT with LOGIN_SUCCESS set to true. Only
                // this branch sets a result, so leaving any other way gives the caller the default
                // cancelled result.
                setResult(Constants.LOGIN_ATTEMPT, intent);
                finish();
            } else {
                // display error
                loginErrorTextView.setVisibility(View.VISIBLE);
            }

            //hide popup
            endLoading();
        });

        // The popup is shown after the request is issued, and the callback's endLoading hides it
        // on both branches. This relies on the callback running after login returns; if it ran
        // earlier, the popup would be left showing.
        startLoading();
    }

}
