/*
 * Screen that shows ticket information, with a back button that closes it and a download button
 * that opens a PDF whose address is a string resource, in an app the user picks.
 */
package pt.pelnonex.move_me3.fareinfo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import pt.pelnonex.move_me3.R;

public class TicketInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_info);

        onCreateBackButton();
        onCreateDownloadButton();
    }

    private void onCreateBackButton() {
        ImageView backButton = findViewById(R.id.tickets_back_button);
        backButton.setOnClickListener(view -> finish());
    }

    private void onCreateDownloadButton() {
        Button downloadButton = findViewById(R.id.ticket_info_download_button);
        downloadButton.setOnClickListener(view -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            // The PDF MIME type limits the chooser to apps that declare they can view PDFs.
            browserIntent.setDataAndType(Uri.parse(getString(R.string.ticket_info_download_url)), "application/pdf");
            // The chooser asks the user every time instead of reusing a default app.
            Intent chooser = Intent.createChooser(browserIntent, getString(R.string.ticket_info_download_chooser_title));
            // setFlags replaces the chooser's flags, so the chosen app starts in a new task.
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(chooser);
        });
    }
}
