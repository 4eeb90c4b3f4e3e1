/*
 * Compound view that shows an HTML header in a chosen colour above a BulletList of HTML items. All
 * three values come from XML attributes, read in parseAttributes and only then pushed into the
 * views of the fare_info layout by inflateLayout.
 */
package pt.pelnonex.move_me3.fareinfo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.ArrayRes;
import androidx.annotation.ColorInt;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;

import pt.pelnonex.move_me3.R;

public class FareInfo extends ConstraintLayout {

    private @ColorInt int headerColor;
    private String header;
    private String[] bulletList;

    public FareInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributes(context, attrs);
        inflateLayout(context);
    }

    private void parseAttributes(Context context, AttributeSet attrs) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.FareInfo);

        try {
            // Attribute indices within R.styleable.FareInfo
            @StringRes int headerResId = attributes.getResourceId(R.styleable.FareInfo_header, 0);
            @ArrayRes int bulletListResId = attributes.getResourceId(R.styleable.FareInfo_bulletList, 0);
            // Both header and bulletList attributes must be set, since a missing one gives id 0
            // and the resource lookup then throws.
            header = getResources().getString(headerResId);
            bulletList = getResources().getStringArray(bulletListResId);
            // Falls back to black when no headerColor is given.
            headerColor = attributes.getColor(R.styleable.FareInfo_headerColor, Color.BLACK);
        } finally {
            attributes.recycle();
        }
    }

    private void inflateLayout(Context context) {
        // Attaches the fare_info layout to this view; it must contain fare_info_header and a
        // BulletList with id fare_info_bullet_list.
        inflate(context, R.layout.fare_info, this);

        TextView headerTextView = findViewById(R.id.fare_info_header);
        BulletList bulletListView = findViewById(R.id.fare_info_bullet_list);

        headerTextView.setText(Html.fromHtml(header, Html.FROM_HTML_MODE_COMPACT));
        headerTextView.setTextColor(headerColor);

        // Replaces whatever items the BulletList got from its own XML attributes.
        bulletListView.setItems(bulletList);
    }
}
