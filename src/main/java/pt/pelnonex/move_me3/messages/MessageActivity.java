/*
 * Screen that fetches warning messages and lists them. onCreate builds a MessageModel and
 * MessageController, shows the loading spinner, and asks the controller for the messages, passing
 * a GetWarningMessagesCommand. The controller hands the result to that command's execute, which
 * forwards it to postGetWarningMessages. There the list is bound to the RecyclerView on success or
 * an empty result, or else the error text is shown. The spinner is hidden in both cases.
 */
package pt.pelnonex.move_me3.messages;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.adapters.MessagesListAdapter;
import pt.pelnonex.move_me3.controllers.MessageController;
import pt.pelnonex.move_me3.datatypes.Message;
import pt.pelnonex.move_me3.manager.Command;
import pt.pelnonex.move_me3.manager.communication.CommunicationResult;
import pt.pelnonex.move_me3.models.MessageModel;
import pt.pelnonex.move_me3.util.serialization.gson.GsonMapper;

/**
 * The MessagesActivity shows the warning messages received from the server.
 */
public class MessageActivity extends AppCompatActivity implements MessagesListAdapter.MessageClickListener {

    /**
     * Same object as this, kept in a field so it can be passed as Activity and as context to the
     * model, controller and adapter.
     */
    public Activity mMessagesActivity;
    public List<Message> warningMessages = new ArrayList<>();
    public MessageController messageController;
    public String userCity;

    private ProgressBar loadingCircle;
    private TextView errorTv;
    private RecyclerView messagesRv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        mMessagesActivity = this;

        MessageModel messageModel = new MessageModel(mMessagesActivity, new GsonMapper());
        messageController = new MessageController(mMessagesActivity, messageModel);

        loadingCircle = findViewById(R.id.progress_bar);
        loadingCircle.setVisibility(View.VISIBLE);

        errorTv = findViewById(R.id.messages_error);

        messagesRv = findViewById(R.id.messages_recycler_view);

        getWarningMessages();

        ImageView backButton = findViewById(R.id.messages_back_button);
        backButton.setOnClickListener(v -> finish());
    }

    /**
     * Request the warning messages from the server
     */
    private void getWarningMessages() {
        Command<List<Message>> warningMessagesCommand = new MessageActivity.GetWarningMessagesCommand();
        messageController.getWarningMessages(warningMessagesCommand);
    }

    /**
     * Post routine for the GetWarningMessagesCommand
     *
     * @param result list of warning messages to be displayed
     */
    public void postGetWarningMessages(CommunicationResult<List<Message>> result) {
        Log.d("MessagesActivity", "postGetWarningMessages");

        // NoResults is treated like success, so whatever list the result holds is bound instead of
        // the error text being shown.
        if (result.getStatus() == CommunicationResult.Status.Successful || result.getStatus() == CommunicationResult.Status.NoResults) {
            warningMessages = result.getValue();
            MessagesListAdapter.MessageDiff messageDiff = new MessagesListAdapter.MessageDiff();

            // A new adapter is built for each result, and the activity serves as both its click
            // listener and its context.
            MessagesListAdapter messagesListAdapter = new MessagesListAdapter(messageDiff,
                    (MessageActivity) mMessagesActivity, mMessagesActivity);
            messagesListAdapter.submitList(warningMessages);

            messagesRv.setLayoutManager(new LinearLayoutManager(mMessagesActivity));
            messagesRv.setAdapter(messagesListAdapter);
        } else {
            errorTv.setVisibility(View.VISIBLE);
        }
        // Hidden on both paths, so the spinner does not stay visible after a response.
        loadingCircle.setVisibility(View.GONE);
    }

    /**
     * Command to get the messages from the server
     */
    public class GetWarningMessagesCommand implements Command<List<Message>> {
        @Override
        public void execute(CommunicationResult<List<Message>> result) {
            postGetWarningMessages(result);
        }
    }

    @Override
    public void onMessageClick(int position) {

    }
}
