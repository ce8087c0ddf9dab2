package com.obvavik.shmohamad;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

/**
 * One row of a playlist: title, description and cache status. A tap reports the row's position,
 * a long press builds the row's context menu.
 */
public class PlaylistItemHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener {

    /**
     * Receives taps. The position can be RecyclerView.NO_POSITION (-1) while the data is being
     * updated.
     */
    public interface PlaylistItemListener {
        void onPlaylistItemClick(int position);
    }

    public interface ContextMenuListener {
        void onPlaylistContextMenu(ContextMenu menu, int position);
    }

    final TextView titleView;
    final TextView descriptionView;
    final TextView statusView;
    private final PlaylistItemListener itemListener;
    private final ContextMenuListener menuListener;

    public PlaylistItemHolder(View itemView, PlaylistItemListener itemListener, ContextMenuListener menuListener) {
        super(itemView);
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        titleView = (TextView) itemView.findViewById(R.id.row_title);
        descriptionView = (TextView) itemView.findViewById(R.id.row_description);
        statusView = (TextView) itemView.findViewById(R.id.row_status);
        itemView.setOnClickListener(this);
        // Built on the row inside the activity's window, so selections reach onContextItemSelected.
        itemView.setOnCreateContextMenuListener(this);
    }

    /** Shows the item; the current one gets the highlight colour and a bold title. A null status hides the status. */
    void bind(AudioItem item, boolean current, int highlightColor, String status) {
        // Every view is set on both branches, because holders are recycled and would otherwise
        // keep the previous row's look.
        titleView.setText(item.title);
        titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        descriptionView.setText(item.description);
        descriptionView.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);
        statusView.setText(status);
        statusView.setVisibility(status == null ? View.GONE : View.VISIBLE);
        // Activated state lets state-list drawables in the layout follow the current track too.
        itemView.setActivated(current);
        itemView.setBackgroundColor(current ? highlightColor : Color.TRANSPARENT);
    }

    @Override
    public void onClick(View view) {
        if (itemListener != null) {
            // getAdapterPosition() is the position now, not at bind time, and is passed on
            // unchecked even when NO_POSITION.
            itemListener.onPlaylistItemClick(getAdapterPosition());
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        if (menuListener != null) {
            // Same position rule as onClick.
            menuListener.onPlaylistContextMenu(menu, getAdapterPosition());
        }
    }
}
