/*
 * Shows a burger menu button and passes each click on to the host activity, but only if that
 * activity implements BurgerButtonListener; the fragment keeps no state of its own.
 */
package pt.pelnonex.move_me3.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import pt.pelnonex.move_me3.R;

public class BurgerButtonFragment extends Fragment {

    public BurgerButtonFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_burger, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A click that arrives after the fragment has left its activity finds no activity and does
        // nothing, and a host that does not implement the listener gets nothing either.
        view.findViewById(R.id.burger_menu_button).setOnClickListener((v) -> {
            FragmentActivity activity = getActivity();
            if (activity == null) return;
            if (activity instanceof BurgerButtonListener) {
                ((BurgerButtonListener) activity).onBurgerButtonPressed();
            }
        });
    }

    public interface BurgerButtonListener {
        void onBurgerButtonPressed();
    }
}
