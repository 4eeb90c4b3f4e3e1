package pt.pelnonex.move_me3.menu.settings;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import pt.pelnonex.move_me3.MapsFragment;
import pt.pelnonex.move_me3.R;

/**
 * Hosts SettingsFragment. The map's current tab is kept as the tab before settings, which the
 * settings screens read when they go back.
 */
public class Settings extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        MapsFragment.mPrevTab = MapsFragment.mCurrentTab;

        LinearLayout backButton = findViewById(R.id.initial_page_settings_back_button);
        backButton.setOnClickListener(v -> finish());

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_fragment_container, new SettingsFragment())
                    .commit();
        }
    }
}
