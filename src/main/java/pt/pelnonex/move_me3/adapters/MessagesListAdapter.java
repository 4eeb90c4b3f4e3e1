/*
 * Shows messages through a DiffUtil-backed ListAdapter, and each row gives the creation date as
 * text and the message body. New lists arrive through submitList, and MessageDiff compares message
 * ids to decide which rows changed.
 */
package pt.pelnonex.move_me3.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;

import java.util.List;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.datatypes.Message;
import pt.pelnonex.move_me3.viewholder.MessagesViewHolder;

public class MessagesListAdapter extends ListAdapter<Message, MessagesViewHolder> {

    /**
     * Static, so constructing any adapter replaces the listener seen through every instance.
     */
    public static MessageClickListener mOnClickListener; //OnClickListener to obtain which item in the list was clicked
    private Context mContext;

    public MessagesListAdapter(@NonNull DiffUtil.ItemCallback<Message> diffCallback, MessageClickListener onClickListener, Context context) {
        super(diffCallback);
        mOnClickListener = onClickListener;
        mContext = context;
    }


    @NonNull
    @Override
    public MessagesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.messages_list_layout, parent, false);
        return new MessagesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MessagesViewHolder holder, int position) {
        Message current = getItem(position);
        // The date is shown through its toString, so its format comes from the date type and not
        // from a formatter here.
        holder.getCreationDate().setText(current.getCreationDate().toString());
        holder.getContent().setText(current.getText());
        // Both views are made visible on every bind, so a recycled row never stays hidden.
        holder.getCreationDate().setVisibility(View.VISIBLE);
        holder.getContent().setVisibility(View.VISIBLE);
    }

    @Override
    public void submitList(@Nullable List<Message> list) {
        // Only forwards to ListAdapter, which diffs the new list against the current one off the
        // main thread before updating rows.
        super.submitList(list);
    }


    public interface MessageClickListener {
        void onMessageClick(int position);
    }


    public static class MessageDiff extends DiffUtil.ItemCallback<Message> {

        @Override
        public boolean areItemsTheSame(@NonNull Message oldItem, @NonNull Message newItem) {
            return (oldItem.getId() == newItem.getId());
        }

        @Override
        public boolean areContentsTheSame(@NonNull Message oldItem, @NonNull Message newItem) {
            // Like areItemsTheSame, this compares only ids, so a matching id is enough for the row
            // to be kept as it is.
            return (oldItem.getId() == newItem.getId());
        }
    }

}
