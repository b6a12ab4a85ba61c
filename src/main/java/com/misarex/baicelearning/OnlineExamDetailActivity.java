/*
 * Runs one timed online exam or one survey. The paper arrives as a Parcelable extra, each of its
 * items is a page in a ViewPager, and taps or typed text are written straight into each ExamItem's
 * answer list. When the user swipes away from an item, that item's answer is posted on its own. On
 * submit, or after the countdown ends, a worker thread removes the interrupt record and builds the
 * full answer map, then hands control back to myHandler on the main thread, which posts the whole
 * paper. Surveys skip the per-item posts and submit through a separate survey call;
 * currentExamPosition and currentExamItem are the shared state that pages, listeners and uploads
 * all read.
 */
package com.misarex.baicelearning;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.misarex.baicelearning.database.DataType;
import com.misarex.baicelearning.database.DatabaseHelper;
import com.misarex.baicelearning.model.ExamItem;
import com.misarex.baicelearning.model.ExamPaper;
import com.misarex.baicelearning.net.ServerRestClient;
import com.misarex.baicelearning.utils.SharedPreferencesSettings;
import com.misarex.baicelearning.utils.Utils;
import com.misarex.baicelearning.view.DownloadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineExamDetailActivity extends BaseActivity implements OnClickListener{
	/**
	 * Extra keys the caller must use. The paper must hold at least one item, because initViews
	 * reads item zero.
	 */
	public static String INTENT_KEY_EXAM_PAPER = "exam_paper";
	public static String INTENT_KEY_IS_SURVEY = "is_survey";
	/**
	 * Message codes for myHandler. SUBMIT_PAPER is how the worker thread gets the paper upload
	 * started back on the main thread.
	 */
	private final static int REFRESH_VIEW = 1;
	private final static int SHOW_PROGRESS_DIALOG = 2;
	private final static int DISMISS_PROGRESS_DIALOG = 3;
	private final static int SHOW_DOWNLOAD_DIALOG = 4;
	private final static int DISMISS_DOWNLOAD_DIALOG = 5;
	private final static int SHOW_TOAST_MESSAGE = 6;
	private final static int SUBMIT_PAPER = 7;
	private ProgressDialog mProgressDialog;
	private DownloadingDialog dialogDownload;
	private ExamPaper examPaper;
	private TextView mTextViewSubmitAnswer;
	private TextView mTextViewTimeLeft;
	/**
	 * Stays null when the paper has no time limit.
	 */
	private CountDownTimer countDownTimer;
	private ExamItem currentExamItem;
	/**
	 * Page heading: part title, item count, score per item and total score. In survey mode
	 * initViews swaps in a two-slot format, and String.format ignores the two extra arguments.
	 */
	private String titleFormat = "%1$s(共%2$s题, 每题%3$s分，共%4$s)";
	private String numberFormat = "第%1$s题";
	private boolean isSurvey;
	private String newsNoticeCachePath = "";
	private ViewPager viewPager;
	private ExamItemPagerAdapter adapter;
	/**
	 * Items that the pages show and edit. Answers set on these ExamItem objects are what
	 * uploadExam and constructAnswer later read.
	 */
	private List<ExamItem> mListExamItem = new ArrayList<ExamItem>();
	/**
	 * Index of the selected page. It is changed only in onPageSelected, and instantiateItem and
	 * the previous/next buttons read it at click time.
	 */
	private int currentExamPosition = 0;
	private ImageView mImageViewTutorial;
	private SharedPreferencesSettings preferencesSettings;
	/**
	 * Full answer map, filled by constructAnswer before a paper or survey is sent.
	 */
	private JSONObject jsonObjectAnswer = new JSONObject();
	private DatabaseHelper databaseHelper;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.online_exam_detail_activity);
        preferencesSettings = new SharedPreferencesSettings(this);
        newsNoticeCachePath = Utils.getDiskCacheDir(this).toString() + "/caches/notices";
        databaseHelper = new DatabaseHelper(this);
        // Defaults to an exam when the extra is missing.
        isSurvey = getIntent().getBooleanExtra(INTENT_KEY_IS_SURVEY, false);
        
        try
        {
        	// Any failure in this block, such as a missing paper extra, is caught and printed, and
        	// initViews still runs with whatever list is set.
        	examPaper = getIntent().getParcelableExtra(INTENT_KEY_EXAM_PAPER);
			mListExamItem = examPaper.getmListExamItem();
			Utils.logDebug("****exam item size=" + mListExamItem.size());
			//计时保证交卷
			if(examPaper.getLimitMinutes() > 0)
			{
				// Minutes are turned into milliseconds with one tick per second: 30 minutes gives
				// 1,800,000 ms and 1,800 ticks. A limit of zero or less starts no timer.
				countDownTimer = new MyCountDownTimer(examPaper.getLimitMinutes()*60*1000, 1000);
				countDownTimer.start();
			}
        	// Records that this paper is in progress. UploadExamPaperThread deletes the row with
        	// the same exam and paper ids, so a row left behind marks a paper that was not
        	// submitted from here.
        	ContentValues values = new ContentValues();
        	values.put("paper_id", examPaper.getId());
        	values.put("exam_id", examPaper.getExamId());
        	values.put("create_time", System.currentTimeMillis());
        	databaseHelper.insert(DataType.EXAM_INTERRUPT, values);
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
        initViews();
    }

	// Sends a BACK key event from a background thread to close the soft keyboard
	private void hideSoftKeyPad(){
		try
		{
			// sendKeyDownUpSync blocks and may not be called on the main thread, hence the thread.
			// Because onBackPressed is empty, the injected BACK only closes an open keyboard and
			// never leaves the activity.
			new Thread(){
				public void run() {
					try
					{
						Instrumentation inst = new Instrumentation();
						inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				};
			}.start(); 
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Swallows the back key, so an exam or survey in progress is not left that way. This also
	 * makes the BACK sent by hideSoftKeyPad harmless.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(databaseHelper != null)
		{
			// The database is released here, so nothing in this activity may use databaseHelper
			// after destruction.
			databaseHelper.close();
			databaseHelper = null;
		}
		if(countDownTimer != null)
		{
			// Stopping the countdown keeps onFinish from raising its dialog after the activity is
			// gone.
			countDownTimer.cancel();
		}
	}

	private void initViews()
    {
    	mTextViewSubmitAnswer = (TextView) findViewById(R.id.textview_submit_paper);
    	mTextViewTimeLeft = (TextView) findViewById(R.id.textview_time_left);
    	// Surveys show a label in place of the clock and a heading without scores.
    	if(isSurvey)
    	{
    		mTextViewTimeLeft.setText("调查问卷");
    		this.titleFormat = "%1$s(共%2$s题)";
    	}
    	mTextViewSubmitAnswer.setOnClickListener(this);
    	viewPager = (ViewPager) findViewById(R.id.viewpage_exam);
    	adapter = new ExamItemPagerAdapter();
    	viewPager.setAdapter(adapter);
    	// The change listener drives the per-item uploads and page rebuilds; see onPageSelected.
    	viewPager.setOnPageChangeListener(new ExamItemPageChangeListener());
    	viewPager.setCurrentItem(currentExamPosition);
    	// Position starts at zero, so currentExamItem begins as the first item. An empty item list
    	// throws here.
    	currentExamItem = mListExamItem.get(currentExamPosition);
    	mImageViewTutorial = (ImageView) findViewById(R.id.imageview_guide);
    	mImageViewTutorial.setOnClickListener(this);
    	// The flag defaults to true, so the tutorial overlay shows until it is first dismissed.
    	boolean isFirst = preferencesSettings.getPreferenceValue(SharedPreferencesSettings.PREFERENCE_KEY_IS_FIRST_ONLINE_TEST, true);
    	if(isFirst)
    		mImageViewTutorial.setVisibility(View.VISIBLE);
    	else
    		mImageViewTutorial.setVisibility(View.GONE);
    	// Any touch hides the overlay and clears the flag. Returning false lets the touch go on to
    	// the click listener, which does the same through onClick.
    	mImageViewTutorial.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mImageViewTutorial.setVisibility(View.GONE);
				preferencesSettings.setPreferenceValue(SharedPreferencesSettings.PREFERENCE_KEY_IS_FIRST_ONLINE_TEST, false);
				return false;
			}
		});
    }
	
	/**
	 * One dialog slot is shared by the submit confirmation and the time-up notice, so whichever
	 * opens last dismisses the other.
	 */
	private AlertDialog alertDialog;
	@Override
	public void onClick(View v) {
		try
		{
			switch(v.getId())
			{
			case R.id.textview_submit_paper:
				// Surveys submit at once. Exams first ask for confirmation, because answers cannot
				// be changed after submission.
				if(isSurvey)
				{
					this.submitSurvey();
				}else {
					
                if(alertDialog != null)
                {
                	if(alertDialog.isShowing())
                	{
                		alertDialog.dismiss();
                	}
                	alertDialog = null;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                alertDialog = builder.setTitle("确认操作").setMessage("试卷提交之后将不能修改答案，是否要确认提交？").setNegativeButton("取消", null).setPositiveButton("是的", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try
						{
							// The work moves to a worker thread. It shows the progress dialog and
							// builds the answers before handing the network call back to
							// myHandler.
							new UploadExamPaperThread().start();
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}).create();
                alertDialog.show();
				}
                
				break;
			case R.id.imageview_guide:
				// Same effect as the overlay's touch listener.
				mImageViewTutorial.setVisibility(View.GONE);
				preferencesSettings.setPreferenceValue(SharedPreferencesSettings.PREFERENCE_KEY_IS_FIRST_ONLINE_TEST, false);
				break;
			default:
				break;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Groups the views looked up for one page. A new one is made for every page built and is not
	 * kept on the view.
	 */
	private class HolderView
	{
		private TextView mTextViewTitle;
		private TextView mTextViewNumber;
		private TextView mTextViewContent;
		private ListView mListViewOption;
		private EditText mEditTextAnswer;
		/**
		 * Previous, next, previous-unanswered and next-unanswered navigation controls.
		 */
		private View tvLast, tvNext, tvLastUnanswer, tvNextUnAnswer;
	}
	
	private void uploadExam(final ExamItem examItem, final boolean isSubmit)
	{
		// Posts one item's answer when its page is left. Surveys, and items whose answer list is
		// null or empty, send nothing.
		if(isSurvey)
		{
			return;
		}
		if(examPaper == null || examItem == null || examItem.getmListAnswer() == null || examItem.getmListAnswer().size() < 1)
		{
			return;
		}
		JSONObject jsonObjectAnswer = new JSONObject();
		try
		{
			// Choice answers are 1-based option numbers parsed to ints, true/false answers become
			// booleans, and text forms go as strings. For example, a multiple-choice list of
			// "1","3" becomes the array [1,3].
			if("SingleChoice".equalsIgnoreCase(examItem.getForm()))
			{
				jsonObjectAnswer.put(currentExamItem.getId(), Integer.parseInt(examItem.getmListAnswer().get(0)));
			}
			else if("MultipleChoice".equalsIgnoreCase(examItem.getForm()))
			{
				JSONArray jsonArray = new JSONArray();
				for(int i = 0;i < examItem.getmListAnswer().size();i++)
				{
					jsonArray.put(i, Integer.parseInt(examItem.getmListAnswer().get(i)));
				}
				jsonObjectAnswer.put(currentExamItem.getId(), jsonArray);
			}
			else if("Determine".equalsIgnoreCase(examItem.getForm()))
			{
				jsonObjectAnswer.put(currentExamItem.getId(), Boolean.parseBoolean(examItem.getmListAnswer().get(0)));
			}
			else if("Subjective".equalsIgnoreCase(examItem.getForm()) || "FillIn".equalsIgnoreCase(examItem.getForm()))
			{
				jsonObjectAnswer.put(currentExamItem.getId(), examItem.getmListAnswer().get(0));
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		if(jsonObjectAnswer == null || "".equals(jsonObjectAnswer.toString()))
		{
			return;
		}
		try
		{
			// With isSubmit false, only a failure reaches the user; a success is just logged.
			ServerRestClient.submitExamAnswer(examPaper.getId(), jsonObjectAnswer, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					String response = Utils.getResponseString(responseBody);
					Utils.logDebug("***submit exam success=" + response);
					if(isSubmit)
					{
						// A final submit closes the progress dialog opened in onStart and ends the
						// activity.
						myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
						Toast.makeText(OnlineExamDetailActivity.this, "试卷已成功提交，考试成绩将在日后公布。", Toast.LENGTH_SHORT).show();
						finish();
					}
				}
				
				@Override
				public void onStart() {
					if(isSubmit)
					{
						// Dialog work is posted to myHandler rather than done in the callback.
						Message msg = new Message();
						msg.what = SHOW_PROGRESS_DIALOG;
						msg.obj = "试卷提交中...";
						myHandler.sendMessage(msg);
					}
					super.onStart();
				}
				
				@Override
				public void onFinish() {
					super.onFinish();
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable e) {
					Utils.showToast(getApplicationContext(), "网络错误，请稍后再试");
				}
			});
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Utils.showToast(getApplicationContext(), "错误:" + ex.getMessage());
		}
	}
	
	private void uploadExamPaper()
	{
		// Sends the map built by constructAnswer as the whole paper. It runs from the SUBMIT_PAPER
		// message, so constructAnswer has already finished on the worker thread.
		if(examPaper == null)
		{
			return;
		}
		if(jsonObjectAnswer == null || "".equals(jsonObjectAnswer.toString()))
		{
			return;
		}
		try
		{
			ServerRestClient.submitExamPaper(examPaper.getId(), jsonObjectAnswer, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					String response = Utils.getResponseString(responseBody);
					Utils.logDebug("***submit exam success=" + response);
						Toast.makeText(OnlineExamDetailActivity.this, "试卷已成功提交，考试成绩将在日后公布。", Toast.LENGTH_SHORT).show();
						// Only success finishes the activity. After a failure the submit button
						// can be used again.
						finish();
					
				}
				
				@Override
				public void onStart() {
					
					super.onStart();
				}
				
				@Override
				public void onFinish() {
					// Closes the worker's progress dialog on success and on failure alike.
					myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
					super.onFinish();
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable e) {
					Utils.showToast(getApplicationContext(), "网络错误，请重新提交。");
				}
			});
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Utils.showToast(getApplicationContext(), "错误:" + ex.getMessage());
		}
	}
	
	/**
	 * Builds one page per item on demand. Because getItemPosition returns POSITION_NONE, each
	 * notifyDataSetChanged from onPageSelected discards every page and builds it again, which
	 * refreshes the answers and navigation for the new selection.
	 */
	private class ExamItemPagerAdapter extends PagerAdapter
	{
		@Override
		public int getCount() {
			return mListExamItem == null ? 0 : mListExamItem.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// A page's key object is its own root view, as returned from instantiateItem.
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(View container, final int position) {
			Utils.logDebug("*****pager adapter instantiateItem->" + position);
			View mChildView = null;
			try
			{
				// An item counts as unanswered when its list is null or empty. preIndex ends as
				// the nearest unanswered item before the selected one, because the loop keeps
				// overwriting it. nextIndex is the nearest after it, because that loop breaks on
				// the first hit, and -1 means none. Both are measured from currentExamPosition.
				// With five items, only 0 and 2 answered, and item 3 selected, preIndex is 1 and
				// nextIndex is 4.
				int adapterCount = mListExamItem.size();
				int preIndex = -1;
				int nextIndex = -1;
				if (currentExamPosition != 0) {
					for (int i = 0; i < currentExamPosition; i++) {
						if (mListExamItem.get(i).getmListAnswer() == null
								|| mListExamItem.get(i).getmListAnswer().isEmpty()) {
							preIndex = i;
						}
					}
				}
				if (currentExamPosition != mListExamItem.size() - 1) {
					for (int i = currentExamPosition + 1; i < mListExamItem.size(); i++) {
						if (mListExamItem.get(i).getmListAnswer() == null
								|| mListExamItem.get(i).getmListAnswer().isEmpty()) {
							nextIndex = i;
							break;
						}
					}
				}
				// This local shadows the field, so everything below, listeners included, works on
				// the item at this page's position.
				final ExamItem currentExamItem = mListExamItem.get(position);
				// The three choice forms share one layout with an option list. Fill-in and
				// subjective each get a layout with a text box. Any other form inflates nothing,
				// so mChildView stays null.
				if("SingleChoice".equalsIgnoreCase(currentExamItem.getForm()) || "MultipleChoice".equalsIgnoreCase(currentExamItem.getForm()) || "Determine".equalsIgnoreCase(currentExamItem.getForm()))
				{
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					mChildView = inflater.inflate(R.layout.exam_detail_item_choice, null);
					HolderView holderView = new HolderView();
					holderView.mTextViewNumber = (TextView) mChildView.findViewById(R.id.textview_item_exam_number);
					holderView.mTextViewTitle = (TextView) mChildView.findViewById(R.id.textview_item_title);
					holderView.mTextViewContent = (TextView) mChildView.findViewById(R.id.textview_item_exam_content);
					holderView.mListViewOption = (ListView) mChildView.findViewById(R.id.listview_options);
					holderView.tvLast = mChildView.findViewById(R.id.tvLast);
					holderView.tvNext = mChildView.findViewById(R.id.tvNext);
					holderView.tvLastUnanswer = mChildView.findViewById(R.id.tvLastUnanswer);
					holderView.tvNextUnAnswer = mChildView.findViewById(R.id.tvNextUnAnswer);

					// The first item hides both backward controls; otherwise the unanswered
					// shortcut shows only when preIndex found one. The last item does the same for
					// the forward pair.
					if (currentExamPosition == 0) {
						holderView.tvLast.setVisibility(View.INVISIBLE);
						holderView.tvLastUnanswer.setVisibility(View.INVISIBLE);
					} else {
						if (preIndex != -1)
							holderView.tvLastUnanswer.setVisibility(View.VISIBLE);
						else
							holderView.tvLastUnanswer.setVisibility(View.INVISIBLE);
					}
					if (currentExamPosition == mListExamItem.size() - 1) {
						holderView.tvNext.setVisibility(View.INVISIBLE);
						holderView.tvNextUnAnswer.setVisibility(View.INVISIBLE);
					} else {
						if (nextIndex != -1)
							holderView.tvNextUnAnswer.setVisibility(View.VISIBLE);
						else
							holderView.tvNextUnAnswer.setVisibility(View.INVISIBLE);
					}
					// The indexes are copied into finals for the listeners. A shortcut whose index
					// is -1 is invisible and so takes no clicks.
					final int finalPreIndex = preIndex;
					holderView.tvLastUnanswer.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							viewPager.setCurrentItem(finalPreIndex);
						}
					});
					final int finalNextIndex = nextIndex;
					holderView.tvNextUnAnswer.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							viewPager.setCurrentItem(finalNextIndex);
						}
					});
					// Previous and next read currentExamPosition at click time and stop at the
					// ends of the list.
					holderView.tvLast.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							if (currentExamPosition > 0) {
								viewPager.setCurrentItem(currentExamPosition - 1);
							}
						}
					});
					holderView.tvNext.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							if (currentExamPosition < (mListExamItem.size() - 1)) {
								viewPager.setCurrentItem(currentExamPosition + 1);
							}

						}
					});
					try
					{
						// Score per item is the total divided by the count: a total of 20 over 10
						// items shows 2. A failure in this block is caught, and the page is still
						// added without its content.
						holderView.mTextViewTitle.setText(String.format(titleFormat, currentExamItem.getPartTitle(), ""+currentExamItem.getCount(), ""+(currentExamItem.getTotalScore()/currentExamItem.getCount()), ""+currentExamItem.getTotalScore()));
						holderView.mTextViewNumber.setText(String.format(numberFormat, currentExamItem.getNumber()));
						holderView.mTextViewContent.setText(currentExamItem.getContent());
						// A true/false item with no options gets two default labels, stored back
						// on the item so later rebuilds reuse them. Row 0 is the true choice,
						// matching the click handler below.
						if("Determine".equalsIgnoreCase(currentExamItem.getForm()))
						{
							ArrayList<String> listOption = currentExamItem.getmListOptions();
							if (listOption == null) {
								listOption = new ArrayList<String>();
							}
							if (listOption == null || (listOption.size() < 1)) {
								listOption.add("对");
								listOption.add("错");
							}
							currentExamItem.setmListOptions(listOption);
						}
						// The adapter holds this same ExamItem, so notifyDataSetChanged after a
						// tap redraws the marks from the updated answer.
						final ExamItemBaseAdapter examItemBaseAdapter = new ExamItemBaseAdapter(currentExamItem.getmListOptions(), currentExamItem);
						holderView.mListViewOption.setAdapter(examItemBaseAdapter);
						holderView.mListViewOption.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View itemView, int itemPosition, long id) {
								try
								{
									// A new list is made when the item has none, and it is set
									// back on the item after the change.
									ArrayList<String> mListAnswer = currentExamItem.getmListAnswer();
									if(mListAnswer == null)
									{
										mListAnswer = new ArrayList<String>();
									}
									// Single choice keeps one 1-based option number. Tapping the
									// chosen row clears it and tapping any other row replaces it.
									// With "2" stored, tapping row index 1 clears it and tapping
									// row index 0 stores "1".
									if("SingleChoice".equalsIgnoreCase(currentExamItem.getForm()))
									{
										if(mListAnswer != null && mListAnswer.size() >= 1)
										{
											int choosePosition = Integer.parseInt(mListAnswer.get(0));;
											if((itemPosition + 1) == choosePosition)
											{
												mListAnswer.clear();
											}
											else
											{
												mListAnswer.clear();
												mListAnswer.add(""+(itemPosition + 1));
											}
										}
										else
										{
											mListAnswer.add(""+(itemPosition + 1));
										}
									}
									else if("MultipleChoice".equalsIgnoreCase(currentExamItem.getForm()))
									{
										// Multiple choice toggles the tapped row's number in the
										// list, so the list keeps the order of tapping.
										if(mListAnswer != null && mListAnswer.size() >= 1)
										{
											boolean isOptionExist = false;
											for(int i = 0;i < mListAnswer.size();i++)
											{
												if(mListAnswer.contains(""+(itemPosition + 1)))
												{
													isOptionExist = true;
													break;
												}
											}
											if(isOptionExist)
											{
												mListAnswer.remove(""+(itemPosition + 1));
											}else
											{
												mListAnswer.add(""+(itemPosition + 1));
											}
										}
										else
										{
											mListAnswer.add(""+(itemPosition + 1));
										}
									}
									else if("Determine".equalsIgnoreCase(currentExamItem.getForm()))
									{
										// True/false keeps at most one of "true" or "false". Row 0
										// toggles true, row 1 toggles false, and tapping the
										// current choice clears it.
										if(mListAnswer != null && mListAnswer.size() >= 1)
										{
											boolean isOptionTrue = Boolean.parseBoolean(mListAnswer.get(0));
											if(itemPosition == 0)
											{
												if(isOptionTrue)
												{
													mListAnswer.clear();
												}else
												{
													mListAnswer.clear();
													mListAnswer.add("true");
												}
											}else
											{
												if(isOptionTrue)
												{
													mListAnswer.clear();
													mListAnswer.add("false");
												}else
												{
													mListAnswer.clear();
												}
											}
										}
										else
										{
											if(itemPosition == 0)
											{
												mListAnswer.add("true");
											}else
											{
												mListAnswer.add("false");
											}
										}
									}
									currentExamItem.setmListAnswer(mListAnswer);
									examItemBaseAdapter.notifyDataSetChanged();
								}
								catch(Exception ex)
								{
									ex.printStackTrace();
								}
							}
						});
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
				else if("FillIn".equalsIgnoreCase(currentExamItem.getForm()))
				{
					// Fill-in and subjective pages differ only in layout. Both bind the text box
					// to a single-entry answer list.
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					mChildView = inflater.inflate(R.layout.exam_detail_item_fill_in, null);
					HolderView holderView = new HolderView();
					holderView.mTextViewNumber = (TextView) mChildView.findViewById(R.id.textview_item_exam_number);
					holderView.mTextViewTitle = (TextView) mChildView.findViewById(R.id.textview_item_title);
					holderView.mTextViewContent = (TextView) mChildView.findViewById(R.id.textview_item_exam_content);
					holderView.mEditTextAnswer = (EditText) mChildView.findViewById(R.id.edittext_item_answer);
					holderView.tvLast = mChildView.findViewById(R.id.tvLast);
					holderView.tvNext = mChildView.findViewById(R.id.tvNext);
					holderView.tvLastUnanswer = mChildView.findViewById(R.id.tvLastUnanswer);
					holderView.tvNextUnAnswer = mChildView.findViewById(R.id.tvNextUnAnswer);
					if (currentExamPosition == 0) {
						holderView.tvLast.setVisibility(View.INVISIBLE);
						holderView.tvLastUnanswer.setVisibility(View.INVISIBLE);
					} else {
						if (preIndex != -1)
							holderView.tvLastUnanswer.setVisibility(View.VISIBLE);
						else
							holderView.tvLastUnanswer.setVisibility(View.INVISIBLE);
					}
					if (currentExamPosition == mListExamItem.size() - 1) {
						holderView.tvNext.setVisibility(View.INVISIBLE);
						holderView.tvNextUnAnswer.setVisibility(View.INVISIBLE);
					} else {
						if (nextIndex != -1)
							holderView.tvNextUnAnswer.setVisibility(View.VISIBLE);
						else
							holderView.tvNextUnAnswer.setVisibility(View.INVISIBLE);
					}
					final int finalPreIndex = preIndex;
					holderView.tvLastUnanswer.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							viewPager.setCurrentItem(finalPreIndex);
						}
					});
					final int finalNextIndex = nextIndex;
					holderView.tvNextUnAnswer.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							viewPager.setCurrentItem(finalNextIndex);
						}
					});
					holderView.tvLast.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							if (currentExamPosition > 0) {
								viewPager.setCurrentItem(currentExamPosition - 1);
							}
						}
					});
					holderView.tvNext.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							if (currentExamPosition < (mListExamItem.size() - 1)) {
								viewPager.setCurrentItem(currentExamPosition + 1);
							}

						}
					});
					try
					{
						holderView.mTextViewTitle.setText(String.format(titleFormat, currentExamItem.getPartTitle(), ""+currentExamItem.getCount(), ""+(currentExamItem.getTotalScore()/currentExamItem.getCount()), ""+currentExamItem.getTotalScore()));
						holderView.mTextViewNumber.setText(String.format(numberFormat, currentExamItem.getNumber()));
						holderView.mTextViewContent.setText(currentExamItem.getContent());
						// The stored text is put into the box before the watcher is added, so
						// filling it does not write the answer back.
						ArrayList<String> mListAnswer = currentExamItem.getmListAnswer();
						if(mListAnswer != null && mListAnswer.size() >= 1)
						{
							holderView.mEditTextAnswer.setText(mListAnswer.get(0));
						}else
						{
							holderView.mEditTextAnswer.setText("");
						}
						holderView.mEditTextAnswer.addTextChangedListener(new TextWatcher() {
							
							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {
								
							}
							
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count,
									int after) {
								
							}
							
							@Override
							public void afterTextChanged(Editable s) {
								// Every edit replaces the answer with the whole current text.
								// Clearing the box stores a one-element list holding an empty
								// string, which the navigation treats as answered and uploadExam
								// still sends.
								try
								{
									ArrayList<String> mListAnswer = new ArrayList<String>();
									mListAnswer.add(s.toString());
									currentExamItem.setmListAnswer(mListAnswer);
								}
								catch(Exception ex)
								{
									ex.printStackTrace();
								}
							}
						});
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
				else if("Subjective".equalsIgnoreCase(currentExamItem.getForm()))
				{
					// Same binding as fill-in, with the subjective layout.
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					mChildView = inflater.inflate(R.layout.exam_detail_item_subjective, null);
					HolderView holderView = new HolderView();
					holderView.mTextViewNumber = (TextView) mChildView.findViewById(R.id.textview_item_exam_number);
					holderView.mTextViewTitle = (TextView) mChildView.findViewById(R.id.textview_item_title);
					holderView.mTextViewContent = (TextView) mChildView.findViewById(R.id.textview_item_exam_content);
					holderView.mEditTextAnswer = (EditText) mChildView.findViewById(R.id.edittext_item_answer);
					holderView.tvLastUnanswer = mChildView.findViewById(R.id.tvLastUnanswer);
					holderView.tvNextUnAnswer = mChildView.findViewById(R.id.tvNextUnAnswer);
					holderView.tvLast = mChildView.findViewById(R.id.tvLast);
					holderView.tvNext = mChildView.findViewById(R.id.tvNext);
					if (currentExamPosition == 0) {
						holderView.tvLast.setVisibility(View.INVISIBLE);
						holderView.tvLastUnanswer.setVisibility(View.INVISIBLE);
					} else {
						if (preIndex != -1)
							holderView.tvLastUnanswer.setVisibility(View.VISIBLE);
						else
							holderView.tvLastUnanswer.setVisibility(View.INVISIBLE);
					}
					if (currentExamPosition == mListExamItem.size() - 1) {
						holderView.tvNext.setVisibility(View.INVISIBLE);
						holderView.tvNextUnAnswer.setVisibility(View.INVISIBLE);
					} else {
						if (nextIndex != -1)
							holderView.tvNextUnAnswer.setVisibility(View.VISIBLE);
						else
							holderView.tvNextUnAnswer.setVisibility(View.INVISIBLE);
					}
					final int finalPreIndex = preIndex;
					holderView.tvLastUnanswer.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							viewPager.setCurrentItem(finalPreIndex);
						}
					});
					final int finalNextIndex = nextIndex;
					holderView.tvNextUnAnswer.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							viewPager.setCurrentItem(finalNextIndex);
						}
					});
					holderView.tvLast.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							if (currentExamPosition > 0) {
								viewPager.setCurrentItem(currentExamPosition - 1);
							}
						}
					});
					holderView.tvNext.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							if (currentExamPosition < (mListExamItem.size() - 1)) {
								viewPager.setCurrentItem(currentExamPosition + 1);
							}

						}
					});
					try
					{
						holderView.mTextViewTitle.setText(String.format(titleFormat, currentExamItem.getPartTitle(), ""+currentExamItem.getCount(), ""+(currentExamItem.getTotalScore()/currentExamItem.getCount()), ""+currentExamItem.getTotalScore()));
						holderView.mTextViewNumber.setText(String.format(numberFormat, currentExamItem.getNumber()));
						holderView.mTextViewContent.setText(currentExamItem.getContent());
						ArrayList<String> mListAnswer = currentExamItem.getmListAnswer();
						if(mListAnswer != null && mListAnswer.size() >= 1)
						{
							holderView.mEditTextAnswer.setText(mListAnswer.get(0));
						}else
						{
							holderView.mEditTextAnswer.setText("");
						}
						holderView.mEditTextAnswer.addTextChangedListener(new TextWatcher() {
							
							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {
								
							}
							
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count,
									int after) {
								
							}
							
							@Override
							public void afterTextChanged(Editable s) {
								try
								{
									ArrayList<String> mListAnswer = new ArrayList<String>();
									mListAnswer.add(s.toString());
									currentExamItem.setmListAnswer(mListAnswer);
								}
								catch(Exception ex)
								{
									ex.printStackTrace();
								}
							}
						});
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
				((ViewPager)container).addView(mChildView);
			}
			catch(Exception ex)
			{
				// On any failure, null is returned as the page object.
				ex.printStackTrace();
				mChildView = null;
			}
			return mChildView;
		}

		/**
		 * Removes the view that instantiateItem returned as the page's key.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView((View) object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		/**
		 * No pager state is saved, so after a restore the pages are rebuilt from the item list.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getItemPosition(Object object) {
			// Marks every page stale on each notifyDataSetChanged.
			return POSITION_NONE;
		}
	}
	
	/**
	 * Option row views; like HolderView, a new one is made on each getView.
	 */
	private class HolderViewOption
	{
		private TextView mTextViewOption;
		private TextView mTextViewState;
	}
	
	private String getOptionNumber(int position)
	{
		// Maps a 0-based row to a letter by character code: 0 gives "A" and 2 gives "C".
		char optionNo = (char)(position + 65);
		return ""+optionNo; 
	}
	
	/**
	 * Option list for one choice page. Each row shows its letter and text and is marked when it
	 * matches the item's stored answer, read with the same encodings the page's click handler
	 * writes.
	 */
	private class ExamItemBaseAdapter extends BaseAdapter
	{
		private List<String> mListOption;
		private ExamItem currentExamItem;
		
		public ExamItemBaseAdapter(List<String> mListOption, ExamItem currentExamItem)
		{
			this.mListOption = mListOption;
			this.currentExamItem = currentExamItem;
		}
		@Override
		public int getCount() {
			return mListOption == null ? 0 : mListOption.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, but its views are looked up again on every call.
			View view = convertView;
			if(view == null)
			{
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.list_item_exam_detail_option, null);
			}
			try
			{
				HolderViewOption holderView = new HolderViewOption();
				holderView.mTextViewOption = (TextView) view.findViewById(R.id.textview_item_option);
				holderView.mTextViewState = (TextView) view.findViewById(R.id.textview_item_state);
				holderView.mTextViewOption.setText(getOptionNumber(position)+". "+mListOption.get(position));
				// Selection marks are read from the item this adapter was built for.
				List<String> mListAnswer = currentExamItem.getmListAnswer();
				if("SingleChoice".equalsIgnoreCase(currentExamItem.getForm()))
				{
					if(mListAnswer != null && mListAnswer.size() >= 1)
					{
						// The stored value is the 1-based option number, so row index 1 matches
						// "2".
						int choosePosition = Integer.parseInt(mListAnswer.get(0));;
						if((position + 1) == choosePosition)
						{
							holderView.mTextViewState.setVisibility(View.VISIBLE);
							holderView.mTextViewOption.setSelected(true);
						}else
						{
							holderView.mTextViewState.setVisibility(View.INVISIBLE);
							holderView.mTextViewOption.setSelected(false);
						}
					}else
					{
						holderView.mTextViewState.setVisibility(View.INVISIBLE);
						holderView.mTextViewOption.setSelected(false);
					}
				}
				else if("MultipleChoice".equalsIgnoreCase(currentExamItem.getForm()))
				{
					if(mListAnswer != null && mListAnswer.size() >= 1)
					{
						boolean isOptionExist = false;
						// A row is marked when the list holds its 1-based number.
						for(int i = 0;i < mListAnswer.size();i++)
						{
							if(mListAnswer.contains(""+(position + 1)))
							{
								isOptionExist = true;
								break;
							}
						}
						if(isOptionExist)
						{
							holderView.mTextViewState.setVisibility(View.VISIBLE);
							holderView.mTextViewOption.setSelected(true);
						}else
						{
							holderView.mTextViewState.setVisibility(View.INVISIBLE);
							holderView.mTextViewOption.setSelected(false);
						}
					}
					else
					{
						holderView.mTextViewState.setVisibility(View.INVISIBLE);
						holderView.mTextViewOption.setSelected(false);
					}
				}
				else if("Determine".equalsIgnoreCase(currentExamItem.getForm()))
				{
					if(mListAnswer != null && mListAnswer.size() >= 1)
					{
						boolean isOptionTrue = Boolean.parseBoolean(mListAnswer.get(0));
						// Row 0 is marked for a stored true, and row 1 for a stored false.
						if(position == 0)
						{
							if(isOptionTrue)
							{
								holderView.mTextViewState.setVisibility(View.VISIBLE);
								holderView.mTextViewOption.setSelected(true);
							}else
							{
								holderView.mTextViewState.setVisibility(View.INVISIBLE);
								holderView.mTextViewOption.setSelected(false);
							}
						}else
						{
							if(isOptionTrue)
							{
								holderView.mTextViewState.setVisibility(View.INVISIBLE);
								holderView.mTextViewOption.setSelected(false);
							}else
							{
								holderView.mTextViewState.setVisibility(View.VISIBLE);
								holderView.mTextViewOption.setSelected(true);
							}
						}
					}
					else
					{
						holderView.mTextViewState.setVisibility(View.INVISIBLE);
						holderView.mTextViewOption.setSelected(false);
					}
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			return view;
		}
	}
	
	/**
	 * Built on the main thread with the activity, so messages from worker threads and network
	 * callbacks do their dialog and upload work there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			// Takes no action.
			case REFRESH_VIEW:
				break;
			case SHOW_PROGRESS_DIALOG:
				try
				{
					// Any dialog still open is dismissed first, so only one progress dialog shows.
					// The user cannot cancel it.
					if(mProgressDialog != null)
					{
						if(mProgressDialog.isShowing())
						{
							mProgressDialog.dismiss();
						}
						mProgressDialog = null;
					}
					mProgressDialog = new ProgressDialog(OnlineExamDetailActivity.this);
					mProgressDialog.setIndeterminate(true);
					mProgressDialog.setCancelable(false);
					mProgressDialog.setMessage((String)msg.obj);
					mProgressDialog.show();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				break;
			case DISMISS_PROGRESS_DIALOG:
				try
				{
					// The reference is kept after dismissing; the next show replaces it.
					if(mProgressDialog != null && mProgressDialog.isShowing())
					{
						mProgressDialog.dismiss();
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				break;
			case SHOW_DOWNLOAD_DIALOG:
				try
				{
					if(dialogDownload != null)
					{
						if(dialogDownload.isShowing())
						{
							dialogDownload.dismiss();
						}
						dialogDownload = null;
					}
					dialogDownload = new DownloadingDialog(OnlineExamDetailActivity.this);
					dialogDownload.show();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				break;
			case DISMISS_DOWNLOAD_DIALOG:
				try
				{
					if(dialogDownload != null && dialogDownload.isShowing())
					{
						dialogDownload.dismiss();
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				break;
			case SHOW_TOAST_MESSAGE:
				// msg.obj must be set. A null one throws inside the try, and nothing is shown.
				try
				{
					Utils.showToast(OnlineExamDetailActivity.this, msg.obj.toString());
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				break;
			// Starts the paper upload on the main thread once the worker has built the answers.
			case SUBMIT_PAPER:
				try
				{
					uploadExamPaper();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				break;
			}
		}
	};
	
	private class ExamItemPageChangeListener implements OnPageChangeListener
	{
		@Override
		public void onPageSelected(int position) {
			try
			{
				Utils.logDebug("&&&&&&&&&&&&onPageSelected-->position="+position);
				// The item being left is uploaded before the fields move to the new position. The
				// reverse order would post the newly selected item instead.
				uploadExam(currentExamItem, false);
				currentExamPosition = position;
				currentExamItem = mListExamItem.get(position);
				// Rebuilds all pages so their navigation reflects the new position and answer
				// state.
				adapter.notifyDataSetChanged();
				// Closes any keyboard left open by a text page.
				hideSoftKeyPad();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
			Utils.logDebug("&&&&&&&&&&&&onPageScrollStateChanged-->arg0="+arg0);
		}
	}
	
	/**
	 * Builds the full answer map into a new jsonObjectAnswer field, one key per item id. Each
	 * item has its own try. An item with a null or empty answer list throws on get(0) or
	 * iteration and is left out. A multiple-choice item with an
	 * emptied list is sent as an empty array.
	 */
	private void constructAnswer()
	{
		jsonObjectAnswer = new JSONObject();
		for(int i = 0;i < mListExamItem.size();i++)
		{
			try
			{
				ExamItem examItem = mListExamItem.get(i);
				if("SingleChoice".equalsIgnoreCase(examItem.getForm()))
				{
					// An answer "3" is sent as the number 3.
					jsonObjectAnswer.put(examItem.getId(), Integer.parseInt(examItem.getmListAnswer().get(0)));
				}
				else if("MultipleChoice".equalsIgnoreCase(examItem.getForm()))
				{
					JSONArray jsonArray = new JSONArray();
					for(int j = 0;j < examItem.getmListAnswer().size();j++)
					{
						jsonArray.put(j, Integer.parseInt(examItem.getmListAnswer().get(j)));
					}
					jsonObjectAnswer.put(examItem.getId(), jsonArray);
				}
				else if("Determine".equalsIgnoreCase(examItem.getForm()))
				{
					// Surveys send true/false as 1 or 0; exams send a boolean.
					if(isSurvey)
					{
						if(examItem.getmListAnswer().get(0).equalsIgnoreCase("true"))
						{
							jsonObjectAnswer.put(examItem.getId(), 1);
						}else
						{
							jsonObjectAnswer.put(examItem.getId(), 0);
						}
					}
					else
					{
						jsonObjectAnswer.put(examItem.getId(), Boolean.parseBoolean(examItem.getmListAnswer().get(0)));
					}
				}
				else if("Subjective".equalsIgnoreCase(examItem.getForm()) || "FillIn".equalsIgnoreCase(examItem.getForm()))
				{
					// Text answers go as typed, empty strings included.
					jsonObjectAnswer.put(examItem.getId(), examItem.getmListAnswer().get(0));
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	private void submitSurvey()
	{
		// The map is built before the paper check. A success reply whose text is false counts as a
		// failure; any other success reply returns RESULT_OK to the caller and closes.
		constructAnswer();
		if(examPaper == null)
		{
			return;
		}
		if(jsonObjectAnswer == null || "".equals(jsonObjectAnswer.toString()))
		{
			return;
		}
		ServerRestClient.submitProgramSurvey(examPaper.getId(), jsonObjectAnswer, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String response = Utils.getResponseString(responseBody);
				Utils.logDebug("***submit exam success=" + response);
				if(response.equalsIgnoreCase("false"))
				{
					Utils.showToast(getApplicationContext(), "上传问卷失败，请重试！");
				}
				else
				{
					Toast.makeText(getApplicationContext(), "感谢您的反馈", Toast.LENGTH_SHORT).show();
					Intent returnIntent = new Intent();
			        setResult(RESULT_OK, returnIntent);
			        finish();
				}
			}
			
			@Override
			public void onStart() {
				// The progress dialog opens through myHandler at the start and is closed in
				// onFinish on both outcomes.
				Message msg = new Message();
				msg.what = SHOW_PROGRESS_DIALOG;
				msg.obj = "上传问卷中...";
				myHandler.sendMessage(msg);
				super.onStart();
			}
			
			@Override
			public void onFinish() {
				myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
				super.onFinish();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable e) {
				Utils.showToast(getApplicationContext(), "网络错误，请稍后再试");
			}
		});
	}
	
	private class UploadExamPaperThread extends Thread
	{
		@Override
		public void run() {
			// The steps keep an order: the progress dialog is requested first, then the interrupt
			// row for this exam and paper is removed and the answers are built. Only then is
			// SUBMIT_PAPER posted, so uploadExamPaper reads the finished map.
			super.run();
			Message msg = new Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "试卷提交中...";
			myHandler.sendMessage(msg);
			try
			{
				// The selection arguments follow the clause order, exam id first and paper id
				// second.
				databaseHelper.delete(DataType.EXAM_INTERRUPT, "exam_id = ? AND paper_id = ? ", new String[]{examPaper.getExamId(), examPaper.getId()});
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			try
			{
				constructAnswer();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			// Each earlier step catches its own failure, so the upload is still attempted.
			myHandler.sendEmptyMessage(SUBMIT_PAPER);
		}
	}
	
	/**
	 * Counts down the paper's time limit. It updates the clock on each tick and raises the time-up
	 * dialog at the end.
	 */
	class MyCountDownTimer extends CountDownTimer
	{
		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		
		@Override
		public void onFinish() {
			// Replaces any open confirmation so the time-up dialog is the one shown. It cannot be
			// cancelled, so the user must tap its button.
			if(alertDialog != null)
            {
            	if(alertDialog.isShowing())
            	{
            		alertDialog.dismiss();
            	}
            	alertDialog = null;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(OnlineExamDetailActivity.this);
            alertDialog = builder.setCancelable(false).setTitle("考试时间到").setMessage("试卷已成功提交，考试成绩将在日后公布。").setPositiveButton("好的", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try
					{
						// The whole paper is sent, whichever item is shown. Without a paper the
						// activity only closes.
						if(examPaper == null)
						{
							finish();
						}else
						{
							new UploadExamPaperThread().start();
						}
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}).create();
            alertDialog.show();
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
			try
			{
				// Below five minutes, that is 300,000 ms, the clock turns red, and it stays red
				// for the rest of the count.
				if(millisUntilFinished < (5*60*1000))
				{
					mTextViewTimeLeft.setTextColor(getResources().getColor(R.color.red));
				}
				// The clock is redrawn each second from the remaining milliseconds.
				mTextViewTimeLeft.setText(Utils.getFormatTime(millisUntilFinished));
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
}
