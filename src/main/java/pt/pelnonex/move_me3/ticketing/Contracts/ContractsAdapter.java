/*
 * Renders contracts as expandable RecyclerView rows whose layout and bound fields depend on each
 * contract's classId. Tapping an enabled row opens it to reveal its QR code and closes every other
 * row. While a row is open, full brightness is requested through a FullBrightness object observing
 * the given lifecycle. The open flag is stored on the Contract objects themselves, so it survives
 * rebinding and is lost only when setData supplies new objects. Views are looked up again on every
 * bind rather than cached once by the holder.
 */
package pt.pelnonex.move_me3.ticketing.Contracts;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.datatypes.Contract;
import pt.pelnonex.move_me3.ticketing.FullBrightness;

public class ContractsAdapter extends RecyclerView.Adapter<ContractsAdapter.TypeViewHolder> {

    /**
     * May be null until the first load; getItemCount treats null as zero rows.
     */
    private List<Contract> dataList;
    private final Activity activity;
    private final Lifecycle lifecycle;
    private final FullBrightness fullBrightness;

    public ContractsAdapter(List<Contract> dataList, Activity activity, Lifecycle lifecycle) {
        this.dataList = dataList;
        this.activity = activity;
        this.lifecycle = lifecycle;
        this.fullBrightness = new FullBrightness(activity);
        // Adding it as an observer lets FullBrightness receive the host lifecycle's events in
        // addition to the toggles made in openItem.
        lifecycle.addObserver(this.fullBrightness);
    }

    @Override
    public TypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;

        int layout;

