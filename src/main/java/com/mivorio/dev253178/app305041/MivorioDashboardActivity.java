package com.mivorio.dev253178.app305041;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * The launcher: a grid of station tiles; a tap opens that station's screen.
 */
public class MivorioDashboardActivity extends SherlockActivity implements AdapterView.OnItemClickListener {
    int columnWidth;
    int numColumns;
    DashboardAdapter adapter;
    private ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);
        imageLoader = new ImageLoader(new MemoryImageCache(this), this);
        adapter = new DashboardAdapter(this, imageLoader);
        GridView grid = (GridView) findViewById(R.id.gridview);
        grid.setOnItemClickListener(this);
        // Sets the column count, the column width and the adapter once the grid has its size.
        grid.getViewTreeObserver().addOnGlobalLayoutListener(new DashboardLayoutListener(this));
    }

    @Override
    protected void onDestroy() {
        imageLoader.recycleIcons();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String activity = getResources().getStringArray(R.array.station_activities)[position];
        startActivity(new Intent().setClassName(this, getPackageName() + "." + activity));
    }
}
