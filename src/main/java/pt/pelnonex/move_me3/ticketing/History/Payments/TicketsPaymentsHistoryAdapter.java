/*
 * Turns payment history entries into list rows, choosing each row's class colour and status icon
 * from numeric codes. Only entries marked clickable get a row outline and a tap listener, which
 * forwards the entry to the fragment's callback. The last row gets an extra bottom margin. setData
 * swaps in a new list and redraws every row.
 */
package pt.pelnonex.move_me3.ticketing.History.Payments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.datatypes.PaymentHistoryEntry;

public class TicketsPaymentsHistoryAdapter extends RecyclerView.Adapter<TicketsPaymentsHistoryAdapter.TypeViewHolder> {

    /**
     * Taken from the parent when a holder is created and reused by bind for resources and colours.
     */
    private Context context;
    /**
     * May be null until the first response is posted; getItemCount returns 0 in that case.
     */
    private List<PaymentHistoryEntry> dataList;
    private TicketsHistoryPaymentsFragment.ContinuePaymentCallback callback;

    public TicketsPaymentsHistoryAdapter(List<PaymentHistoryEntry> dataList, TicketsHistoryPaymentsFragment.ContinuePaymentCallback callback) {
        this.dataList = dataList;
        this.callback = callback;
    }

    @Override
    public TicketsPaymentsHistoryAdapter.TypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_payment_row_item, parent, false);
        return new TypeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TicketsPaymentsHistoryAdapter.TypeViewHolder holder, int position) {
        final PaymentHistoryEntry entry = dataList.get(position);
        holder.bind(entry, context);

        // A non-clickable entry clears the listener so a recycled row never keeps the previous
        // entry's tap action.
        if (entry.isClickable()) {
            holder.itemView.setOnClickListener(v -> {
                callback.onItemClicked(entry);
            });
        } else {
            holder.itemView.setOnClickListener(null);
        }

        // Only the last row gets the extra bottom margin; a recycled one gets the others' back.
        if (position == dataList.size() - 1) {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            int lastItemMargin = holder.itemView.getContext().getResources().getDimensionPixelSize(R.dimen.last_item_margin);
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, lastItemMargin);
            holder.itemView.setLayoutParams(layoutParams);
        } else {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            // A row that is not last gets a bottom margin equal to its top margin; with a top
            // margin of 8 the bottom becomes 8.
            layoutParams.bottomMargin = layoutParams.topMargin;
        }
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }

    public static class TypeViewHolder extends RecyclerView.ViewHolder {
        View root;
        ImageView type;
        TextView title;
        TextView date;
        TextView quantity;
        TextView price;
        ImageView status;
        ImageView billing;

        public TypeViewHolder(View itemView) {
            super(itemView);

            // At construction the inflated row has no parent yet, so getRootView returns the row
            // view itself.
            root = itemView.getRootView();
            type = 		itemView.findViewById(R.id.element_class);
            title = 	itemView.findViewById(R.id.element_title);
            date =		itemView.findViewById(R.id.element_date);
            quantity =	itemView.findViewById(R.id.element_quantity_value);
            price =		itemView.findViewById(R.id.element_price_value);
            status =	itemView.findViewById(R.id.element_status);
            billing =	itemView.findViewById(R.id.element_bill);
        }

        /**
         * Class ids 1, 2, 3 and 10 pick red, yellow, green and blue, and any other id stays grey;
         * for example class id 2 gives ticket_yellow. Statuses 1 to 4 pick the error, accepted,
         * refund and continue icons, and any other status shows the processing icon.
         */
        public void bind(final PaymentHistoryEntry entry, final Context context) {
            int typeColor		= R.color.grey_E6;
            switch(entry.getClassId()) {
                case (1): typeColor = R.color.ticket_red; break;
                case (2): typeColor = R.color.ticket_yellow; break;
                case (3): typeColor = R.color.ticket_green; break;
                case (10): typeColor = R.color.ticket_blue; break;			}
            int imageResource = R.drawable.ic_history_processing;
            switch(entry.getStatus()) {
                case (1): imageResource = R.drawable.ic_history_error; break;
                case (2): imageResource = R.drawable.ic_history_accepted; break;
                case (3): imageResource = R.drawable.ic_history_refund; break;
                case (4): imageResource = R.drawable.ic_history_continue; break;
            }

            // Setting a null background on non-clickable rows removes an outline left over from a
            // recycled clickable row.
            root.setBackground(entry.isClickable() ? context.getResources().getDrawable(R.drawable.tickets_history_rounded_outline) : null);
            type.setBackgroundTintList(ContextCompat.getColorStateList(context, typeColor));
            title.setText(entry.getProduct());
            date.setText(String.valueOf(entry.getDateString()));
            quantity.setText(" " + entry.getQuantityString());
            price.setText(" " + entry.getPriceString());

            status.setImageResource(imageResource);
            // INVISIBLE keeps the icon's space, so rows with and without an invoice icon stay
            // aligned.
            billing.setVisibility(entry.hasIcon() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Replaces the list reference and redraws the whole list without computing which rows changed.
     */
    public void setData(List<PaymentHistoryEntry> list) {
        dataList = list;
        notifyDataSetChanged();
    }
}
