package pt.pelnonex.move_me3.ticketing.Purchase.Purchase;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.datatypes.Product;
import pt.pelnonex.move_me3.ticketing.Purchase.PurchaseFragment;

/** Adapter que é usado para preencher a RecyclerView dos tickets que estão disponíveis para compra. Utilizado durante a compra. */
public class TicketsPurchaseAdapter extends RecyclerView.Adapter<TicketsPurchaseAdapter.TypeViewHolder> {
    /**
     * Shared with the view model. Selection and purchase amounts are written straight onto these
     * Product objects.
     */
    private List<Product> dataList;
    private Product selectedProduct;
    private PurchaseFragment.SelectedProductChangedCallback selectedProductChangedCallback;

    public TicketsPurchaseAdapter(List<Product> dataList, PurchaseFragment.SelectedProductChangedCallback selectedProductChangedCallback) {
        this.selectedProductChangedCallback = selectedProductChangedCallback;
        this.dataList = dataList;
    }

    /** Cria a ViewHolder do item atual */
    @Override
    public TypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Class ids 1 and 2 use the monthly layout, 3 the pre-bought one, and any other id keeps
        // this default. The layout is chosen from the first item only, so every row in the list
        // gets the same one.
        int layoutId = R.layout.purchase_monthly_ticket_row_item;

        // Decide qual o layout adequado ao ticket atual
        if(dataList != null && !dataList.isEmpty()) {
            // Seleciona o primeiro item por defeito, enquanto nenhum outro foi escolhido
            if (selectedProduct == null)
                selectItem(dataList.get(0));

            layoutId = R.layout.purchase_monthly_ticket_row_item;

            switch (dataList.get(0).getClassId()) {
                case 1:
                case 2:
                    layoutId = R.layout.purchase_monthly_ticket_row_item;
                    break;
                case 3:
                    layoutId = R.layout.purchase_pre_bought_ticket_row_item;
                    break;
            }
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new TypeViewHolder(view);
    }

