/*
 * Lists the purchase amounts allowed for one product as grid cells and highlights the one equal to
 * the product's current amount to buy. Amounts run from the product's minimum to its maximum in
 * steps of its increment. A click on any cell other than the highlighted one only reports that
 * amount through the callback. The adapter does not move the highlight itself; it changes only
 * when setData is called again with the updated product, or when a new adapter is built from it.
 */
package pt.pelnonex.move_me3.ticketing.Purchase.Purchase;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.datatypes.Product;

/** Adapter que é usado para preencher a RecyclerView com as quantidades de compra disponíveis para um ticket. Utilizado durante a compra. */
public class TicketsSelectAmountAdapter extends RecyclerView.Adapter<TicketsSelectAmountAdapter.TypeViewHolder> {
    private Context context;
    private List<Integer> dataList;
    private int minAmount;
    private int maxAmount;
    private int increment;
    private int selectedAmount;
    private TicketsPurchaseAdapter.ValuesChangedCallback selectedAmountCallback;

    public TicketsSelectAmountAdapter(Product product, TicketsPurchaseAdapter.ValuesChangedCallback selectedAmountCallback) {
        minAmount = product.getBuyMin();
        maxAmount = product.getBuyMax();
        increment = product.getBuyIncrement();
        selectedAmount = product.getAmountToBuy();

        this.selectedAmountCallback = selectedAmountCallback;

        dataList = new ArrayList<>();
        // For example, min 2, max 11 and increment 4 give 2, 6 and 10, since the next value, 14,
        // is past max. A min above max gives an empty list.
        for(int i = minAmount; i <= maxAmount; i += increment) {
            dataList.add(i);
        }
    }

    /** Cria a ViewHolder do item atual */
    @Override
    public TypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept from the parent so that bind can load the cell backgrounds from its resources.
        context = parent.getContext();

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_select_amount_row_item, parent, false);
        return new TypeViewHolder(view);
    }

    /** Preenche os valores da ViewHolder com o item */
    @Override
    public void onBindViewHolder(TypeViewHolder holder, int position) {
        final int dataValue = dataList.get(position);
        // A row counts as selected only when its value equals the amount read from the product, so
        // an amount that is not on the stepped list leaves every cell unhighlighted.
        holder.bind(dataValue, selectedAmount == dataValue, context, (int value) -> selectedAmountCallback.onAmountChange(value));
    }

    /** Retorna o tamanho da lista */
    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }

    /**
     * Rebuilds the bounds, the selected amount and the whole list from the product, as the
     * constructor does, then redraws every cell.
     */
    public void setData(Product product) {
        minAmount = product.getBuyMin();
        maxAmount = product.getBuyMax();
        increment = product.getBuyIncrement();
        selectedAmount = product.getAmountToBuy();

        dataList = new ArrayList<>();
        for(int i = minAmount; i <= maxAmount; i += increment) {
            dataList.add(i);
        }

        notifyDataSetChanged();
    }

    /** Classe utilizada para guardar os valores de cada item */
    public static class TypeViewHolder extends RecyclerView.ViewHolder {
        // General
        View root;
        TextView option;

        public TypeViewHolder(View itemView) {
            super(itemView);

            root = itemView;

            option = itemView.findViewById(R.id.option);
        }

        /** Preenche os campos do item */
        public void bind(int entry, boolean isSelected, Context context, TicketsPurchaseAdapter.ValuesChangedCallback callback) {
            // isSelected is captured at bind time, so each rebind replaces the listener; clicking
            // the highlighted cell does nothing.
            root.setOnClickListener(v ->  { if(!isSelected) callback.onAmountChange(entry); } );

            option.setText("" + entry);

            Resources resources = context.getResources();
            // The highlighted cell gets the selected background and every other cell the plain
            // one, so recycled views never keep a stale highlight.
            root.setBackground(isSelected
                    ? resources.getDrawable(R.drawable.tickets_purchase_amount_option_selected)
                    : resources.getDrawable(R.drawable.tickets_purchase_amount_option));
        }
    }
}
