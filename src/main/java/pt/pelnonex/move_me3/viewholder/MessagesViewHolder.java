/*
 * Holds the creation date and content views of one message row and reports taps by adapter
 * position to the static listener on MessagesListAdapter.
 */
package pt.pelnonex.move_me3.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.adapters.MessagesListAdapter;

public class MessagesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final TextView creationDate;
    private final TextView content;

    public MessagesViewHolder(View itemView) {
        super(itemView);
        creationDate = itemView.findViewById(R.id.message_creation_date);
        content = itemView.findViewById(R.id.message_content);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // This can be RecyclerView.NO_POSITION (-1) if the tap arrives while the item is being
        // removed. The adapter's static listener must already be set.
        int adapterPosition = getAdapterPosition();
        MessagesListAdapter.mOnClickListener.onMessageClick(adapterPosition);
    }

    public TextView getCreationDate() {
        return creationDate;
    }

    public TextView getContent() {
        return content;
    }
}
