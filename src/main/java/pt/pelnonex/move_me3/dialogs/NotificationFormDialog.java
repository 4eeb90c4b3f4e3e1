/*
 * Collects a notification's day type, daily time window and lead time, writes them into static
 * fields of MapsFragment, and asks it to save. A horizontal snapping list offers three day types,
 * and getSchedsCode maps the snapped label to a schedule code. Two 24-hour time pickers give the
 * start and end of the window, and a tap on the minutes label opens MinutesPickerDialog. The
 * finish button stores the values and calls MapsFragment.saveNotification only once a lead time
 * has been chosen; otherwise it shows a warning and the form stays open.
 */
package pt.pelnonex.move_me3.dialogs;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import java.util.ArrayList;

import pt.pelnonex.move_me3.MapsFragment;
import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.adapters.NotificationPopupDayTypesSliderAdapter;

public class NotificationFormDialog extends DialogFragment {


    /**
     * Labels in slider order: working days, Saturdays, Sundays.
     */
    ArrayList<String> dayTypes = new ArrayList<>();

    TimePicker startTimeTP;
    TimePicker endTimeTP;

    TextView chooseMinutesTV;
    /**
     * Schedule code of the snapped day type: "23456", "S" or "D".
     */
    String chosenDayType;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_notification_popup, container);

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        startTimeTP = view.findViewById(R.id.notification_popup_start_time);
        endTimeTP = view.findViewById(R.id.notification_popup_end_time);

        startTimeTP.setIs24HourView(true);
        endTimeTP.setIs24HourView(true);

        dayTypes.add(getString(R.string.working_days));
        dayTypes.add(getString(R.string.saturdays));
        dayTypes.add(getString(R.string.sundays));
        // Preselects working days so the form has a code even if the slider is never scrolled.
        chosenDayType = getSchedsCode(dayTypes.get(0));

        LinearLayoutManager mLayout = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        RecyclerView mRecyclerView = view.findViewById(R.id.notification_popup_day_types);
        NotificationPopupDayTypesSliderAdapter mAdapter = new NotificationPopupDayTypesSliderAdapter(getContext(), dayTypes);
        mRecyclerView.setLayoutManager(mLayout);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.HORIZONTAL));

        SnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(mRecyclerView);
        mRecyclerView.getChildAdapterPosition(snapHelper.findSnapView(mLayout));

        //Para destacar apenas o elemento destacado
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // A fresh LinearSnapHelper is used only to find the centred child of the list's
                // layout manager; it is never attached.
                SnapHelper snapHelper = new LinearSnapHelper();
                ViewGroup snappedView= (ViewGroup) snapHelper.findSnapView(recyclerView.getLayoutManager());
                TextView mTextView = (TextView) snappedView.getChildAt(0);

                if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                    chosenDayType = getSchedsCode(mTextView.getText().toString());
                    mTextView.setTypeface(null, Typeface.BOLD);
                    mTextView.setTextColor(Color.parseColor("#000000"));
                } else {
                    mTextView.setTypeface(null, Typeface.NORMAL);
                    mTextView.setTextColor(Color.parseColor("#D3D3D3"));
                }

            }
        });

        chooseMinutesTV = view.findViewById(R.id.notification_popup_choose_minutes);
        chooseMinutesTV.setOnClickListener(this::showMinutesPicker);

        Button btnFinish = view.findViewById(R.id.btn_finish);
        btnFinish.setOnClickListener(view1 -> {
            // Times become minutes since midnight, e.g. 07:30 gives 7 * 60 + 30 = 450, and are
            // stored as strings.
            int startTime = startTimeTP.getHour() * 60 + startTimeTP.getMinute();
            int endTime = endTimeTP.getHour() * 60 + endTimeTP.getMinute();
            MapsFragment.notificationFormDayTypes = chosenDayType;
            MapsFragment.notificationFormStartTime = String.valueOf(startTime);
            MapsFragment.notificationFormEndTime = String.valueOf(endTime);
            // Zero means no lead time has been picked yet, since showMinutesPicker stores only
            // values from 1 to 60.
            if (MapsFragment.notificationFormMinutesToTrip == 0) {
                Toast.makeText(getContext(), getString(R.string.notification_toast_warning), Toast.LENGTH_SHORT).show();
            } else {
                MapsFragment.saveNotification();
                dismiss();
            }
        });

    }

    @Override
    public void onResume() {
        // Stretches the dialog window to the full screen width while its height follows the
        // content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        super.onResume();
    }

    public void showMinutesPicker(View v) {
        MinutesPickerDialog nPicker= new MinutesPickerDialog(1, 60);
        // Only positive values are stored, so every pick in the 1 to 60 range is taken. Each pick
        // updates the label, e.g. "15 min", and the static lead time that the finish button
        // checks.
        nPicker.setValueChangeListener((NumberPicker picker, int oldT, int newT) -> {
            if(picker.getValue() > 0) {
                chooseMinutesTV.setText(picker.getValue() + " min");
                MapsFragment.notificationFormMinutesToTrip = picker.getValue();
            }
        });
        nPicker.show(getChildFragmentManager(), "time picker");

    }

    /**
     * Compares the label with strings fetched through MapsFragment.mFragment, so the match follows
     * the current language. Any unrecognised label falls back to the working-days code.
     */
    private static String getSchedsCode (String txtType) {
        if(txtType.equals(MapsFragment.mFragment.getString(R.string.working_days))) {
            return "23456";
        } else if (txtType.equals(MapsFragment.mFragment.getString(R.string.saturdays))) {
            return "S";
        } else if (txtType.equals(MapsFragment.mFragment.getString(R.string.sundays))) {
            return "D";
        } else {
            return "23456";
        }
    }
}
