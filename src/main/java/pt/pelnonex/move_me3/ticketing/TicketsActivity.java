/*
 * Hosts the ticketing pages in one container with a bottom bar. Contracts is the base page, and
 * the purchase and history buttons swap in their fragments through replaceFragment while lighting
 * their own icon. currentFragment records the selected tab, blocks reloading the tab already
 * shown, and is saved across recreation to restore the icons. updateActivityState, callable from
 * outside, unlights all icons and resets that value. The fiscalization button only shows a
 * not-implemented toast.
 */
package pt.pelnonex.move_me3.ticketing;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.ticketing.Contracts.ContractsFragment;
import pt.pelnonex.move_me3.ticketing.History.HistoryFragment;
import pt.pelnonex.move_me3.ticketing.Purchase.PurchaseFragment;

public class TicketsActivity extends AppCompatActivity {

    private View fiscalizationButton, purchaseButton, historyButton, purchaseButtonConfirm;
    private ImageView fiscalizationButtonImage, purchaseButtonImage, historyButtonImage;
    /**
     * Values used: 0 for the base page or no tab selected, 2 for purchase, 3 for history.
     */
    private int currentFragment = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tickets);

        ImageView ticketsBack = findViewById(R.id.tickets_back_button);
        ticketsBack.setOnClickListener(view -> finish());

        // Contracts is added without a back-stack entry, so it stays as the base page under the
        // others. A recreated activity gets its pages back from the fragment manager.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.nav_host_fragment_tickets, new ContractsFragment()).commit();

        fiscalizationButton = findViewById(R.id.bottom_nav_fiscalization);
        fiscalizationButtonImage = findViewById(R.id.bottom_nav_fiscalization_image);
        purchaseButton = findViewById(R.id.bottom_nav_purchase);
        purchaseButtonConfirm = findViewById(R.id.bottom_nav_purchase_confirm);
        purchaseButtonImage = findViewById(R.id.bottom_nav_purchase_image);
        historyButton = findViewById(R.id.bottom_nav_history);
        historyButtonImage = findViewById(R.id.bottom_nav_history_image);

        // The page shown before a recreation keeps its icon lit.
        if (savedInstanceState != null) {
            currentFragment = savedInstanceState.getInt("currentFragment");
            // Only the purchase and history icons are restored; the fiscalization icon keeps the
            // one from the layout.
            purchaseButtonImage.setImageResource(currentFragment == 2 ? R.drawable.ic_navbar_purchase_1 : R.drawable.ic_navbar_purchase_0);
            historyButtonImage.setImageResource(currentFragment == 3 ? R.drawable.ic_navbar_history_1 : R.drawable.ic_navbar_history_0);
        }

        fiscalizationButton.setOnClickListener(view -> Toast.makeText(TicketsActivity.this, getString(R.string.not_implemented), Toast.LENGTH_SHORT).show());

        purchaseButton.setOnClickListener(view -> {
            // Clicking the tab already shown does nothing, so the page is not rebuilt and no extra
            // back-stack entry is made.
            if (currentFragment != 2) {
                // Any confirm view shown in place of the purchase button is hidden, and the button
                // is shown again before switching; the history tab does the same.
                purchaseButton.setVisibility(View.VISIBLE);
                purchaseButtonConfirm.setVisibility(View.GONE);

                fiscalizationButtonImage.setImageResource(R.drawable.ic_navbar_fiscalization_0);
                purchaseButtonImage.setImageResource(R.drawable.ic_navbar_purchase_1);
                historyButtonImage.setImageResource(R.drawable.ic_navbar_history_0);

                currentFragment = 2;
                replaceFragment(new PurchaseFragment());
            }
        });

        historyButton.setOnClickListener(view -> {
            if (currentFragment != 3) {
                purchaseButton.setVisibility(View.VISIBLE);
                purchaseButtonConfirm.setVisibility(View.GONE);

                fiscalizationButtonImage.setImageResource(R.drawable.ic_navbar_fiscalization_0);
                purchaseButtonImage.setImageResource(R.drawable.ic_navbar_purchase_0);
                historyButtonImage.setImageResource(R.drawable.ic_navbar_history_1);

                currentFragment = 3;
                replaceFragment(new HistoryFragment());
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreate.
        outState.putInt("currentFragment", currentFragment);
    }

    public void replaceFragment(Fragment fragment) {
        // Popping first keeps at most one back-stack entry above Contracts. Going from Contracts
        // to Purchase to History leaves only History on the stack, so Back returns to Contracts
        // instead of Purchase.
        getSupportFragmentManager().popBackStack();
        getSupportFragmentManager().beginTransaction().replace(R.id.nav_host_fragment_tickets, fragment).addToBackStack(null).commit();
    }

    /**
     * Leaves no tab marked as current, so a click on either tab will load its page again.
     */
    public void updateActivityState() {
        purchaseButton.setVisibility(View.VISIBLE);
        purchaseButtonConfirm.setVisibility(View.GONE);

        fiscalizationButtonImage.setImageResource(R.drawable.ic_navbar_fiscalization_0);
        purchaseButtonImage.setImageResource(R.drawable.ic_navbar_purchase_0);
        historyButtonImage.setImageResource(R.drawable.ic_navbar_history_0);

        currentFragment = 0;
    }
}
