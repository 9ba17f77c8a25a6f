/*
 * Adapts a Playlist, which may be null and is replaced through setPlaylist, to RecyclerView rows.
 * Each row's holder finds its two text views once. The click and context-menu listeners are
 * attached once per holder in onCreateViewHolder. They look up the holder's adapter position when
 * the event happens, so a recycled or moved row reports its current position to the screen's
 * callbacks.
 */
package com.mivorio.dev27966.app206338;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist, made from the screen's row layout: a tap plays the track, a long press opens its context
 * menu, and the current track's row is marked as activated.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder>
{
    public interface TrackClickListener
    {
        void onTrackClicked(int position);
    }

    public interface TrackContextMenuListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static class TrackHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;

        TrackHolder(final View row)
        {
            super(row);
            // The row layout must contain track_title and description_text; otherwise these fields
            // are null and binding fails.
            title = (TextView) row.findViewById(R.id.track_title);
            description = (TextView) row.findViewById(R.id.description_text);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * Null means no rows: getItemCount returns 0 and getItem returns null.
     */
    private Playlist playlist;

    public TrackListAdapter(final Context context, final TrackClickListener clickListener,
        final TrackContextMenuListener menuListener, final Playlist playlist, final int rowLayoutId)
    {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(final Playlist playlist)
    {
        this.playlist = playlist;
        // Every row is rebound, which also moves the activated mark to the new playlist's current
        // track.
        notifyDataSetChanged();
    }

    public AudioItem getItem(final int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
        final TrackHolder holder = new TrackHolder(inflater.inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // NO_POSITION means the row's item is gone or not yet laid out, for example just
                // after setPlaylist, so the tap is ignored.
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                    clickListener.onTrackClicked(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo info)
            {
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final TrackHolder holder, final int position)
    {
        // Called only for positions below getItemCount, so playlist is not null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Activation is set on every bind, so a recycled row loses the mark of the track it showed
        // before.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}