    /** Preenche os valores da ViewHolder com o item */
    @Override
    public void onBindViewHolder(TypeViewHolder holder, int position) {
        final Product item = dataList.get(position);

        // An amount change only alters the Product, so the whole list is redrawn to refresh the
        // price text and rebuild the amount grid with the new selection.
        holder.bind(item, (int value) -> notifyDataSetChanged());

        // Clicking the selected row does nothing. Otherwise the selection moves and every row is
        // redrawn so the dimming and dropdown follow it.
        holder.root.setOnClickListener(v -> {
            if(item.isSelected())
                return;

            selectItem(item);
            notifyDataSetChanged();
        });

        // Only the last row gets the extra bottom margin from last_item_margin; a recycled one
        // gets the others' back.
        if(position == dataList.size() - 1) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            int lastItemMargin = holder.itemView.getContext().getResources().getDimensionPixelSize(R.dimen.last_item_margin);
            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, lastItemMargin);
            holder.itemView.setLayoutParams(params);
        } else {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.bottomMargin = layoutParams.topMargin;
        }
    }

    /** Notifica da mudança do item selecionado e atualiza o estado de seleção dos itens */
    private void selectItem(Product item) {
        // Re-selecting the current product does nothing, so the callback fires only when the
        // selection actually changes.
        if(item.isSelected() && item == selectedProduct)
            return;

        this.selectedProduct = item;
        // The callback runs before the selected flags below are updated.
        selectedProductChangedCallback.onProductChange(item);

        // Products are compared by identity, not equals. If item is in the list, exactly one entry
        // ends up selected; if not, all are cleared.
        for(Product data : dataList) {
            if(data == item)
                item.setSelected(true);
            else
                data.setSelected(false);
        }
    }

    /** Retorna o tamanho da lista */
    @Override
    public int getItemCount() {
        // A null list counts as empty, which happens until the view model's posted list arrives.
        return dataList == null ? 0 : dataList.size();
    }

    public void setData(List<Product> newData) {
        dataList = newData;
        notifyDataSetChanged();
    }

    /** Callback utilizado quando a quantidade de tickets a serem comprados é mudada */
    public interface ValuesChangedCallback {
        void onAmountChange(int newAmount);
    }

    /** Classe utilizada para guardar os valores de cada item */
    public static class TypeViewHolder extends RecyclerView.ViewHolder {
        // General
        View root;

        // Monthly Ticket
        TextView title;
        TextView price;
        TextView origin;
        TextView destination;
        TextView startDate;
        TextView endDate;

        // Pre-bought Tickets
        TextView currentQuantity;
        View dropdown;
        TextView amountToBuy;
        private TicketsSelectAmountAdapter selectAmountAdapter;
        private RecyclerView selectAmountRecyclerView;

        public TypeViewHolder(View itemView) {
            super(itemView);
        }

        /** Preenche os campos do item */
        public void bind(Product entry, ValuesChangedCallback callback) {
            root = itemView.getRootView();

            // Unselected rows are dimmed to 40% opacity.
            root.setAlpha(entry.isSelected() ? 1.f : 0.4f);

            // Classes 1 and 2 fill the monthly fields and 3 the pre-bought ones. Other ids leave the
            // inflated layout unchanged.
            switch (entry.getClassId()) {
                case 1:
                case 2:
                    bindMonthlyPass(entry);
                    break;
                case 3:
                    bindPreBought(entry, callback);
                    break;
            }
        }

        /** Preenche os campos referentes ao Monthly Pass */
        private void bindMonthlyPass(Product entry) {
            title = itemView.findViewById(R.id.element_title);
            price = itemView.findViewById(R.id.element_price);
            origin = itemView.findViewById(R.id.element_origin_name_value);
            destination = itemView.findViewById(R.id.element_destination_name_value);
            startDate = itemView.findViewById(R.id.element_from_value);
            endDate = itemView.findViewById(R.id.element_to_value);

            title.setText(entry.getTariff());
            price.setText(entry.getPriceString());
            origin.setText(" " + entry.getOriginString());
            destination.setText(" " + entry.getDestinationString());
            startDate.setText(" " + entry.getValidityStartString());
            endDate.setText(" " + entry.getValidityEndString());
        }

        /** Preenche os campos referentes aos Pre-bought Tickets e cria a RecyclerView que seleciona a quantidade de tickets a serem comprados */
        private void bindPreBought(Product entry, ValuesChangedCallback callback) {
            title = itemView.findViewById(R.id.element_title);
            currentQuantity = itemView.findViewById(R.id.element_current_quantity);
            origin = itemView.findViewById(R.id.element_origin_name_value);
            destination = itemView.findViewById(R.id.element_destination_name_value);
            amountToBuy = itemView.findViewById(R.id.element_purchasing_amount_value);
            price = itemView.findViewById(R.id.element_price_value);
            dropdown = itemView.findViewById(R.id.dropdown);

            title.setText(entry.getTariff());
            currentQuantity.setText(entry.getCurrentQuantity() + " ");
            origin.setText(" " + entry.getOriginString());
            destination.setText(" " + entry.getDestinationString());
            amountToBuy.setText(" " + entry.getAmountToBuy());
            // Total is amount × unit price / 100 with two decimals, e.g. amount 10 and price 125
            // give "12.50 €". String.format uses the default locale, so the separator may be a
            // comma.
            price.setText(" " + String.format("%.2f", entry.getAmountToBuy() * entry.getUnitaryPrice() / 100.) + " €");

            // Only the selected row shows the amount picker.
            dropdown.setVisibility(entry.isSelected() ? View.VISIBLE : View.GONE);

            selectAmountRecyclerView = itemView.findViewById(R.id.tickets_purchase_select_amount_recycler_view);
            // Amount options are laid out in four columns.
            selectAmountRecyclerView.setLayoutManager(new GridLayoutManager(itemView.getContext(), 4));
            // A new grid adapter is built on every bind. The chosen amount is stored on the
            // Product before the callback, so the rebuild it triggers shows that amount as
            // selected.
            selectAmountAdapter = new TicketsSelectAmountAdapter(entry, (int value) -> {
                entry.setAmountToBuy(value);
                callback.onAmountChange(value);
            });
            selectAmountRecyclerView.setAdapter(selectAmountAdapter);
            selectAmountAdapter.setData(entry);
        }
    }
}
