/*
 * Plays a course, identified by the "programId" extra, in a JavaScript-enabled WebView that starts
 * at the "url" extra, with a chapter list beside it that the menu button shows or hides. Loading
 * chapters, counting plays and reporting completion go through service classes, which answer in
 * dataCallBack with a tag from HttpTagUtil. A play is counted when the screen opens and whenever a
 * different chapter is chosen. Completion is reported when the user leaves with the back button or
 * the back key.
 */
package com.misarex.baicelearning;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.misarex.baicelearning.adapter.WebChapterAdapter;
import com.misarex.baicelearning.model.BaseEntity;
import com.misarex.baicelearning.model.ScormChapterCallbackEntity;
import com.misarex.baicelearning.model.ScormChapterEntity;
import com.misarex.baicelearning.model.User;
import com.misarex.baicelearning.request.HttpAsyncResultInterface;
import com.misarex.baicelearning.request.HttpTagUtil;
import com.misarex.baicelearning.services.CompleteChapterStudyService;
import com.misarex.baicelearning.services.CountPlayNumService;
import com.misarex.baicelearning.services.GetScormChapterService;

import java.util.ArrayList;

public class ScormWebActivity extends BaseActivity implements View.OnClickListener, HttpAsyncResultInterface, AdapterView.OnItemClickListener{

	private ListView lvChapter;
	private WebChapterAdapter mAdapter;
	private ArrayList<ScormChapterEntity> data = new ArrayList<ScormChapterEntity>();
	private WebView webViewContent;
	private String programId;
	private String url;
	private int orientation;
	private User user;
	/**
	 * Index of the chapter last opened; it starts at 0, so choosing the first chapter before any
	 * other does not count another play.
	 */
	private int currentPosition;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extras must be present, because getExtras() is used directly.
		programId = getIntent().getExtras().getString("programId");
		url = getIntent().getStringExtra("url");
		orientation = getIntent().getExtras().getInt("oritation");
		setOrientation(orientation);
		Log.e("url", "==========url:"+url);
		setContentView(R.layout.activity_banner1);
        initView();  
	}
	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {		
		
		webViewContent = (WebView) findViewById(R.id.webViewContent);
		webViewContent.getSettings().setJavaScriptEnabled(true);
		webViewContent.setWebViewClient(new WebViewClient() {   
		    @Override   
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {   
		        // Loading the link in this same view and returning true keeps navigation inside
		        // the activity instead of handing it to another app.
		        view.loadUrl(url);   
		        return true;   
		    }   
		});
		webViewContent.loadUrl(url);
		
		findViewById(R.id.ivBack).setOnClickListener(this);
		findViewById(R.id.ivMenu).setOnClickListener(this);
		lvChapter = (ListView) findViewById(R.id.lvChapter);
		mAdapter = new WebChapterAdapter(this, data);
		lvChapter.setAdapter(mAdapter);
		lvChapter.setOnItemClickListener(this);
		loadChapters();	
		countPlayedNum();
	}
	
	/**
	 * The code comes from the "oritation" extra or a chapter: 1 is portrait, 2 landscape, 3
	 * unspecified, and any other value leaves the orientation as it is.
	 */
	private void setOrientation(int orientation){
		switch (orientation) {
		case 1:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
			break;

		case 2:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
			break;
			
		case 3:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );
			break;
			
		default:
			break;
		}
	}
	
	

	@Override
	protected void onStart() {
		super.onStart();
	}
	/**
	 * 统计播放次数
	 */
	private void countPlayedNum(){
		new CountPlayNumService(this, HttpTagUtil.COUNT_PLAYED_NUM, this).get(MyApplication.personId, programId);
	}
	/**
	 * 统计学习课程学习完成情况
	 * 退出播放界面 才调用这个方法 
	 */
	private  void complete(){
		new CompleteChapterStudyService(this, HttpTagUtil.STUDY_COMPLETE, this).get(MyApplication.personId, programId);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		webViewContent.destroy();
		webViewContent = null;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	private void loadChapters(){
		new GetScormChapterService(this, HttpTagUtil.GET_SCORM_CHAPTERS, this).get(MyApplication.personId, programId);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.ivBack){
			complete();
			finish();
		}else if(v.getId() == R.id.ivMenu){
			lvChapter.setVisibility(lvChapter.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void dataCallBack(Object tag, int statusCode, Object result) {
		try {
			// The tag must be an Integer; a wrong tag or result type throws, and the catch below
			// only prints it.
			switch ((Integer)tag) {
			case HttpTagUtil.GET_SCORM_CHAPTERS:
				if(result != null){
					// The chapters are replaced in place: the adapter shares this list, so clear,
					// addAll and notify are enough to redraw it.
					data.clear();
					ScormChapterCallbackEntity entity  = (ScormChapterCallbackEntity) result;
					data.addAll(entity.getData());
					mAdapter.notifyDataSetChanged();
				}
				break;
			case HttpTagUtil.STUDY_COMPLETE: // 课程完成数目
				if(result != null){
				    BaseEntity entity = (BaseEntity)result;
				}
				
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A chapter whose allow value is exactly "NO" is blocked with a toast; any other value,
		// including null, can be played.
		if("NO".equals(data.get(position).getAllow())){
			Toast.makeText(this, "该章节禁止观看", Toast.LENGTH_LONG).show();
		}else{
			// For example, after opening, choosing chapter 2 counts a play and stores 2; choosing
			// chapter 2 again does not.
			if(position != currentPosition){
				countPlayedNum();
				currentPosition = position;
			}
			// Each chapter can carry its own orientation code, which is applied through
			// setOrientation.
			setOrientation(data.get(position).getOrientation());
			// Hides the chapter list once a chapter starts; the menu button shows it again.
			webViewContent.loadUrl(data.get(position).getAndroidUrl());
			lvChapter.setVisibility(View.GONE);	
		}
	}	
	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Completion is reported when the back key is released, and super.onKeyUp then handles
			// the key as usual.
			complete();
		}
		return super.onKeyUp(keyCode, event);
	}
}
