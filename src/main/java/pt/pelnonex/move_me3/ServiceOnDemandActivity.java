/*
 * Static on-demand service screen whose only behavior is a back image that finishes the activity.
 */
package pt.pelnonex.move_me3;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class ServiceOnDemandActivity extends AppCompatActivity {

    /**
     * The constructor's layout id makes the activity set this layout during super.onCreate.
     * onCreate then sets the same layout, and the back button is looked up in that one.
     */
    public ServiceOnDemandActivity() {
        super(R.layout.activity_service_on_demand);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_on_demand);
        onCreateBackButton();
    }


    private void onCreateBackButton() {
        ImageView backButton = this.findViewById(R.id.service_on_demand_back_button);
        backButton.setOnClickListener(v -> finish());
    }

}
