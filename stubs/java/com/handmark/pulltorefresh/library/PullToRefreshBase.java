// Stand-in for PullToRefresh's PullToRefreshBase: a view over a refreshable view, with a refresh indicator above it.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * The library's Mode has more values, such as pulling from the end or from both ends.
     */
    public enum Mode {
        /** No pull refreshes the view. */
        DISABLED,
        /** Pulling down from the top refreshes the view. */
        PULL_FROM_START
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    private static final String REFRESHING_LABEL = "正在刷新…";

    private final TextView indicator;
    private final T refreshableView;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> onRefreshListener;
    private boolean refreshing;
    private CharSequence lastUpdatedLabel;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    /**
     * There is no touch handling: unlike the library, pulling never starts a refresh here, and
     * only setRefreshing() does.
     */
    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        indicator = new TextView(context);
        indicator.setGravity(Gravity.CENTER);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        indicator.setPadding(padding, padding, padding, padding);
        indicator.setVisibility(GONE);
        addView(indicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        refreshableView = createRefreshableView(context);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    protected abstract T createRefreshableView(Context context);

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    /** Starts a refresh as a pull would: shows the indicator and calls the OnRefreshListener. */
    public final void setRefreshing() {
        if (refreshing || mode == Mode.DISABLED) {
            return;
        }
        refreshing = true;
        showIndicator();
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        }
    }

    public final void onRefreshComplete() {
        refreshing = false;
        indicator.setVisibility(GONE);
    }

    public final ILoadingLayout getLoadingLayoutProxy() {
        return new ILoadingLayout() {
            @Override
            public void setLastUpdatedLabel(CharSequence label) {
                // The library shows this label in its pull header; here it appears only while
                // refreshing, under the refreshing text.
                lastUpdatedLabel = label;
                showIndicator();
            }
        };
    }

    private void showIndicator() {
        if (refreshing) {
            indicator.setText(lastUpdatedLabel == null ? REFRESHING_LABEL : REFRESHING_LABEL + "\n" + lastUpdatedLabel);
            indicator.setVisibility(VISIBLE);
        }
    }
}
