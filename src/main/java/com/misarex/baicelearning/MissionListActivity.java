/*
 * Shows a pull-to-refresh list of missions fetched from the server, and keeps the last response as
 * a file cache so the list can appear before the network answers. If a cache file exists, a
 * background thread parses it and then asks the list to start refreshing, which leads to a server
 * fetch; otherwise the fetch starts at once. Every parse, whether from the cache or the network,
 * goes through setupDataWithString, which fills the shared mList and posts REFRESH_VIEW so the
 * main-thread handler updates the adapter and the empty-state image. Two flags coordinate this:
 * one blocks overlapping downloads and the other makes the next parse replace the list rather than
 * append to it.
 */
package com.misarex.baicelearning;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.misarex.baicelearning.model.Mission;
import com.misarex.baicelearning.net.ServerRestClient;
import com.misarex.baicelearning.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class MissionListActivity extends BaseActivity {

    private static final int REFRESH_VIEW = 1;
    private static final int SHOW_TOAST_MESSAGE = 6;
    private static final int PULL_TO_REFRESH = 7;
    private CustomAdapter adapter;
    private String dataCachePath = "";
    /**
     * CustomAdapter keeps this same list reference, so entries are changed in place with clear and
     * add, and notifyDataSetChanged then shows the new rows.
     */
    private List<Mission> mList = new ArrayList<Mission>();
    /**
     * True while a request is running; getServerData ignores calls while it is set, and onFinish
     * clears it.
     */
    private boolean mIsDownloadingContent = false;
    /**
     * Set by onRefresh before fetching so that the next parse clears mList first, and cleared in
     * onFinish. For example, 3 cached items followed by a 4-item response give 4 rows, not 7.
     */
    private boolean mCompleteRefreshing = false;
    private PullToRefreshListView mPullRefreshListView;
    private ImageView mStatusImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mission_list);
        dataCachePath = Utils.getDiskCacheDir(this).toString() + "/caches/missions";

        TextView backButton = (TextView) findViewById(R.id.textview_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        mStatusImageView = (ImageView) findViewById(R.id.status_image_view);

        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list_mission);
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                mCompleteRefreshing = true;
                getServerData();
            }
        });
        mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
            }
        });

        try {
            File file = new File(dataCachePath);
            // With a cache, the cached rows are shown first and GetLocalDataThread then starts the
            // refresh. Without one, the server is asked directly and the status image stays
            // visible until REFRESH_VIEW sets its state.
            if (file.exists()) {
                new GetLocalDataThread().start();
            } else {
                getServerData();
                mStatusImageView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Called from the cache thread and from the HTTP success callback. It expects a JSON object
     * with an "items" array and appends one Mission per element, in order. On a parse error a
     * toast shows the message, and any items added before the failure stay in the list.
     * REFRESH_VIEW is posted in every case.
     */
    private void setupDataWithString(String response) {
        try {
            if (mCompleteRefreshing) {
                mList.clear();
            }
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = (JSONArray) jsonObject.get("items");
            for (int j = 0; j < jsonArray.length(); j++) {
                JSONObject jsonObjectItem = (JSONObject) jsonArray.get(j);
                Mission mission = Mission.initWithDict(jsonObjectItem);
                mList.add(mission);
            }
        } catch (Exception e) {
            Utils.showToast(getApplicationContext(), "错误:" + e.getMessage());
        }
        myHandler.sendEmptyMessage(REFRESH_VIEW);
    }

    /**
     * Reads and parses the cache off the main thread, then posts PULL_TO_REFRESH after 100 ms so
     * the cached rows are displayed before the refresh starts.
     */
    private class GetLocalDataThread extends Thread {

        @Override
        public void run() {
            super.run();
            String result = Utils.readFile(dataCachePath);
            setupDataWithString(result);
            myHandler.sendEmptyMessageDelayed(PULL_TO_REFRESH, 100);
        }
    }

    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case PULL_TO_REFRESH:
                // setRefreshing shows the refresh header and goes through the OnRefreshListener,
                // which fetches from the server.
                mPullRefreshListView.setRefreshing();
                break;
            case REFRESH_VIEW:
                try {
                    // 更新ListView
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } else {
                        // The adapter is created on the first refresh and wraps mList itself, so
                        // later refreshes only need notifyDataSetChanged.
                        adapter = new CustomAdapter(mList);
                        mPullRefreshListView.setAdapter(adapter);
                    }
                    // An empty list, including after a failed parse or an empty "items" array,
                    // shows the empty_list image; otherwise the image is set to INVISIBLE, which
                    // keeps its layout space.
                    if (mList.size() == 0) {
                        mStatusImageView.setImageResource(R.drawable.empty_list);
                        mStatusImageView.setVisibility(View.VISIBLE);
                    } else {
                        mStatusImageView.setVisibility(View.INVISIBLE);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case SHOW_TOAST_MESSAGE:
                try {
                    Utils.showToast(MissionListActivity.this, msg.obj.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }

    };

    private class CustomAdapter extends BaseAdapter {

        private List<Mission> mList;

        public CustomAdapter(List<Mission> list) {
            mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HolderView holderView = null;

            // A row is inflated only when no recycled view is offered; the HolderView stored as
            // its tag saves repeated lookups when the row is reused.
            if (convertView == null) {
                convertView = LayoutInflater.from(MissionListActivity.this).inflate(
                        R.layout.list_item_mission_list, parent, false);
                holderView = new HolderView();
                holderView.mTextViewContent = (TextView) convertView.findViewById(R.id.content_text_view_mission_list);
                holderView.mTextViewDate = (TextView) convertView.findViewById(R.id.date_text_view_mission_list);
                convertView.setTag(holderView);
            } else {
                holderView = (HolderView) convertView.getTag();
            }

            Mission mission = mList.get(position);
            holderView.mTextViewContent.setText(mission.getContent());
            holderView.mTextViewDate.setText(mission.getEndDateDisplay());
            return convertView;
        }
    }

    private class HolderView {
        private TextView mTextViewContent;
        private TextView mTextViewDate;
    }

    /**
     * On success the body is parsed into the list, and the raw string is handed to WriteFileThread
     * with the cache path for the next launch. onFinish follows both success and failure: it
     * clears both flags and ends the refresh animation. A failure only shows a network-error toast
     * and keeps the current rows.
     */
    private void getServerData() {
        if (!mIsDownloadingContent) {
            mIsDownloadingContent = true;
            ServerRestClient.getMissions(new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = Utils.getResponseString(responseBody);
                    Utils.logDebug("***get missions success=" + response);
                    setupDataWithString(response);
                    new WriteFileThread(response, dataCachePath).start();
                }

                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onFinish() {
                    mIsDownloadingContent = false;
                    mCompleteRefreshing = false;
                    mPullRefreshListView.onRefreshComplete();
                    super.onFinish();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                    Utils.showToast(getApplicationContext(), "网络错误，请稍后再试");
                }
            });
        }
    }
}
