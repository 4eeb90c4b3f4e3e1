/*
 * A vertical LinearLayout that shows one ticket office, built from XML attributes. The constructor
 * first reads five attributes into fields. Three are strings: name, subtitle and address. Two are
 * string arrays: schedule days and schedule hours. It then inflates the ticket_office_info layout
 * and fills its labels. For each schedule day it adds two TextViews to the schedule container: a
 * bold day label, then the matching hours text.
 */
package pt.pelnonex.move_me3.ticketoffices;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.util.Utils;

public class TicketOfficeInfo extends LinearLayout {

    /**
     * These are set only by parseAttributes, and only for attributes that are present; any
     * attribute left out keeps its field null.
     */
    private String name, subtitle, address;
    private String[] scheduleDays, scheduleHours;

    public TicketOfficeInfo(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        this.setOrientation(VERTICAL);
        this.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // This must come before inflateLayout, because inflateLayout reads the fields this call
        // fills.
        parseAttributes(context, attrs);

        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        // Passing this as the root attaches the inflated children directly to this LinearLayout,
        // so findViewById below can reach them.
        this.inflate(context, R.layout.ticket_office_info, this);

        var nameLabel = (TextView) this.findViewById(R.id.ticket_office_name);
        var subtitleLabel = (TextView) this.findViewById(R.id.ticket_office_subtitle);
        var addressLabel = (TextView) this.findViewById(R.id.ticket_office_address);
        var scheduleContainer = (ViewGroup) this.findViewById(R.id.ticket_office_schedule);


        nameLabel.setText(name);
        subtitleLabel.setText(subtitle);
        addressLabel.setText(address);

        // Add Schedule Data
        int marginTop, marginBottom, lineSpacing;
        // The pixel sizes are computed once, outside the loop, because LayoutParams margins and
        // setLineSpacing both take pixels, not dp or sp.
        marginTop = Utils.dipToPixels(context, 5);
        marginBottom = Utils.dipToPixels(context, 2);
        lineSpacing = Utils.spToPixels(context, 3);

        // Both arrays should have the same length; without the days attribute no schedule is shown
        for (int i = 0; scheduleDays != null && i < scheduleDays.length; i++) {

            // Add TextView with the day of the week
            var day = new TextView(context);
            // Each day label gets its own LayoutParams, so the top and bottom margins apply to it
            // alone.
            var dayParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            dayParams.setMargins(0, marginTop, 0, marginBottom);
            day.setLayoutParams(dayParams);
            // A colon is added after each day, so an entry "Mon" is shown as "Mon:".
            day.setText(String.format("%s:", scheduleDays[i]));
            day.setTextColor(getResources().getColor(R.color.text_grey, null));
            day.setTextSize(16);
            day.setTypeface(null, Typeface.BOLD);
            scheduleContainer.addView(day);

            // Add TextView with the hours
            var hours = new TextView(context);
            hours.setInputType(hours.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE); // e.g. `11:00h\n12:00h`
            hours.setSingleLine(false);
            // The hours entry is read with the same index as the day, so scheduleHours must be
            // non-null and at least as long as scheduleDays.
            hours.setText(scheduleHours[i]);
            hours.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            hours.setTextColor(getResources().getColor(R.color.text_grey, null));
            hours.setTextSize(16);
            // Adds lineSpacing pixels between lines; the multiplier 1.0 keeps the font's own
            // spacing.
            hours.setLineSpacing(lineSpacing, 1.0f);
            scheduleContainer.addView(hours);
        }
    }

    private void parseAttributes(Context context, @Nullable AttributeSet attrs) {
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TicketOfficeInfo, 0, 0);

        try {
            int name_id, subtitle_id, address_id, scheduleDays_id, scheduleHours_id;

            // getResourceId returns 0 when an attribute is missing, so 0 means "not set" in the
            // checks below.
            name_id = attributes.getResourceId(R.styleable.TicketOfficeInfo_name, 0);
            subtitle_id = attributes.getResourceId(R.styleable.TicketOfficeInfo_subtitle, 0);
            address_id = attributes.getResourceId(R.styleable.TicketOfficeInfo_address, 0);
            scheduleDays_id = attributes.getResourceId(R.styleable.TicketOfficeInfo_scheduleDays, 0);
            scheduleHours_id = attributes.getResourceId(R.styleable.TicketOfficeInfo_scheduleHours, 0);

            if (name_id != 0) name = context.getString(name_id);
            if (subtitle_id != 0) subtitle = context.getString(subtitle_id);
            if (address_id != 0) address = context.getString(address_id);
            if (scheduleDays_id != 0) scheduleDays = context.getResources().getStringArray(scheduleDays_id);
            if (scheduleHours_id != 0) scheduleHours = context.getResources().getStringArray(scheduleHours_id);

        } finally {
            // The recycle is in finally, so the TypedArray is released even if a lookup throws.
            attributes.recycle();
        }
    }
}
