/*
 * Shows a list of exam results. onCreate builds the views and starts one paged request through
 * ServerRestClient, and the callbacks parse the JSON reply into ExamResult objects appended to
 * mListExamResult. The callbacks do not touch the list view themselves; they post message codes to
 * myHandler, which shows or hides the loading dialog and, on REFRESH_VIEW, binds or refreshes
 * ExamResultAdapter and toggles the footer separator and empty-state image. The adapter keeps a
 * reference to that same list rather than its own list, so appending rows and then posting
 * REFRESH_VIEW is what makes them appear.
 */
package com.misarex.baicelearning;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.misarex.baicelearning.database.DatabaseHelper;
import com.misarex.baicelearning.model.ExamResult;
import com.misarex.baicelearning.net.ServerRestClient;
import com.misarex.baicelearning.utils.StringUtil;
import com.misarex.baicelearning.utils.Utils;
import com.misarex.baicelearning.view.DownloadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExamResultActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Message codes carried in Message.what; each value selects one case in
	 * myHandler.handleMessage, so the values must stay distinct.
	 */
	private static final int REFRESH_VIEW = 0x0001;
	private static final int SHOW_PROGRESS_DIALOG = 0x0002;
	private static final int DISMISS_PROGRESS_DIALOG = 0x0003;
	private static final int SHOW_DOWNLOAD_DIALOG = 0x0004;
	private static final int DISMISS_DOWNLOAD_DIALOG = 0x0005;
	private static final int SHOW_TOAST_MESSAGE = 0x0006;
	
	private TextView mTextViewBack;
	private ImageView mStatusImageView;
	private PullToRefreshListView mPullRefreshListView;
	
	/**
	 * Two-pixel separator shown below the last row when the list has rows; it is built once in
	 * initViews so the same instance can be added and removed.
	 */
	private View footView;

	private DatabaseHelper databaseHelper = null;

	private DownloadingDialog dialogDownload;
	private ProgressDialog mProgressDialog;
	private ExamResultAdapter adapter;
	private String newsNoticeCachePath = "";

	/**
	 * Backing list shared by reference with ExamResultAdapter; rows are only appended, in the
	 * order of the server's items array.
	 */
	private List<ExamResult> mListExamResult = new ArrayList<ExamResult>();
	private int mTotalItems = 0;
	/**
	 * Page index sent to ServerRestClient.getExamResult; it starts at 0, the first page.
	 */
	private int mCurrentPage = 0;

	/**
	 * Guard that stops getExamResult from sending a second request while one is pending; it is
	 * cleared in onSuccess, onFailure and onFinish.
	 */
	private boolean mIsDownloadingContent = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exam_result_activity);

		newsNoticeCachePath = Utils.getDiskCacheDir(this).toString() + "/caches/notices";

		databaseHelper = new DatabaseHelper(this);

		initViews();

		// Loads the first page at once; the list view has no adapter until the first REFRESH_VIEW
		// message is handled.
		getExamResult();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending messages so queued dialog or refresh work does not run after the activity
		// is torn down.
		myHandler.removeCallbacksAndMessages(null);
		if (dialogDownload != null && dialogDownload.isShowing()) {
			dialogDownload.dismiss();
		}
		if (databaseHelper != null) {
			databaseHelper.close();
			databaseHelper = null;
		}
	}

	private void initViews() {

		mTextViewBack = (TextView) findViewById(R.id.textview_back);
		mStatusImageView = (ImageView) findViewById(R.id.status_image_view);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);

		mTextViewBack.setOnClickListener(this);
		mPullRefreshListView.setOnItemClickListener(this);
		// Pull gestures are off, so the widget acts as a plain list.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);

		footView = new View(this);
		// Height is 2 raw pixels, because AbsListView.LayoutParams takes pixel values, not dp.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 2);
		footView.setBackgroundResource(R.drawable.user_list_common_cell_seperator);
		footView.setLayoutParams(params);
	}
	/**
	 * 获取考试成绩列表
	 */
	private void getExamResult() {
		// While a request is pending, a call to this method returns without doing anything.
		if (!mIsDownloadingContent) {
			mIsDownloadingContent = true;
			ServerRestClient.getExamResult(mCurrentPage, new AsyncHttpResponseHandler() {
				@Override		
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String response = Utils.getResponseString(responseBody);
					mIsDownloadingContent = false;

					Utils.logDebug("***get exam result success=" + response);
					Log.e("exam result", "=================考试结果:"+response);
					// A literal false reply, in any letter case, counts as failure: a retry toast
					// is shown and the list is left unchanged.
					if (response.equalsIgnoreCase("false")) {
						Utils.showToast(getApplicationContext(), "获取考试成绩失败，请重试！");
					}  else {
						try {
							JSONObject jsonObject = new JSONObject(response);
							// Each field is read only when its key is present, so a missing key
							// leaves that ExamResult field at its default.
							if (jsonObject.has("totalCount")) {
								mTotalItems = jsonObject.getInt("totalCount");
							}

							if (jsonObject.has("items")) {
								JSONArray jsonArray = jsonObject.getJSONArray("items");
								for(int i=0;i<jsonArray.length();i++)
								{
									JSONObject jsonObjectItem = (JSONObject) jsonArray.get(i);
									ExamResult examResult = new ExamResult();
									if (jsonObjectItem.has("totalScore")) {
										examResult.setTotalScore(jsonObjectItem.getInt("totalScore"));
									}
									if (jsonObjectItem.has("pass")) {
										examResult.setPass(jsonObjectItem.getBoolean("pass"));
									}
									// Unlike the other fields, usePass is set to true when the key
									// is missing.
									if (jsonObjectItem.has("usePass")) {
										examResult.setUsePass(jsonObjectItem.getBoolean("usePass"));
									} else {
										examResult.setUsePass(true);
									} 
									if (jsonObjectItem.has("passingScore")) {
										examResult.setPassingScore(jsonObjectItem.getInt("passingScore"));
									}
									if (jsonObjectItem.has("score")) {
										examResult.setScore(jsonObjectItem.getInt("score"));
									}if (jsonObjectItem.has("id")) {
										examResult.setId(jsonObjectItem.getString("id"));
									}
									// $displays holds display strings: its examId value becomes
									// the shown exam name, and date is stored raw and later passed
									// through StringUtil.formatString.
									if (jsonObjectItem.has("$displays")) {
										JSONObject jsonObjectDisplay = (JSONObject) jsonObjectItem.get("$displays");
										if (jsonObjectDisplay.has("examId")) {
											examResult.setExamName(jsonObjectDisplay.getString("examId"));
										}
										if (jsonObjectDisplay.has("date")) {
											examResult.setDate(jsonObjectDisplay.getString("date"));
										}
									}
									// viewPass is stored as a string because the adapter tells
									// apart true, false and hide, not just a yes or no.
									if (jsonObjectItem.has("viewPass")) {
										examResult.setViewPass(jsonObjectItem.getString("viewPass"));
									}
									if (jsonObjectItem.has("viewScore")) {
										examResult.setViewScore(jsonObjectItem.getString("viewScore"));
									}
									// Rows are appended, not replaced, so each successful call
									// adds its page after the rows already loaded.
									mListExamResult.add(examResult);
								}
							}


						} catch (Exception e) {
							e.printStackTrace();
							Utils.showToast(getApplicationContext(), "错误:" + e.getMessage());
						}
					}
				}	
				@Override
				public void onStart() {
					// The dialog is requested through myHandler instead of being shown here, so
					// dialogs are always created inside handleMessage on the handler's thread.
					myHandler.sendEmptyMessage(SHOW_DOWNLOAD_DIALOG);
					super.onStart();
				}		
				@Override
				public void onFinish() {
					// The refresh is posted from onFinish, so it runs after both success and
					// failure; on failure the list is unchanged, and REFRESH_VIEW still binds the
					// adapter and updates the empty-state image.
					mIsDownloadingContent = false;
					myHandler.sendEmptyMessage(DISMISS_DOWNLOAD_DIALOG);
					myHandler.sendEmptyMessage(REFRESH_VIEW);
					mPullRefreshListView.onRefreshComplete();
					super.onFinish();
				}	
				@Override
				public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable e) {
					mIsDownloadingContent = false;
					Utils.showToast(getApplicationContext(), "网络错误，请稍后再试");
				}
			});
		}
	}
	
	/**
	 * Built with the default constructor on the activity's thread, so every case runs on that
	 * thread's looper; all dialog and list-view changes happen here.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_VIEW:
				try {
					// The first refresh creates the adapter over mListExamResult, and later
					// refreshes only notify it; this works because the adapter reads the same list
					// object.
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					} else {
						adapter = new ExamResultAdapter(mListExamResult);
						mPullRefreshListView.setAdapter(adapter);
					}
					// A list with rows gets the separator footer and hides the status image; an
					// empty list removes the footer and shows the empty-list drawable instead.
					if (mListExamResult.size() > 0) {
						mPullRefreshListView.getRefreshableView().addFooterView(footView);
					} else {
						mPullRefreshListView.getRefreshableView().removeFooterView(footView);
					}

					if (mListExamResult.size() == 0) {
						mStatusImageView.setImageResource(R.drawable.empty_list);
						mStatusImageView.setVisibility(View.VISIBLE);
					} else {
						mStatusImageView.setVisibility(View.INVISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SHOW_PROGRESS_DIALOG:
				// A dialog already showing is dismissed first, so only one progress dialog is on
				// screen; it cannot be cancelled and stays until DISMISS_PROGRESS_DIALOG arrives.
				// msg.obj must be a String, because it is cast and used as the dialog text.
				try {
					if (mProgressDialog != null) {
						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						mProgressDialog = null;
					}
					mProgressDialog = new ProgressDialog(ExamResultActivity.this);
					mProgressDialog.setIndeterminate(true);
					mProgressDialog.setCancelable(false);
					mProgressDialog.setMessage((String) msg.obj);
					mProgressDialog.show();

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case DISMISS_PROGRESS_DIALOG:
				try {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SHOW_DOWNLOAD_DIALOG:
				// Same replace-then-show pattern as the progress dialog, so repeated
				// SHOW_DOWNLOAD_DIALOG messages do not stack dialogs.
				try {
					if (dialogDownload != null) {
						if (dialogDownload.isShowing()) {
							dialogDownload.dismiss();
						}
						dialogDownload = null;
					}
					dialogDownload = new DownloadingDialog(ExamResultActivity.this);
					dialogDownload.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case DISMISS_DOWNLOAD_DIALOG:
				try {
					if (dialogDownload != null && dialogDownload.isShowing()) {
						dialogDownload.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SHOW_TOAST_MESSAGE:
				try {
					// msg.obj can be any object; its toString() value is the toast text.
					Utils.showToast(ExamResultActivity.this, msg.obj.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.textview_back:
				finish();
				break;
	
			default:
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
	}

	/**
	 * Reads the list it is given, which is the activity's mListExamResult. getItem returns null
	 * and getItemId returns 0 for every row, so only the position identifies a row.
	 */
	private class ExamResultAdapter extends BaseAdapter {

		private List<ExamResult> mListExamResult;

		public ExamResultAdapter(List<ExamResult> mListExamResult) {
			this.mListExamResult = mListExamResult;
		}

		@Override
		public int getCount() {
			return mListExamResult == null ? 0 : mListExamResult.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			// Reuses recycled rows: the HolderView stored as the tag when the row is first
			// inflated saves repeated findViewById lookups when the list passes an old row back
			// in.
			HolderView holderView = null;
			if (view == null) {
				view = LayoutInflater.from(ExamResultActivity.this).inflate(R.layout.list_item_exam_result, parent, false);
				holderView = new HolderView();
				holderView.mTextViewTitle = (TextView) view.findViewById(R.id.textview_item_title);
				holderView.mTextViewScore = (TextView) view.findViewById(R.id.textview_item_score);
				holderView.tvTotleScore = (TextView) view.findViewById(R.id.tvTotleScore);
				holderView.tvMyScore = (TextView) view.findViewById(R.id.tvMyScore);
				holderView.tvExamTime = (TextView) view.findViewById(R.id.tvExamTime);
				view.setTag(holderView);//设置tag
			} else {
				holderView = (HolderView) view.getTag();//获取tag
			}

			ExamResult examResult = mListExamResult.get(position);
			holderView.mTextViewTitle.setText(examResult.getExamName());
			holderView.tvMyScore.setText("得分："+examResult.getViewScore());
			holderView.tvTotleScore.setText("总分："+examResult.getTotalScore());
			holderView.tvExamTime.setText("考试时间："+StringUtil.formatString(examResult.getDate()));
			// The literal is written first so a null viewPass does not throw. true gives a red
			// badge at text size 24; false and hide give a gray badge at size 23 with different
			// text; any other value, null included, gives a gray badge at size 17.
			if("true".equalsIgnoreCase(examResult.getViewPass()))
			{
				holderView.mTextViewScore.setText("通过");
				holderView.mTextViewScore.setBackgroundResource(R.drawable.red_circle);
				holderView.mTextViewScore.setTextSize(24) ;
			}else if("false".equalsIgnoreCase(examResult.getViewPass()))
			{
				holderView.mTextViewScore.setText("未通过");
				holderView.mTextViewScore.setBackgroundResource(R.drawable.gray_circle);
				holderView.mTextViewScore.setTextSize(23) ;
			}else if("hide".equalsIgnoreCase(examResult.getViewPass()))
			{
				holderView.mTextViewScore.setText("未公布");
				holderView.mTextViewScore.setBackgroundResource(R.drawable.gray_circle);
				holderView.mTextViewScore.setTextSize(23) ;
			}else
			{
				holderView.mTextViewScore.setText("识别失败");
				holderView.mTextViewScore.setBackgroundResource(R.drawable.gray_circle);
				holderView.mTextViewScore.setTextSize(17) ;
			}
			return view;
		}
	}


	/**
	 * Holds the five TextViews of one inflated row; it is stored as that row's tag.
	 */
	private class HolderView {
		private TextView mTextViewTitle;
		private TextView mTextViewScore;
		private TextView tvTotleScore;
		private TextView tvMyScore;
		private TextView tvExamTime;

	}


}
