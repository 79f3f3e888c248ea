/*
 * Binds each row of a RecyclerView to one track of the current Playlist: title and description
 * always, a bold title and the player state's name on the current track. Click and context-menu
 * listeners are attached once per created row and report the row's position at the moment of the
 * event, so the screen looks the track up again. addTrackActions fills a track's long-press menu
 * from the track, its cache entry and the player state passed in.
 */
package com.mivorio.dev842139.app1072863;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: a tap tells the screen which track was chosen, a long press builds the
 * track's context menu through the screen. The current track shows the player's state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Row> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int trackIndex);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static class Row extends RecyclerView.ViewHolder {
        Row(View view) {
            super(view);
        }
    }

    private final Context context;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayout;
    /**
     * Null until a playlist is set; the adapter then has no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener, OnTrackMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.selectedListener = selectedListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, so the bold current track and the state label follow the new list.
        notifyDataSetChanged();
    }

    /** The track of a row, or null when there is no such row. */
    public Object getItem(int position) {
        // Also null for the -1 position RecyclerView reports for a row no longer in the adapter.
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        // Not attached here; RecyclerView adds the row to the parent itself.
        final Row row = new Row(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        row.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, so it follows inserts and moves; it can be -1
                // for a row being removed.
                selectedListener.onTrackSelected(row.getAdapterPosition());
            }
        });
        row.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateTrackContextMenu(menu, row.getAdapterPosition());
            }
        });
        return row;
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        AudioItem item = playlist.getItem(position);
        // Only the current row is bold and shows the state label, which stays empty while the
        // player is Stopped; another state shows its name, such as Paused.
        boolean current = playlist.isCurrentIndex(position);
        TextView title = row.itemView.findViewById(R.id.row_title);
        title.setText(item.title);
        title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView) row.itemView.findViewById(R.id.row_description)).setText(item.description);
        ((TextView) row.itemView.findViewById(R.id.row_state)).setText(current && playlist.playerState != AudioService.State.Stopped ? playlist.playerState.name() : "");
    }

    /**
     * Adds the download and playback items of a track's context menu (groups 11-19, item id =
     * position) that apply to it: its download state in the cache (null without one) and the
     * player's state when it is the track being played (null otherwise).
     */
    static void addTrackActions(ContextMenu menu, int position, AudioItem item, CacheItem cached, AudioService.State playing) {
        // Download entries apply only to downloadable tracks that are not live streams. At most
        // one branch is chosen, from the cache entry.
        if (item.isDownloadable() && !item.type.isLiveStream()) {
            // While the track is queued or downloading, the only download entry is cancel (group
            // 13).
            if (cached != null && (cached.status == CacheItem.Status.QUEUED || cached.status == CacheItem.Status.DOWNLOADING)) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (cached != null && cached.playable) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        // The playback entry always appears. Pause (16) while playing or preparing, resume (15)
        // when paused, and play (14) for Stopped or null.
        if (playing == AudioService.State.Playing || playing == AudioService.State.Preparing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else {
            menu.add(playing == AudioService.State.Paused ? 15 : 14, position, 0,
                    playing == AudioService.State.Paused ? R.string.audio_context_menu_resume : R.string.audio_context_menu_play);
        }
        // Stop (17) and rewind (18) only for the track being played when the player is not
        // Stopped. A downloadable, uncached track that is playing gets 11, 12, 16, 17 and 18.
        if (playing != null && playing != AudioService.State.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
    }
}
