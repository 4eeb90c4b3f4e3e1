/*
 * Custom vertical LinearLayout that shows a list of HTML strings, each as its own TextView with a
 * bullet in front. Sizes and initial items come from XML attributes in parseAttributes, then
 * inflateLayout builds one row per item. setItems swaps the array and rebuilds every row, so later
 * changes go through it.
 */
package pt.pelnonex.move_me3.fareinfo;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ArrayRes;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.util.Utils;

public class BulletList extends LinearLayout {

    /**
     * Never null after the constructor runs, since parseAttributes falls back to an empty array;
     * passing null to setItems would make the loop in inflateLayout throw.
     */
    private String[] items;

    /**
     * Pixel gap between the bullet and the text, handed to each BulletSpan.
     */
    private int bulletGap;

    private int fontSize;

    /**
     * Pixels of bottom padding under each row, the last row included.
     */
    private int itemGap;

    public BulletList(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.VERTICAL);

        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Must run before inflateLayout, which reads items and all three sizes.
        parseAttributes(context, attrs);

        inflateLayout(context);
    }

    public void setItems(String[] items) {
        this.items = items;
        inflateLayout(getContext());
    }

    private void inflateLayout(Context context) {
        // Rows are rebuilt from scratch, so repeated calls never stack duplicates.
        removeAllViews();

        for (String item : items) {
            TextView itemView = new TextView(context);

            Spanned body = Html.fromHtml(item, Html.FROM_HTML_MODE_COMPACT);
            SpannableString spannableString = new SpannableString(body);
            // The span covers the whole parsed text, so a multi-line item gets one bullet, at its
            // start.
            spannableString.setSpan(new BulletSpan(bulletGap), 0, body.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            itemView.setText(spannableString);
            // fontSize already holds pixels from getDimension, so the unit is PX and not SP.
            itemView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            itemView.setLineSpacing(0, 1.2f);

            itemView.setPadding(itemView.getPaddingLeft(),
                    itemView.getPaddingTop(),
                    itemView.getPaddingRight(),
                    itemGap);

            addView(itemView);
        }
    }

    private void parseAttributes(Context context, AttributeSet attrs) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.BulletList);

        try {
            // Attribute indices within R.styleable.BulletList
            @ArrayRes int itemsResId = attributes.getResourceId(R.styleable.BulletList_items, 0);
            // Defaults of 16sp, 10dp and 7dp are turned into pixels; the int cast drops any
            // fraction, for example 10.5px becomes 10.
            fontSize = (int) attributes.getDimension(R.styleable.BulletList_fontSize, Utils.spToPixels(context, 16));
            bulletGap = (int) attributes.getDimension(R.styleable.BulletList_bulletGap, Utils.dipToPixels(context, 10));
            itemGap = (int) attributes.getDimension(R.styleable.BulletList_itemGap, Utils.dipToPixels(context, 7));

            if (itemsResId != 0) {
                items = getResources().getStringArray(itemsResId);
            } else {
                items = new String[]{};
            }
        } finally {
            attributes.recycle();
        }
    }
}
