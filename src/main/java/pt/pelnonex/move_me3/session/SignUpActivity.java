/*
 * Registers a new account from an email, a password and its confirmation. The button strips all
 * three and passes them to SessionController.register with no local matching check, then shows the
 * loading popup. The reply comes back through an inner SessionRegisterCommand, whose execute
 * forwards to postSignUp. A Successful status shows a toast and finishes, returning to the screen
 * beneath, such as the login screen that starts this one; any other status reveals the error
 * label.
 */
package pt.pelnonex.move_me3.session;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.controllers.SessionController;
import pt.pelnonex.move_me3.manager.Command;
import pt.pelnonex.move_me3.manager.communication.CommunicationResult;
import pt.pelnonex.move_me3.util.Utils;

public class SignUpActivity extends AppCompatActivity {
    //Session controller
    private SessionController sessionController;

    //UI Components
    private EditText signUpEmailInput, signUpPasswordInput, signUpPasswordConfirmInput;
    private TextView signUpErrorTextView;

    //Loading popup
    private View loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        //init session controller
        sessionController = new SessionController(this);

        //initialize UI
        loading = findViewById(R.id.popup);
        ImageView backButton = findViewById(R.id.signup_back_button);
        signUpEmailInput = findViewById(R.id.signup_email_input);
        signUpPasswordInput = findViewById(R.id.signup_password_input);
        signUpPasswordConfirmInput = findViewById(R.id.signup_confirm_password_input);
        Button signUpButton = findViewById(R.id.sign_up_button);
        signUpErrorTextView = findViewById(R.id.signup_error_tv);

        backButton.setOnClickListener(v -> finish());
        signUpButton.setOnClickListener(v ->
                signUp(signUpEmailInput.getText().toString(),
                        signUpPasswordInput.getText().toString(),
                        signUpPasswordConfirmInput.getText().toString())
        );
    }

    //Loading
    private void startLoading(){
        loading.setVisibility(View.VISIBLE);
    }

    private void endLoading(){
        loading.setVisibility(View.GONE);
    }

    public void signUp(String email, String password, String passwordConfirmation) {
        email = Utils.strip(email);
        password = Utils.strip(password);
        passwordConfirmation = Utils.strip(passwordConfirmation);

        // A new command is created for each request. Being an inner class, it calls postSignUp on
        // this activity instance.
        sessionController.register(email, password, passwordConfirmation, new SessionRegisterCommand());

        // Shown after register returns; postSignUp hides it on both outcomes.
        startLoading();
    }

    //handle response
    public void postSignUp(CommunicationResult<Void> signUpResult) {
        // The result holds Void, so only the status decides the outcome. No session is stored
        // here, so the user still has to log in after signing up.
        if (signUpResult.getStatus() == CommunicationResult.Status.Successful) {
            signUpToast();
            signUpErrorTextView.setVisibility(View.INVISIBLE);
            finish();
        } else {
            signUpErrorTextView.setVisibility(View.VISIBLE);
        }

        endLoading();
    }

    //register callback
    public class SessionRegisterCommand implements Command<Void> {

        /**
         * Adapter between the controller's Command callback and this activity: execute only hands
         * the result to postSignUp.
         */
        @Override
        public void execute(CommunicationResult<Void> result) {
            postSignUp(result);
        }
    }

    //success toast
    private void signUpToast() {
        Toast.makeText(getApplicationContext(), R.string.success_signup, Toast.LENGTH_SHORT).show();
    }
}
