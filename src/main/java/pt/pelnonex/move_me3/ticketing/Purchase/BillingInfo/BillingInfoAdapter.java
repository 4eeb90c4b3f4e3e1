/*
 * Shows one selected product as a one-row list on the billing screen and picks the row layout from
 * the product's class id. setData stores the product and refreshes the list. onCreateViewHolder
 * inflates the monthly layout for class ids 1 and 2 and the pre-bought layout for 3.
 * onBindViewHolder hands that same product to the holder, which fills the views belonging to the
 * inflated layout.
 */
package pt.pelnonex.move_me3.ticketing.Purchase.BillingInfo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.datatypes.Product;
import pt.pelnonex.move_me3.ticketing.Purchase.Purchase.TicketsPurchaseAdapter;

public class BillingInfoAdapter extends RecyclerView.Adapter<BillingInfoAdapter.TypeViewHolder> {

    /**
     * The only item shown. It must be set through setData before the list creates its row, because
     * onCreateViewHolder reads its class id.
     */
    private Product product;

    public void setData(Product product) {
        this.product = product;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public TypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // This default is kept for any class id other than 1, 2 or 3, so such a product still gets
        // the monthly row.
        int layout = R.layout.purchase_monthly_ticket_row_item;

        switch (product.getClassId()) {
            case 1:
                layout = R.layout.purchase_monthly_ticket_row_item;
                break;
            case 2:
                layout = R.layout.purchase_monthly_ticket_row_item;
                break;
            case 3:
                layout = R.layout.purchase_pre_bought_ticket_row_item;
                break;
        }

        view = LayoutInflater.from(parent.getContext()).inflate(
                layout, parent, false);

        return new TypeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TypeViewHolder holder, int position) {
        // Every position binds the same product, and no change callback is passed from here.
        holder.bind(product, null);
    }

    @Override
    public int getItemCount() {
        // Fixed at one row, whatever product holds.
        return 1;
    }

    public static class TypeViewHolder extends RecyclerView.ViewHolder {

        /**
         * These are looked up from the row inside the bind methods rather than in the constructor,
         * so each field is set only after a bind for its layout has run.
         */
        TextView title, price, origin, destination, startDate, endDate,
                currentQuantity, amountToBuy;

        public TypeViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        public void bind(Product entry, TicketsPurchaseAdapter.ValuesChangedCallback valuesChangedCallback) {
            // Class ids 1 and 2 fill the monthly views and 3 the pre-bought ones. Any other id leaves
            // the inflated layout with its default texts.
            switch (entry.getClassId()) {
                case 1:
                case 2:
                    bindMonthlyPass(entry);
                    break;
                case 3:
                    bindPreBought(entry, valuesChangedCallback);
                    break;
            }
        }

        private void bindMonthlyPass(Product entry) {

            // These ids come from the monthly layout. bindPreBought instead reads
            // element_price_value and the quantity fields.
            title = itemView.findViewById(R.id.element_title);
            origin = itemView.findViewById(R.id.element_origin_name_value);
            destination = itemView.findViewById(R.id.element_destination_name_value);
            startDate = itemView.findViewById(R.id.element_from_value);
            endDate = itemView.findViewById(R.id.element_to_value);
            price = itemView.findViewById(R.id.element_price);

            title.setText(entry.getTariff());
            price.setText(entry.getPriceString());
            origin.setText(" " + entry.getOriginString());
            destination.setText(" " + entry.getDestinationString());
            startDate.setText(" " + entry.getValidityStartString());
            endDate.setText(" " + entry.getValidityEndString());
        }

        private void bindPreBought(Product entry, TicketsPurchaseAdapter.ValuesChangedCallback valuesChangedCallback) {

            title = itemView.findViewById(R.id.element_title);
            currentQuantity = itemView.findViewById(R.id.element_current_quantity);
            origin = itemView.findViewById(R.id.element_origin_name_value);
            destination = itemView.findViewById(R.id.element_destination_name_value);
            amountToBuy = itemView.findViewById(R.id.element_purchasing_amount_value);
            price = itemView.findViewById(R.id.element_price_value);

            title.setText(entry.getTariff());
            currentQuantity.setText(entry.getCurrentQuantity() + " ");
            origin.setText(" " + entry.getOriginString());
            destination.setText(" " + entry.getDestinationString());
            amountToBuy.setText(" " + entry.getAmountToBuy());
            // The total is amountToBuy times unitaryPrice divided by 100.0, with two decimals in
            // the default locale. For example, 3 units at 150 give 4.5, shown as " 4.50 €".
            price.setText(" " + String.format("%.2f", (entry.getAmountToBuy() * entry.getUnitaryPrice() / 100.0)) + " €");
        }
    }
}
