// Stand-in for PullToRefresh's PullToRefreshListView: a ListView under a refresh indicator, usable in layouts.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context) {
        ListView listView = new ListView(context);
        listView.setId(android.R.id.list);
        return listView;
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    /** The listener is called each time the list is scrolled to show its last item. */
    public void setOnLastItemVisibleListener(final OnLastItemVisibleListener listener) {
        getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
            private boolean lastVisible;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires from onScroll as soon as the last item comes into view; the PullToRefresh
                // library instead waits until scrolling goes idle near the end.
                boolean visible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
                if (visible && !lastVisible && listener != null) {
                    listener.onLastItemVisible();
                }
                lastVisible = visible;
            }
        });
    }
}
