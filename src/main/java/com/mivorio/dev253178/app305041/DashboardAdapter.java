package com.mivorio.dev253178.app305041;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One tile per station: its name, and its icon from R.array.activity_icons through the ImageLoader.
 */
final class DashboardAdapter extends BaseAdapter {
    private final Context context;
    private final ImageLoader imageLoader;
    private final String[] names;
    private int columnWidth = AbsListView.LayoutParams.MATCH_PARENT;

    DashboardAdapter(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.names = context.getResources().getStringArray(R.array.station_names);
    }

    void setColumnWidth(int columnWidth) {
        this.columnWidth = columnWidth;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View tile = convertView;
        if (tile == null) {
            tile = LayoutInflater.from(context).inflate(R.layout.dashboard_tile, parent, false);
        }
        tile.setLayoutParams(new AbsListView.LayoutParams(columnWidth, AbsListView.LayoutParams.WRAP_CONTENT));
        ((TextView) tile.findViewById(R.id.tile_title)).setText(names[position]);
        ImageView icon = (ImageView) tile.findViewById(R.id.tile_icon);
        icon.setImageDrawable(null);
        icon.setTag(position);
        requestIcon(icon, position);
        return tile;
    }

    /**
     * Queues a request and runs the loader thread, which drains the queue and posts the drawable
     * back to the view if its tag still matches.
     */
    private void requestIcon(ImageView icon, int index) {
        ImageRequest request = new ImageRequest(imageLoader, (byte) 0);
        request.index = index;
        request.callback = new ImageLoadCallback(icon, index);
        // The loader drains the queue holding its own lock, so a request added here is either
        // drained by the running thread or left for the next one.
        synchronized (imageLoader.loaderRunnable) {
            imageLoader.pendingRequests.add(request);
        }
        if (imageLoader.loaderThread.getState() != Thread.State.NEW) {
            imageLoader.loaderThread = new Thread(imageLoader.loaderRunnable);
        }
        imageLoader.loaderThread.start();
    }
}
