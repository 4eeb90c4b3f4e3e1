/*
 * Shows the ticket history as two tabs, trips and payments, with the chosen tab's content in a
 * child fragment container. Tapping a tab recolours both tab labels and indicators, then swaps in
 * a fresh child fragment for that tab. The selected tab index is saved in the instance state so
 * the highlight can be restored after recreation. The on-screen back button and the system back
 * press both pop the activity's fragment back stack and then ask the hosting TicketsActivity to
 * update itself.
 */
package pt.pelnonex.move_me3.ticketing.History;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.ticketing.History.Payments.TicketsHistoryPaymentsFragment;
import pt.pelnonex.move_me3.ticketing.History.Trips.TicketsHistoryTripsFragment;
import pt.pelnonex.move_me3.ticketing.TicketsActivity;

public class HistoryFragment extends Fragment {

    /**
     * Reports a load outcome as a string; the payments view model sends an empty string on success
     * and a user-facing message otherwise.
     */
    public interface HistoryCallback {
        void onHistoryDataReceived(String result);
    }

    /**
     * Holds 0 for trips and 1 for payments; both the highlight code and the choice of child
     * fragment compare against exactly these two values.
     */
    private int selectedTab = 0;

    private TextView tripsTabText;
    private View tripsTabIndicator;
    private TextView paymentsTabText;
    private View paymentsTabIndicator;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView backButton = view.findViewById(R.id.tickets_history_back_button);
        backButton.setOnClickListener(v -> {
            navigateBack();
        });

        tripsTabText = view.findViewById(R.id.trips_button);
        tripsTabIndicator = view.findViewById(R.id.trips_button_indicator);

        paymentsTabText = view.findViewById(R.id.payments_button);
        paymentsTabIndicator = view.findViewById(R.id.payments_button_indicator);

        tripsTabText.setOnClickListener( v-> {
            handleTabChange(0);
        });
        paymentsTabText.setOnClickListener( v-> {
            handleTabChange(1);
        });

        // The first trips fragment is added without a back stack entry, so the first popBackStack
        // in replaceFragment has nothing to pop. A recreated fragment gets its tab back from the
        // child fragment manager, and its highlight from the saved state.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().add(R.id.nav_host_fragment_tickets_history, new TicketsHistoryTripsFragment()).commit();
        } else {
            selectedTab = savedInstanceState.getInt("selectedTab");
            tripsTabText.setTextColor(getResources().getColor(selectedTab == 0 ? R.color.opt_red : R.color.text_grey));
            tripsTabIndicator.setVisibility(selectedTab == 0 ? View.VISIBLE : View.INVISIBLE);
            paymentsTabText.setTextColor(getResources().getColor(selectedTab == 1 ? R.color.opt_red : R.color.text_grey));
            paymentsTabIndicator.setVisibility(selectedTab == 1 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selectedTab", selectedTab);
    }

    @Override
    public void onResume() {
        super.onResume();
        OnBackPressedDispatcher onBackPressedDispatcher = requireActivity().getOnBackPressedDispatcher();
        // Passing this fragment as lifecycle owner removes the callback when the fragment is
        // destroyed; while the callback is enabled, the system back press runs navigateBack
        // instead of the default handling.
        onBackPressedDispatcher.addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                navigateBack();
            }
        });
    }

    /**
     * Clicking the tab that is already selected still builds a new child fragment, so that tab's
     * content reloads from scratch.
     */
    private void handleTabChange(final int tabID) {
        selectedTab = tabID;
        tripsTabText.setTextColor(getResources().getColor(selectedTab == 0 ? R.color.opt_red : R.color.text_grey));
        tripsTabIndicator.setVisibility(selectedTab == 0 ? View.VISIBLE : View.INVISIBLE);
        paymentsTabText.setTextColor(getResources().getColor(selectedTab == 1 ? R.color.opt_red : R.color.text_grey));
        paymentsTabIndicator.setVisibility(selectedTab == 1 ? View.VISIBLE : View.INVISIBLE);

        Fragment fragment = (selectedTab == 0) ? new TicketsHistoryTripsFragment() : new TicketsHistoryPaymentsFragment();
        replaceFragment(fragment);
    }

    /**
     * Popping first keeps at most one replace entry on the child back stack: for trips, then
     * payments, then trips, the second switch pops the payments entry before adding the new trips
     * one.
     */
    public void replaceFragment(Fragment fragment) {
        getChildFragmentManager().popBackStack();
        getChildFragmentManager().beginTransaction().replace(R.id.nav_host_fragment_tickets_history, fragment).addToBackStack(null).commit();
    }

    /**
     * The cast requires the host activity to be a TicketsActivity, and the pop must come first so
     * updateActivityState sees the stack after this screen is removed.
     */
    private void navigateBack() {
        requireActivity().getSupportFragmentManager().popBackStack();
        ((TicketsActivity) getActivity()).updateActivityState();
    }
}
