/*
 * Shows one row per ticket type, tinted by its class id, and opens the purchase screen for that
 * type when a row is tapped. The fragment supplies the type and product lists and replaces them
 * through setData and setProductList as the view model publishes them; each call redraws every
 * row. On bind, the products whose class id matches the row's type are collected, so a tap hands
 * TicketsPurchaseFragment only those products along with the selection callback.
 */
package pt.pelnonex.move_me3.ticketing.Purchase.PickType;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.datatypes.Product;
import pt.pelnonex.move_me3.datatypes.TicketType;
import pt.pelnonex.move_me3.ticketing.Purchase.Purchase.TicketsPurchaseFragment;
import pt.pelnonex.move_me3.ticketing.Purchase.PurchaseFragment;

public class TicketsPickTypeAdapter extends RecyclerView.Adapter<TicketsPickTypeAdapter.TypeViewHolder> {

    private List<TicketType> dataList;
    private List<Product> productList;
    /**
     * Taken from the parent in onCreateViewHolder and used by bind and the click handler, so it is
     * set before any row is bound.
     */
    private Context context;
    private PurchaseFragment parentFragment;
    private PurchaseFragment.SelectedProductChangedCallback selectedProductChangedCallback;

    public TicketsPickTypeAdapter(List<TicketType> list, List<Product> products, PurchaseFragment parent, PurchaseFragment.SelectedProductChangedCallback selectedProductChangedCallback) {
        this.selectedProductChangedCallback = selectedProductChangedCallback;
        this.parentFragment = parent;
        this.dataList = list;
        this.productList = products;
    }

    @NonNull
    @Override
    public TypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_ticket_type_row_item, parent, false);
        return new TypeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TypeViewHolder holder, int position) {
        TicketType entry = dataList.get(position);
        holder.bind(entry, context);
        // Rebuilt on every bind from the current product list; for products with class ids 1, 1
        // and 3, a row of class 3 gets only the third product. A null or empty product list gives
        // an empty sublist.
        List<Product> productSubList = new ArrayList<>();
        if (productList != null && !productList.isEmpty())
            for (int i = 0; i < productList.size(); ++i) {
                if (productList.get(i).getClassId() == entry.getClassId()) {
                    productSubList.add(productList.get(i));
                }
            }
        // The listener captures this bind's sublist, and setProductList rebinds every row, so a
        // tap always uses the latest product list. Without a parent fragment the tap does nothing.
        holder.itemView.setOnClickListener(view -> {
            if (parentFragment != null)
                parentFragment.replaceFragment(new TicketsPurchaseFragment(productSubList, selectedProductChangedCallback), context.getString(R.string.tickets_purchase_ticket));
            });

        // Only the last row gets the extra bottom margin from last_item_margin; a recycled one
        // gets the others' back.
        if (position == dataList.size() - 1) {
            ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
            Resources r = holder.itemView.getContext().getResources();
            int lastItemMargin = r.getDimensionPixelSize(R.dimen.last_item_margin);
            layoutParams.setMargins(layoutParams.leftMargin,
                    layoutParams.topMargin,
                    layoutParams.rightMargin,
                    lastItemMargin);
            holder.itemView.setLayoutParams(layoutParams);
        } else {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
            layoutParams.bottomMargin = layoutParams.topMargin;
        }
    }

    @Override
    public int getItemCount() {
        // A null type list, as before the view model has posted any, shows no rows.
        return dataList != null ? dataList.size() : 0;
    }

    public void setData(List<TicketType> list) {
        dataList = list;
        //noinspection NotifyDataSetChanged
        notifyDataSetChanged();
    }

    public void setProductList(List<Product> entries) {
        productList = entries;
        //noinspection NotifyDataSetChanged
        notifyDataSetChanged();
    }

    public static class TypeViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        View root;

        public TypeViewHolder(@NonNull View itemView) {
            super(itemView);
            // Read while the freshly inflated row has no parent yet, so getRootView returns the
            // row itself and the tint in bind applies to the row.
            root = itemView.getRootView();
            title = itemView.findViewById(R.id.element_title);
        }

        public void bind(TicketType entry, Context context) {

            int colorId;
            // Uses the same class ids as the view model's type names; any other id falls back to
            // grey.
            switch (entry.getClassId()) {
                case 1:
                    colorId = R.color.ticket_red;
                    break;
                case 2:
                    colorId = R.color.ticket_yellow;
                    break;
                case 3:
                    colorId = R.color.ticket_green;
                    break;
                case 10:
                    colorId = R.color.ticket_blue;
                    break;
                default:
                    colorId = R.color.grey_E6;
            }

            root.setBackgroundTintList(ContextCompat.getColorStateList(context, colorId));

            title.setText(entry.getName());
        }
    }
}
