/*
 * Feeds a ListView one row per playlist entry and fills each row from the entry it stands for. A
 * null playlist counts as empty, so the list shows no rows until one is set. setPlaylist swaps the
 * data and tells the list to redraw, and getView marks only the playlist's current index.
 */
package com.mivorio.dev253178.app305041;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * A station's list rows: each track's title and description in the station's row layout, with the
 * current track marked.
 */
public class PlaylistAdapter extends BaseAdapter {
    private final Context context;
    private final int rowLayout;
    /**
     * Replaced by setPlaylist. getCount and getItem treat null as an empty list, so getView is
     * never asked for a row while it is null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
        this.context = context;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row position is the id, so an id names a different entry after setPlaylist swaps the
        // data.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row from the list is reused when one is passed in. A new row is inflated with
        // attachToRoot false, because the list adds the row itself.
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(rowLayout, parent, false);
        AudioItem item = getItem(position);
        ((TextView) row.findViewById(R.id.row_title)).setText(item.getTitle());
        TextView description = (TextView) row.findViewById(R.id.row_description);
        description.setText(item.getDescription());
        // An empty description is GONE, so the title gets the whole row. getDescription must not
        // return null here, or length() throws.
        description.setVisibility(item.getDescription().length() > 0 ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the marker's space, so rows line up whether or not they
        // are current.
        row.findViewById(R.id.row_current).setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
        return row;
    }
}
