/*
 * Sends a password-recovery request for the email typed by the user: the button strips the input,
 * calls SessionController.recoverPassword and shows a loading popup until the callback arrives. A
 * Successful status shows a toast and closes the screen. Any other status reveals the error label
 * and keeps the screen open for another try.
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
import pt.pelnonex.move_me3.manager.communication.CommunicationResult;
import pt.pelnonex.move_me3.util.Utils;

/**
 * The controller is a static field reassigned in every onCreate, so resetPassword uses the one
 * built by the most recently created instance of this activity.
 */
public class RecoverPasswordActivity extends AppCompatActivity {
    //Session Controller
    public static SessionController sessionController;

    //UI Components
    private EditText recoverEmailInput;
    private TextView recoverErrorTextView;

    //Loading popup
    private View loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover_password);

        //Init Session Controller
        sessionController = new SessionController(this);

        //initialize UI
        recoverEmailInput = findViewById(R.id.recover_email_input);
        loading = findViewById(R.id.popup);
        Button resetPasswordButton = findViewById(R.id.recover_password_button);
        recoverErrorTextView = findViewById(R.id.recover_error_tv);
        ImageView signInBack = findViewById(R.id.recover_back_button);

        //listeners
        signInBack.setOnClickListener(view -> finish());
        resetPasswordButton.setOnClickListener(view -> {
            resetPassword(recoverEmailInput.getText().toString());
        });
    }

    public void resetPassword(String username) {
        //Clean input
        username = Utils.strip(username);

        // Only the status of the result is checked. The popup is shown after this call returns and
        // is hidden by the callback's endLoading on both branches.
        sessionController.recoverPassword(username, recoveryResult -> {
            if (recoveryResult.getStatus() == CommunicationResult.Status.Successful) {
                //Recovery is successful
                recoverToast();
                // GONE removes the label from layout rather than just hiding it; the activity
                // finishes right after in any case.
                recoverErrorTextView.setVisibility(View.GONE);
                finish();
            }else{
                recoverErrorTextView.setVisibility(View.VISIBLE);
            }
            endLoading();
        });

        //call Loading Bar
        startLoading();
    }

    //loading popup
    private void startLoading(){
        loading.setVisibility(View.VISIBLE);
    }

    private void endLoading(){
        loading.setVisibility(View.GONE);
    }

    //success toast
    private void recoverToast() {
        Toast.makeText(getApplicationContext(), R.string.success_recover_password, Toast.LENGTH_SHORT).show();
    }
}
