/*
 * Ticket offices screen with a back button and a Pagaqui button. A click first checks storage
 * permission through a callback. If permission is missing, it requests it. The result comes back
 * in onRequestPermissionsResult, which runs the same check again. Once permission is granted,
 * openPagaquiInfo copies the raw PDF resource into the app's external files directory. It then
 * opens that copy in an external viewer through a FileProvider URI.
 */
package pt.pelnonex.move_me3.ticketoffices;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Function;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.util.Constants;

public class TicketOfficesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_offices);

        // Back button
        onCreateBackButton();
        onCreatePagaquiButton();
    }

    private void onCreatePagaquiButton()
    {
        // The callback runs synchronously inside checkExternalStoragePermission, so the permission
        // request is made during the click itself.
        findViewById(R.id.ticket_office_pagaqui_button).setOnClickListener(v -> {
            checkExternalStoragePermission((granted) -> {
                if (granted) {
                    openPagaquiInfo();
                } else {
                    // S_V2 is API 32; on newer releases the request also includes
                    // MANAGE_EXTERNAL_STORAGE.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2)
                        requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                                Constants.PERMISSIONS_REQUEST_EXTERNAL_STORAGE);
                    else
                        requestPermissions(
                                new String[]{Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                Constants.PERMISSIONS_REQUEST_EXTERNAL_STORAGE);
                }
                // The callback is a Function returning Void, so it has to return null.
                return null;
            });
        });
    }

    private void openPagaquiInfo() {
        Log.d("TicketOfficesActivity", "openPagaquiInfo: ");
        try (InputStream inputStream = getResources().openRawResource(R.raw.pagaqui)) {
            // Create a temporary file to store the PDF content
            File file = new File(getExternalFilesDir(null), "pagaqui.pdf");

            // The buffer is sized by available(); the loop writes only the byte count each read
            // returned, so a short read writes no stale bytes.
            byte[] bufferData = new byte[inputStream.available()];
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                int read;
                while ((read = inputStream.read(bufferData)) != -1) {
                    fileOutputStream.write(bufferData, 0, read);
                }
            }

            // Open the PDF file with an external app
            file = new File(getExternalFilesDir(null), "pagaqui.pdf");
            // The authority must match the FileProvider declared for this app, or no content URI
            // can be produced for the file.
            Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Grants the viewer app read access to the content URI; without it the viewer cannot
            // open the file.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);

        } catch (IOException | ActivityNotFoundException e) {
            // An IOException from the copy, or an ActivityNotFoundException when no app handles
            // PDFs, shows the file error toast instead of crashing.
            e.printStackTrace();
            Toast.makeText(this, R.string.ticket_office_pagaqui_file_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // This case does not read grantResults; it runs the permission check again and decides
            // from that.
            case Constants.PERMISSIONS_REQUEST_EXTERNAL_STORAGE:
                checkExternalStoragePermission((granted) -> {
                    if (granted) {
                        openPagaquiInfo();
                    } else {
                        Toast.makeText(this, R.string.ticket_office_pagaqui_perm_error, Toast.LENGTH_SHORT).show();
                    }
                    return null;
                });
                break;
            // Any other request code shows the permission error toast.
            default:
                Toast.makeText(this, R.string.ticket_office_pagaqui_perm_error, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Calls the callback exactly once: with true above API 32, or with the WRITE_EXTERNAL_STORAGE
     * grant state otherwise.
     */
    private void checkExternalStoragePermission(Function<Boolean, Void> callback)
    {
        // Android 13 doesn't need permission

        // Android 12 and below uses WRITE_EXTERNAL_STORAGE

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2)
            callback.apply(true);
        else
        {
            int internalPermission = this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            callback.apply(internalPermission == PackageManager.PERMISSION_GRANTED);
        }
    }

    private void onCreateBackButton() {
        ImageView backButton = this.findViewById(R.id.tickets_back_button);
        // Closing the activity returns to whatever screen opened it.
        backButton.setOnClickListener(v -> finish());
    }
}