        // viewType is the classId from getItemViewType: 1 ticket, 2 monthly, 3 pre-paid, 10
        // virtual card. Any other id falls back to the monthly layout, yet bind sets no texts for
        // it.
        switch (viewType) {
            case 1:  layout = R.layout.tickets_contract_ticket_row_item;
                break;
            case 2:  layout = R.layout.tickets_contract_monthly_row_item;
                break;
            case 3:  layout = R.layout.tickets_contract_pre_paid_row_item;
                break;
            case 10: layout = R.layout.tickets_contract_virtual_card_row_item;
                break;
            default: layout = R.layout.tickets_contract_monthly_row_item;
                break;
        }

        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so layout params are created for it.
        itemView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new TypeViewHolder(itemView);
    }

    @Override
    public int getItemViewType(int position) {
        // Using the classId as view type means RecyclerView reuses a holder only for rows of the
        // same contract class.
        return dataList.get(position).getClassId();
    }

    @Override
    public void onBindViewHolder(TypeViewHolder holder, int position) {

        Contract item = dataList.get(position);
        holder.bind(item);

        // The listener is replaced on every bind so it captures the contract now shown at this
        // position; rows whose isDisabled value is not 0 ignore taps.
        holder.root.setOnClickListener(view -> {
            if (item.getIsDisabled() == 0) {
                openItem(item);
                // A full refresh rebinds every row, so a row closed by openItem also updates its
                // arrow and QR visibility.
                this.notifyDataSetChanged();
            }
        });

        // Only the row at the last position gets the extra bottom margin; a recycled one gets the
        // others' back.
        if (position == dataList.size() - 1) {
            // Applies the extra bottom margin to mark the end of the recyclerview
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();

            final int lastItemMargin = holder.itemView.getContext().getResources().getDimensionPixelSize(R.dimen.last_item_margin);

            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, lastItemMargin);

            holder.itemView.setLayoutParams(layoutParams);
        } else {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.bottomMargin = layoutParams.topMargin;
        }
    }

    /**
     * Toggles one contract while keeping at most one open. Example: A is open and B is closed;
     * tapping B sets A false and B true, with brightness kept on. Tapping B again closes it,
     * returns early and turns full brightness off.
     */
    private void openItem(Contract item) {
        if (item.isOpen()) {
            item.setOpen(false);
            fullBrightness.toggleBrightness(false);
            return;
        }

        fullBrightness.toggleBrightness(true);

        // Identity comparison, so two equal but distinct contract objects count as different rows.
        for (Contract x : dataList) {
            if (x != item) {
                x.setOpen(false);
            } else {
                item.setOpen(true);
            }
        }
    }

    @Override
    public int getItemCount() {
        return (dataList == null) ? 0 : dataList.size();
    }

    /**
     * Replaces the list reference without copying and redraws all rows; the fragment's LiveData
     * observer calls this after each load.
     */
    public void setData(List<Contract> newData) {
        this.dataList = newData;
        notifyDataSetChanged();
    }

    /**
     * Holds a row's views; only the fields used by the matching bind method are filled, so fields
     * for other classes stay null.
     */
    public static class TypeViewHolder extends RecyclerView.ViewHolder {
        View root;
        ImageView arrow;
        //cards
        TextView currentQuantity;
        //tickets
        TextView title, startDate, endDate, origin, destination, zone;
        //qrCode for all cards
        View dropdownQRCode;
        ImageView qrCode;

        public TypeViewHolder(View itemView) {
            super(itemView);
        }

        public void bind(Contract entry) {
            root = itemView.getRootView();
            arrow = itemView.findViewById(R.id.element_arrow);
            dropdownQRCode = itemView.findViewById(R.id.dropdown_qrCode);

            arrow.setImageResource((entry.isOpen()) ? R.drawable.ic_arrow_up_24 : R.drawable.ic_arrow_down_24);
            // Contracts with isDisabled equal to 1 are drawn at 40% opacity.
            root.setAlpha((entry.getIsDisabled() == 1) ? 0.4f : 1.0f);
            // The QR dropdown is visible only while the contract is open, and GONE removes its
            // space so the row collapses.
            dropdownQRCode.setVisibility(entry.isOpen() ? View.VISIBLE : View.GONE);

            qrCode = itemView.findViewById(R.id.qrCode);
            qrCode.setImageBitmap(entry.getQrCodeBitmap());

            // Uses the same classId cases as onCreateViewHolder, so the view ids looked up in each
            // bind method exist in the inflated layout.
            switch (entry.getClassId()) {
                case 1:
                    bindTicket(entry);
                    break;
                case 2:
                    bindMonthlyPass(entry);
                    break;
                case 3:
                    bindPreBought(entry);
                    break;
                case 10:
                    bindVirtualCard(entry);
                    break;
            }
        }

        /**
         * Ticket and monthly rows bind identically, so both layouts need the same view ids.
         */
        private void bindTicket(Contract entry) {
            title = itemView.findViewById(R.id.element_title);
            origin = itemView.findViewById(R.id.element_origin);
            destination = itemView.findViewById(R.id.element_destination);
            zone = itemView.findViewById(R.id.element_zone);
            startDate = itemView.findViewById(R.id.element_validity_start);
            endDate = itemView.findViewById(R.id.element_validity_end);
            // SET TEXT
            title.setText(entry.getTariff());
            origin.setText(entry.getOriginString());
            destination.setText(entry.getDestinationString());
            zone.setText(entry.getZoneString());
            // IF THERE'S A ZONE, IT IS SHOWN INSTEAD OF ORIGIN AND DESTINATION
            origin.setVisibility(((entry.getZone() != null) && !entry.getZone().isEmpty()) ? View.INVISIBLE : View.VISIBLE);
            destination.setVisibility(((entry.getZone() != null) && !entry.getZone().isEmpty()) ? View.INVISIBLE : View.VISIBLE);
            zone.setVisibility(((entry.getZone() != null) && !entry.getZone().isEmpty()) ? View.VISIBLE : View.INVISIBLE);

            startDate.setText(entry.getValidityStartString());
            endDate.setText(entry.getValidityEndString());
        }

        private void bindMonthlyPass(Contract entry) {
            title = itemView.findViewById(R.id.element_title);
            origin = itemView.findViewById(R.id.element_origin);
            destination = itemView.findViewById(R.id.element_destination);
            zone = itemView.findViewById(R.id.element_zone);
            startDate = itemView.findViewById(R.id.element_validity_start);
            endDate = itemView.findViewById(R.id.element_validity_end);
            // SET TEXT
            title.setText(entry.getTariff());
            origin.setText(entry.getOriginString());
            destination.setText(entry.getDestinationString());
            zone.setText(entry.getZoneString());
            // IF THERE'S A ZONE, IT IS SHOWN INSTEAD OF ORIGIN AND DESTINATION
            origin.setVisibility(((entry.getZone() != null) && !entry.getZone().isEmpty()) ? View.INVISIBLE : View.VISIBLE);
            destination.setVisibility(((entry.getZone() != null) && !entry.getZone().isEmpty()) ? View.INVISIBLE : View.VISIBLE);
            zone.setVisibility(((entry.getZone() != null) && !entry.getZone().isEmpty()) ? View.VISIBLE : View.INVISIBLE);

            startDate.setText(entry.getValidityStartString());
            endDate.setText(entry.getValidityEndString());
        }

        /**
         * Pre-paid rows show a remaining quantity instead of validity dates; the trailing space is
         * part of the displayed text.
         */
        private void bindPreBought(Contract entry) {
            title = itemView.findViewById(R.id.element_title);
            origin = itemView.findViewById(R.id.element_origin);
            destination = itemView.findViewById(R.id.element_destination);
            zone = itemView.findViewById(R.id.element_zone);
            currentQuantity = itemView.findViewById(R.id.element_current_quantity);
            // SET TEXT
            title.setText(entry.getTariff());
            origin.setText(entry.getOriginString());
            destination.setText(entry.getDestinationString());
            zone.setText(entry.getZoneString());
            // IF THERE'S A ZONE, IT IS SHOWN INSTEAD OF ORIGIN AND DESTINATION
            origin.setVisibility(((entry.getZone() != null) && !entry.getZone().isEmpty()) ? View.INVISIBLE : View.VISIBLE);
            destination.setVisibility(((entry.getZone() != null) && !entry.getZone().isEmpty()) ? View.INVISIBLE : View.VISIBLE);
            zone.setVisibility(((entry.getZone() != null) && !entry.getZone().isEmpty()) ? View.VISIBLE : View.INVISIBLE);

            currentQuantity.setText(entry.getCurrentQuantity() + " ");
        }

        private void bindVirtualCard(Contract entry) {
            title = itemView.findViewById(R.id.element_title);
            currentQuantity = itemView.findViewById(R.id.element_current_quantity); //saldo
            // SET TEXT
            title.setText(entry.getTariff());
            // For the virtual card the quantity is shown as a balance with the euro sign after a
            // space.
            currentQuantity.setText(entry.getCurrentQuantity() + " €");
        }
    }
}
