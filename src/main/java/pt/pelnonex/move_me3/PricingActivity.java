/*
 * Pricing screen with two buttons, each opening a fixed PDF address in whatever app handles
 * ACTION_VIEW, plus a back image that finishes the activity.
 */
package pt.pelnonex.move_me3;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class PricingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pricing);
        Button pricing_table_button = findViewById(R.id.pricing_table_button);
        Button pricing_conditions_button = findViewById(R.id.pricing_conditions_button);
        ImageView backButton = this.findViewById(R.id.pricing_back_button);
        backButton.setOnClickListener(v -> finish());

        // The address is already percent-encoded, so Uri.parse keeps it as written. startActivity
        // needs an installed app that can view it.
        pricing_table_button.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://fares.example/docs/Tabela%20Tarif%C3%A1ria%202022.pdf"))));

        pricing_conditions_button.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://fares.example/docs/Tarif%C3%A1rio%202022-Regras%20de%20Aplica%C3%A7%C3%A3o.pdf"))));
    }
}
