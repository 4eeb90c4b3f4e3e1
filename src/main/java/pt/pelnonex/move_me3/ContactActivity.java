/*
 * Contact form that checks its fields on the UI thread and sends the message by mail in the
 * background. Pressing send checks that name, email, subject and message are non-blank and that
 * the email matches Patterns.EMAIL_ADDRESS. It then disables the button and starts a SendMail task
 * kept in sendMailTask. The task stores any exception from GMailSender instead of throwing it.
 * onPostExecute calls postSendMail, which reads that stored error to pick the toast.
 */
package pt.pelnonex.move_me3;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import pt.pelnonex.move_me3.util.GMailSender;

public class ContactActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    EditText contactNameInput;
    EditText contactEmailInput;
    EditText contactSubjectInput;
    EditText contactMessageInput;
    Button contactSendButton;
    Spinner contactSubjectType;
    String[] subjectTypes;
    SendMail sendMailTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact);
        // Spinner choices in a fixed order: 0 general, 1 tickets, 2 complaints. The spinner's
        // position indexes into this array.
        subjectTypes = new String[3];
        subjectTypes[0] = getString(R.string.subject_type_general);
        subjectTypes[1] = getString(R.string.subject_type_tickets);
        subjectTypes[2] = getString(R.string.subject_type_complaints);
        contactNameInput = findViewById(R.id.contact_name_input);
        contactEmailInput = findViewById(R.id.contact_email_input);
        contactSubjectType = findViewById(R.id.contact_subject_type_spinner);
        contactSubjectInput = findViewById(R.id.contact_subject_input);
        contactMessageInput = findViewById(R.id.contact_message_input);
        contactSendButton = findViewById(R.id.contact_send_button);
        ImageView backButton = this.findViewById(R.id.contacts_back_button);
        backButton.setOnClickListener(v -> finish());

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, subjectTypes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        contactSubjectType.setAdapter(adapter);

        contactSendButton.setOnClickListener(view -> {

            // All four fields need non-whitespace content. For example, a name of three spaces
            // trims to length 0 and shows the warning toast.
            if (contactNameInput.getText().toString().trim().length() != 0 && contactEmailInput.getText().toString().trim().length() != 0 && contactSubjectInput.getText().toString().trim().length() != 0 && contactMessageInput.getText().toString().trim().length() != 0) {

                if (Patterns.EMAIL_ADDRESS.matcher(contactEmailInput.getText().toString().trim()).matches()) {

                    // Disabling the button before starting stops a second tap from launching
                    // another task. Only the failure path in postSendMail enables it again.
                    contactSendButton.setEnabled(false);
                    sendMailTask = new SendMail();
                    sendMailTask.execute();
                } else {

                    Toast.makeText(ContactActivity.this, getString(R.string.warning_feedback), Toast.LENGTH_SHORT).show();
                }
            } else {

                Toast.makeText(ContactActivity.this, getString(R.string.warning_feedback), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Runs on the UI thread after the task finishes. A null error means sendMail returned without
     * throwing, and after that success the button stays disabled.
     */
    private void postSendMail() {

        if (sendMailTask.getError() != null) {
            Toast.makeText(ContactActivity.this, getString(R.string.error_feedback), Toast.LENGTH_SHORT).show();
            contactSendButton.setEnabled(true);

        } else {
            Toast.makeText(ContactActivity.this, getString(R.string.success_feedback), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Logs the label at the chosen position, which lies in 0 to 2 because the adapter is built
        // from subjectTypes.
        Log.d("SELECTED: ", subjectTypes[position]);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * AsyncTask with no input, progress or result. Its only output is the error field, which
     * postSendMail reads.
     */
    private class SendMail extends AsyncTask<Void, Void, Void> {

        private Exception error;
        public Exception getError() { return error; }

        @Override
        protected Void doInBackground(Void... params) {

            // The sending account is a setting of the machine the app runs on, not part of the app.
            GMailSender sender = new GMailSender(System.getProperty("move_me3.mailUser"), System.getProperty("move_me3.mailPassword"));

            // Any exception from building or sending the mail is caught and stored. The outcome
            // then reaches the UI thread through getError instead of escaping the worker.
            try {

                // User input is HTML-escaped before being placed into the HTML body
                sender.sendMail(contactSubjectType.getSelectedItem().toString() + " - " + contactSubjectInput.getText().toString(),
                        "<p>Origem: App</p>"
                                + "De:" + TextUtils.htmlEncode(contactNameInput.getText().toString()) + "</p>"
                                + "<p>Contacto: " + TextUtils.htmlEncode(contactEmailInput.getText().toString()) + "</p>"
                                + "<p>Mensagem: </p>"
                                + TextUtils.htmlEncode(contactMessageInput.getText().toString()).replace("\n", "<br/>"),
                        contactEmailInput.getText().toString(),
                        "general@transit-operator.example");
            }
            catch (Exception e) {

                this.error = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            postSendMail();
        }
    }
}
