/*
 * Shows the about screen: it hides the city logo unless MapsFragment.userCity is "Ave", and closes
 * when the back image is tapped.
 */
package pt.pelnonex.move_me3;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ImageView logo_city = findViewById(R.id.logo_city_about);
        // The default branch hides the logo for every value except "Ave", which leaves it visible.
        // A String switch needs userCity to be non-null.
        switch(MapsFragment.userCity){
            default:
                logo_city.setVisibility(View.GONE);
                break;
            case "Ave":
                break;
        }

        ImageView backButton = this.findViewById(R.id.about_back_button);
        backButton.setOnClickListener(v -> finish());
    }
}
