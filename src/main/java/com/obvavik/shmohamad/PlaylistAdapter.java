/*
 * Feeds a Playlist to a RecyclerView. Row count and items come straight from the playlist, and
 * each row is inflated into a PlaylistItemHolder that shares the adapter's two listeners. Binding
 * hands the holder the item, whether its position is the playlist's current index, the theme
 * highlight colour and an optional cache-status label. Both setters swap their source and then
 * rebind every row.
 */
package com.obvavik.shmohamad;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.Locale;

/**
 * The rows of a playlist (layout playlist_row), with the current track highlighted and, when a
 * cache is set, each track's cache status.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistItemHolder> {

    /** Marker for screens that own a PlaylistAdapter. */
    public interface AdapterListener {
    }

    /** Marker for screens that own a PlaylistAdapter. */
    public interface AdapterCallback {
    }

    private final LayoutInflater inflater;
    private final int highlightColor;
    private final PlaylistItemHolder.PlaylistItemListener itemListener;
    private final PlaylistItemHolder.ContextMenuListener menuListener;
    private Playlist playlist;
    private AudioCacheApi cacheApi;

    public PlaylistAdapter(Context context, PlaylistItemHolder.PlaylistItemListener itemListener,
                           PlaylistItemHolder.ContextMenuListener menuListener, Playlist playlist, AudioCacheApi cacheApi) {
        inflater = LayoutInflater.from(context);
        // Resolved once from the theme; when the theme leaves colorControlHighlight unset this is
        // 0, so the current row's background stays fully transparent.
        highlightColor = ScreenUtils.getAttrColor(context, R.attr.colorControlHighlight);
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheApi = cacheApi;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist may differ in size and current index, so every row is rebound.
        notifyDataSetChanged();
    }

    /** The cache whose status the rows show; null shows none. */
    public void setCacheApi(AudioCacheApi cacheApi) {
        this.cacheApi = cacheApi;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // No playlist means zero rows, so RecyclerView asks for no bindings.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public PlaylistItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // False leaves attaching the row to RecyclerView; parent only supplies the layout
        // parameters.
        return new PlaylistItemHolder(inflater.inflate(R.layout.playlist_row, parent, false), itemListener, menuListener);
    }

    @Override
    public void onBindViewHolder(PlaylistItemHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        String status = null;
        if (cacheApi != null) {
            CacheItem.CacheStatus cacheStatus = cacheApi.getItemStatus(item.uri);
            // NONE and READY show no label; any other status shows its constant name lowercased
            // with Locale.US, so the text does not change with the device language.
            if (cacheStatus != null && cacheStatus != CacheItem.CacheStatus.NONE && cacheStatus != CacheItem.CacheStatus.READY) {
                status = cacheStatus.name().toLowerCase(Locale.US);
            }
        }
        // playlist is non-null here because a null playlist gives a null item above.
        holder.bind(item, playlist.isCurrentIndex(position), highlightColor, status);
    }
}
