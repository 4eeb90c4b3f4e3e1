/*
 * Hosts the ticket purchase steps in a child container, starting with the pick-type step, and
 * keeps the header title and the activity's two bottom buttons in step with them. The first step
 * reports the chosen product and client info through callbacks stored here, and the confirm button
 * passes both into the billing step. replaceFragment moves forward and remembers one previous
 * step. navigateBack returns to the first step, or from there leaves the purchase flow.
 */
package pt.pelnonex.move_me3.ticketing.Purchase;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.datatypes.ClientInfo;
import pt.pelnonex.move_me3.datatypes.Product;
import pt.pelnonex.move_me3.ticketing.Purchase.BillingInfo.BillingInfoFragment;
import pt.pelnonex.move_me3.ticketing.Purchase.PickType.TicketsPickTypeFragment;
import pt.pelnonex.move_me3.ticketing.Purchase.Purchase.TicketsPurchaseFragment;
import pt.pelnonex.move_me3.ticketing.TicketsActivity;

/**
 * This fragment wraps the purchase ticket workflow, it's a top level container that nests purchase
 * related fragments and handles movement between them, as well as the menu options to confirm purchase
 * and navigate back
 */
public class PurchaseFragment extends Fragment {
    private Product selectedProduct;
    private ClientInfo clientInfo;
    /**
     * Only one step is remembered: each replaceFragment overwrites it with the step it leaves.
     */
    private Fragment previousFragment;
    private String previousTitle;

    /**
     * Both buttons live in the activity's bottom bar, not in this layout.
     */
    private View purchaseButton;
    private View purchaseButtonConfirm;
    private TextView headerText;

    public interface CancelClickedCallback {
        void onCancelClicked();
    }

    public interface SelectedProductChangedCallback {
        void onProductChange(Product product);
    }

    public interface UserInfoCallback {
        void onUserInfoReceived(ClientInfo userInfo);
    }

    /**
     * The steps hold callbacks into the fragment that made them, so a recreated fragment restores
     * none of them and starts again at the first step, as the bar and the header do.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing null keeps the child manager from restoring old steps, so the add in
        // onViewCreated puts in the only first step.
        super.onCreate(null);
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_purchase, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        purchaseButton = getActivity().findViewById(R.id.bottom_nav_purchase);
        purchaseButtonConfirm = getActivity().findViewById(R.id.bottom_nav_purchase_confirm);
        headerText = view.findViewById(R.id.tickets_purchase_header_text);
        ImageView headerBack = view.findViewById(R.id.tickets_purchase_back_button);

        headerBack.setOnClickListener(v -> { navigateBack(); });

        // Reads selectedProduct and clientInfo at click time, so the billing step gets whatever
        // the first step last reported, or null. Cancelling there goes back one step.
        purchaseButtonConfirm.setOnClickListener(v ->
                replaceFragment(
                        new BillingInfoFragment(selectedProduct, clientInfo,
                                () -> { goToPreviousFragment(); }),
                        getContext().getString(R.string.tickets_confirm_purchase)
                )
        );

        // We forward the custom callbacks to the current fragment in order to receive the selected product
        getChildFragmentManager().beginTransaction()
                .add(R.id.nav_host_fragment_tickets_purchase,
                        new TicketsPickTypeFragment(product -> {
                            selectedProduct = product;
                        }, user -> {
                            clientInfo = user;
                        }))
                .commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // With this fragment as owner, the callback is active only while the fragment is started.
        // After several resumes a back press still runs navigateBack once, because the dispatcher
        // calls only the latest enabled callback.
        requireActivity().getOnBackPressedDispatcher().addCallback(this,
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    navigateBack();
                }
            });
    }

    public void goToPreviousFragment() {
        // Needs a prior replaceFragment. The step being left becomes the remembered one, so two
        // calls in a row swap between the same two steps.
        replaceFragment(previousFragment, previousTitle);
    }

    public void replaceFragment(Fragment fragment, String title) {
        // The last fragment in the child manager's list is taken as the step on screen. A request
        // for the same class returns without change, for example tapping confirm again while
        // billing is shown.
        Fragment currentFragment = getChildFragmentManager().getFragments()
                .get(getChildFragmentManager().getFragments().size() - 1);
        if (currentFragment.getClass() == fragment.getClass()) return;
        previousFragment = currentFragment;
        previousTitle = headerText.getText().toString();

        if(fragment.getClass() == TicketsPurchaseFragment.class) {
            purchaseButton.setVisibility(View.GONE);
            purchaseButtonConfirm.setVisibility(View.VISIBLE);
        }

        headerText.setText(title);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.nav_host_fragment_tickets_purchase, fragment)
                .addToBackStack(null)
                .commit();
    }

    private void navigateBack() {
        FragmentManager fragmentManager = getChildFragmentManager();

        // No child entries means the first step is on screen, so back leaves the purchase flow.
        // The host must be a TicketsActivity.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            FragmentManager parentFragmentManager = requireActivity().getSupportFragmentManager();
            parentFragmentManager.popBackStack();
            TicketsActivity activity = (TicketsActivity) getActivity();
            activity.updateActivityState();
        } else {
            purchaseButtonConfirm.setVisibility(View.GONE);
            purchaseButton.setVisibility(View.VISIBLE);
            headerText.setText(R.string.title_pick_type);
            // Pops every child entry at once, so back from any depth returns to the pick-type
            // step; for example, pick, purchase, billing goes straight back to pick.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
