/*
 * Changes the user's password. The new and confirmation fields are stripped and checked locally,
 * and only a non-empty new password that matches its confirmation is sent to
 * SessionController.resetPassword, with a loading popup shown until the callback. The callback
 * maps the reply onto one shared error label through changePasswordError, or on success shows a
 * toast and closes the screen.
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
 * As in RecoverPasswordActivity, the controller is static and replaced on each onCreate, so the
 * latest instance's controller serves every request.
 */
public class ResetPasswordActivity extends AppCompatActivity {
    //Session Controller
    public static SessionController sessionController;

    //UI Components
    private EditText resetNewPasswordInput, resetConfirmPasswordInput;
    private TextView resetErrorTextView;

    //Loading Popup
    private View loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        //init session controller
        sessionController = new SessionController(this);

        //initialize UI
        resetConfirmPasswordInput = findViewById(R.id.reset_password_confirm_input);
        resetNewPasswordInput = findViewById(R.id.reset_new_password_input);
        loading = findViewById(R.id.popup);
        Button resetPasswordButton = findViewById(R.id.reset_password_button);
        resetErrorTextView = findViewById(R.id.reset_error_tv);
        ImageView resetBack = findViewById(R.id.reset_back_button);
        resetBack.setOnClickListener(view -> finish());

        resetPasswordButton.setOnClickListener(view -> {
            resetPassword(
                    resetNewPasswordInput.getText().toString(),
                    resetConfirmPasswordInput.getText().toString());
        });
    }

    public void resetPassword(String newPassword, String confirmPassword) {
        newPassword = Utils.strip(newPassword);
        confirmPassword = Utils.strip(confirmPassword);

        // Local checks return before any request or popup, so rejected input never reaches the
        // controller and the popup stays hidden.
        if (newPassword.isEmpty()) {
            changePasswordError(getString(R.string.password_empty_error));
            return;
        }

        // compareTo is zero only for identical strings, so this check is exact and case-sensitive:
        // "secret1" against "Secret1" compares non-zero and shows the no-match message.
        if (newPassword.compareTo(confirmPassword) != 0) {
            changePasswordError(getString(R.string.password_no_match_error));
            return;
        }

        // Only newPassword is sent; the confirmation served just the local check above.
        sessionController.resetPassword(newPassword, resetResult -> {
            if (resetResult.getStatus() == CommunicationResult.Status.Successful) {
                //Request is successful
                SessionController.ResetPasswordResult result = resetResult.getValue();

                // A Successful status still carries a ResetPasswordResult. Success closes the
                // screen and SamePassword gets its own message. Any other value falls to the
                // generic change error, the same text used when the request itself fails.
                switch (result) {
                    case Success:
                        resetToast();
                        resetErrorTextView.setVisibility(View.GONE);
                        finish();
                        break;

                    case SamePassword:
                        changePasswordError(getString(R.string.password_same_as_last_error));
                        break;

                    default:
                        changePasswordError(getString(R.string.password_change_error));
                        break;
                }
            } else {
                changePasswordError(getString(R.string.password_change_error));
            }

            endLoading();
        });

        //call loading bar
        startLoading();
    }

    /**
     * Each call overwrites the label text, so only the latest error is shown. The label stays
     * visible until a later Success hides it.
     */
    private void changePasswordError(String errorDescription) {
        resetErrorTextView.setVisibility(View.VISIBLE);
        resetErrorTextView.setText(errorDescription);
    }

    private void startLoading() {
        loading.setVisibility(View.VISIBLE);
    }

    private void endLoading() {
        loading.setVisibility(View.GONE);
    }

    private void resetToast() {
        Toast.makeText(getApplicationContext(), R.string.success_change_password, Toast.LENGTH_SHORT).show();
    }
}
