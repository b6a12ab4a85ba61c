/*
 * Plays a course video for one schedule next to its slide images, and keeps the visible slide in
 * step with the playback time. onCreate checks external storage, builds the views and starts
 * GetResourceThread. That thread either unzips a local course package (state 3) and reads its
 * description.json, or asks the handler to fetch that file online; the parsed slides go into
 * mListPPT and REFRESH_VIEW then starts the video. All UI work goes through myHandler, whose
 * self-rescheduling messages poll the playback position every 2 s and the title-bar visibility
 * every 500 ms until onDestroy clears them. Slide images are read from the archive folder or
 * downloaded into it on demand, and study time since the last resume is uploaded on pause or back.
 */
package com.misarex.baicelearning;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.misarex.baicelearning.download.utils.StorageUtils;
import com.misarex.baicelearning.model.PPT;
import com.misarex.baicelearning.model.Schedule;
import com.misarex.baicelearning.model.User;
import com.misarex.baicelearning.net.ServerRestClient;
import com.misarex.baicelearning.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoursePlayActivity  extends Activity implements View.OnClickListener {
	/**
	 * Key under which the caller must put the Parcelable Schedule; onCreate reads it, and most
	 * later code dereferences schedule without a null check.
	 */
	public static String INTENT_KEY_SCHEDULE="schedule";
	private VideoView videoView;
	private MediaController mediaController;
	private ViewPager viewPager;
	private TextView mTextViewBack,mTextViewSwitchPPT,mTextViewSwitchVideo;
	private LinearLayout mLinearLayoutPPT;
	private RelativeLayout mRelativeLayoutTitle;
	private PPTAdapter adapter;
	private List<PPT> mListPPT=new ArrayList<PPT>();
	private Schedule schedule;
	/**
	 * Message codes for myHandler; each what value selects one case in handleMessage.
	 */
	private static final int SHOW_PROGRESS_DIALOG=2;
	private static final int DISMISS_PROGRESS_DIALOG=3;
	private static final int REFRESH_VIEW=1;
	private static final int SHOW_TOAST_MESSAGE=6;
	private static final int LISTENER_POSITION_CHANGE=7;
	private static final int LISTENER_MEDIACONTROL_VISIBILITY=8;
	private static final int REFRESH_PPT_VIEW=9;
	private static final int GET_JSON_DATA=10;
	/**
	 * Image names already passed to downloadImage; names are added and never removed, so each
	 * image is requested at most once per activity instance, whatever the result.
	 */
	private List<String> mListDownloadingId=new ArrayList<String>();
	/**
	 * Folder with one subfolder per course: the unpacked video, description.json and slide images,
	 * including images downloaded in online mode.
	 */
	private String IMAGE_ARCHIVE_PATH;
	/**
	 * Folder where course zip packages are read from, each named after the basename of the
	 * schedule's file URL.
	 */
	private String IMAGE_RESOURCE_PATH;
	/**
	 * Start of the current study interval in ms; uploadStudyProgress sends startTime to now and
	 * then sets startTime to 0.
	 */
	private long startTime=System.currentTimeMillis();
	private long endTime=System.currentTimeMillis();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.course_play_activity);
		IMAGE_ARCHIVE_PATH=Utils.getDiskOfflineCacheDir(this).toString()+"/Archive/";
		IMAGE_RESOURCE_PATH=Utils.getDiskOfflineCacheDir(this).toString()+"/offline/medias/";	
		try{
			Intent intent=getIntent();			
			schedule=intent.getParcelableExtra(INTENT_KEY_SCHEDULE);			
		}catch (Exception e) {
			e.printStackTrace();
		}
		// Views, the gesture detector and resource loading are set up only when external storage
		// is present and writable, because the video and images are kept under the offline cache
		// dir.
		if(!StorageUtils.isSDCardPresent()){
			Toast.makeText(this, "未发现SD卡", Toast.LENGTH_LONG).show();
		}else if(!StorageUtils.isSdCardWrittenable()){
			Toast.makeText(this, "SD卡不能读写", Toast.LENGTH_LONG).show();
		}else{
			gestureDetector=new GestureDetector(this, new TapGestureListener());			
			initViews();		
			new GetResourceThread().start();
			// Starts the title-bar polling loop; that case posts itself again every 500 ms.
			myHandler.sendEmptyMessageDelayed(LISTENER_MEDIACONTROL_VISIBILITY, 2000);
		}		
	}
	
	/**
	 * Created on the main thread, so every case runs on the UI thread; GetResourceThread and the
	 * HTTP callbacks post here instead of touching views directly.
	 */
	private Handler myHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_VIEW:
				try{
					// Course folder name is the last path segment of the file URL, e.g.
					// ".../files/c42.zip" gives "c42.zip", the same folder name unZip writes into.
					String scheduleFileName=(new File(new URL(schedule.getFileUrl()).getFile()).getName());
					String videoPath=schedule.getOnlineUrl();
					// state 3: course archive is available on the device
					if(schedule.getState()==3){
						videoPath=IMAGE_ARCHIVE_PATH+scheduleFileName+"/content.mp4";
					}
					videoView.setVideoPath(videoPath);			
					videoView.start();	
					// Removes any pending position poll before scheduling a new one, so repeated
					// REFRESH_VIEW messages still leave a single 2 s loop.
					myHandler.removeMessages(LISTENER_POSITION_CHANGE);
					myHandler.sendEmptyMessageDelayed(LISTENER_POSITION_CHANGE, 2000);	
				}catch(Exception e){
					e.printStackTrace();
				}		
				break;
			case SHOW_PROGRESS_DIALOG:
				try{
					if(mProgressDialog!=null){
						if(mProgressDialog.isShowing())
							mProgressDialog.dismiss();
						mProgressDialog=null;
					}
					mProgressDialog=new ProgressDialog(CoursePlayActivity.this);
					mProgressDialog.setIndeterminate(true);
					mProgressDialog.setCancelable(false);
					mProgressDialog.setMessage((String)msg.obj);
					mProgressDialog.show();
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			case DISMISS_PROGRESS_DIALOG:
				try{
					if((mProgressDialog!=null)&&mProgressDialog.isShowing()){
						mProgressDialog.dismiss();
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SHOW_TOAST_MESSAGE:
				try{
					Utils.showToast(CoursePlayActivity.this, msg.obj.toString());
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			case LISTENER_POSITION_CHANGE:
				try{
					// Milliseconds are turned into seconds to match each slide's video_position;
					// duration stays in ms and is only logged.
					int position=videoView.getCurrentPosition()/1000;
					int duration=videoView.getDuration();
					Utils.logDebug("***position="+position+",duration="+duration);
					
					// Picks the last slide whose start second is not after the current second,
					// defaulting to the last slide. Example: starts [0,30,90], position 45 breaks
					// at i=2 and gives 1; position 100 never breaks and gives 2; if the first
					// start is above the position the result is -1.
					int pptPosition=mListPPT.size()-1;
					for(int i=0;i<mListPPT.size();i++){
						PPT ppt=mListPPT.get(i);
						Utils.logDebug("***i="+i+",video position="+ppt.getVideoPosition());
						if(position<ppt.getVideoPosition()){
							pptPosition=i-1;
							break;
						}
					}
					Utils.logDebug("****ppt position="+pptPosition+"total ppt:"+mListPPT.size());
					// When the pager is visible and this changes the page, onPageSelected also
					// seeks the video to that slide's start time.
					viewPager.setCurrentItem(pptPosition);
					// Posted inside the try, so an exception above ends this loop until the next
					// REFRESH_VIEW starts it again.
					sendEmptyMessageDelayed(LISTENER_POSITION_CHANGE, 2000);	
				}catch(Exception e){
					e.printStackTrace();
				}
				
				break;
			case LISTENER_MEDIACONTROL_VISIBILITY:
				try{
					// Hides the title bar only in video mode while the media controller is hidden;
					// the repost below sits outside the try, so the loop keeps running after
					// failures.
					if((!mediaController.isShowing())&&(viewPager.getVisibility()==View.GONE)){						
						mRelativeLayoutTitle.setVisibility(View.GONE);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				myHandler.sendEmptyMessageDelayed(LISTENER_MEDIACONTROL_VISIBILITY, 500);
				break;
			case REFRESH_PPT_VIEW:
				if(adapter!=null)
					adapter.notifyDataSetChanged();
				break;
			case GET_JSON_DATA:
				// Online mode reads description.json directly under the schedule's online base
				// URL, with the same layout as the copy inside a local archive.
				String baseUrl=schedule.getOnlineBaseUrl();
				Log.e("baseUrl", "===========baseUrl:"+baseUrl);
				ServerRestClient.downloadFileWithRawUrl(baseUrl+"/description.json", new AsyncHttpResponseHandler(){
					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						String response=Utils.getResponseString(arg2);
						Utils.logDebug("***downloadJsonFile success="+response);	
						try{
							JSONObject json=new JSONObject(response);
							// Expects
							// {"course_description":{"ppts":[{"ppt_filename":..,"video_position":seconds},..]}};
							// null entries are skipped and a missing key leaves that PPT field at
							// its default.
							JSONArray jsonArray=(JSONArray) ((JSONObject)json.get("course_description")).get("ppts");
							for(int i=0;i<jsonArray.length();i++){
								if(!jsonArray.isNull(i)){
									JSONObject jsonObjectItem=(JSONObject)jsonArray.get(i);
									PPT ppt=new PPT();
									if(jsonObjectItem.has("ppt_filename")){
										ppt.setFileName(jsonObjectItem.getString("ppt_filename"));
									}
									if(jsonObjectItem.has("video_position")){
										ppt.setVideoPosition(jsonObjectItem.getInt("video_position"));
									}
									mListPPT.add(ppt);
								}
							}							
						}catch(JSONException e){
							e.printStackTrace();
						}										
					}	
					
					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,Throwable arg3) {
						arg3.printStackTrace();
					}
					@Override
					public void onFinish() {
						myHandler.sendEmptyMessage(REFRESH_VIEW);
						myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
						super.onFinish();
					}

				});
				break;
				
				
			}
		}
	};
	private GestureDetector gestureDetector;
	
	/**
	 * Binds and wires all views; every handler case that touches a view depends on this having
	 * run.
	 */
	private void initViews(){
		viewPager=(ViewPager)findViewById(R.id.viewpage_ppt);
		videoView=(VideoView)findViewById(R.id.videoview);
		mTextViewBack=(TextView)findViewById(R.id.textview_back);
		mTextViewSwitchPPT=(TextView)findViewById(R.id.textview_switch_to_ppt);
		mTextViewSwitchVideo=(TextView)findViewById(R.id.textview_switch_to_video);
		mLinearLayoutPPT=(LinearLayout)findViewById(R.id.linearlayout_ppt);
		mRelativeLayoutTitle=(RelativeLayout)findViewById(R.id.relativelayout_title);
		mTextViewBack.setOnClickListener(this);
		mTextViewSwitchPPT.setOnClickListener(this);
		mTextViewSwitchVideo.setOnClickListener(this);		
		mediaController=new MediaController(this);
		videoView.setMediaController(mediaController);
		
		adapter=new PPTAdapter();
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new PPTPageChangeListener());
		// Passes pager touches to the gesture detector for single-tap detection and returns false,
		// so the pager still handles swipes itself.
		viewPager.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				return false;
			}
		});
		// Toggles the title bar on each touch event reaching the video view; returning false lets
		// VideoView's own touch handling, which shows or hides its MediaController, still run.
		videoView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Utils.logDebug("***meidacontrol is showing="+(mediaController.isShowing()));
				if(mRelativeLayoutTitle.getVisibility()==View.VISIBLE){
					mRelativeLayoutTitle.setVisibility(View.GONE);
				}else{
					mRelativeLayoutTitle.setVisibility(View.VISIBLE);
				}
				return false;
			}
		});
		videoView.getCurrentPosition();
	}
	@Override
	protected void onResume() {		
		super.onResume();
		try{
			startTime=System.currentTimeMillis();
			// Resumes only a video that has played past its first second and is not playing, so
			// the first onResume after onCreate leaves the start done by REFRESH_VIEW alone.
			if((videoView.getCurrentPosition()>1000)&&!videoView.isPlaying()){
				videoView.resume();
			}
			if(!HeartbeatService.isApplicationInBackground){
				
			}	
		}catch(Exception e){
			e.printStackTrace();
		}					
	}
	@Override
	protected void onPause() {		
		super.onPause();
		try{
			// Uploads before pausing; when the back button already uploaded, startTime is 0 here
			// and nothing more is sent.
			uploadStudyProgress();
			if(videoView.isPlaying()){
				videoView.pause();
			}
		}catch(Exception e){
			e.printStackTrace();
		}					
	}
	
	@Override
	protected void onDestroy() {		
		try{
			if(videoView!=null){
				if(videoView.isPlaying())
					videoView.pause();
				videoView.stopPlayback();		
				videoView=null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// Drops both self-rescheduling loops and any queued messages, so no case runs against
		// released views after destruction.
		myHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	private ProgressDialog mProgressDialog;
	/**
	 * Loads slide data off the UI thread and reaches the UI only through myHandler;
	 * SHOW_PROGRESS_DIALOG is posted first, so it is handled before any later message from this
	 * thread.
	 */
	private class GetResourceThread extends Thread{
		@Override
		public void run() {
			super.run();
			Message msg=new Message();
			msg.what=SHOW_PROGRESS_DIALOG;
			msg.obj="数据获取中...";
			myHandler.sendMessage(msg);
			try{	
				String scheduleFileName=(new File(new URL(schedule.getFileUrl()).getFile()).getName());
				if(schedule.getState()==3){
					// Unzips the package from the resource folder into an archive subfolder of the
					// same name; on -1 a toast is shown, yet REFRESH_VIEW and the dismiss below
					// are still posted.
					int result=Utils.unZip(IMAGE_RESOURCE_PATH+scheduleFileName, IMAGE_ARCHIVE_PATH+scheduleFileName+"/");
					if(result==-1){
						msg=new Message();
						msg.what=SHOW_TOAST_MESSAGE;
						msg.obj="解压缩失败，请重试！";
						myHandler.sendMessage(msg);	
					}else{
						//获取json文件,显示在viewpage中的图片
						String descriptionJson=Utils.readFile(IMAGE_ARCHIVE_PATH+scheduleFileName+"/description.json");
						JSONObject json=new JSONObject(descriptionJson);
						JSONArray jsonArray=(JSONArray) ((JSONObject)json.get("course_description")).get("ppts");
						for(int i=0;i<jsonArray.length();i++){
							if(!jsonArray.isNull(i)){
								JSONObject jsonObjectItem=(JSONObject)jsonArray.get(i);
								PPT ppt=new PPT();
								if(jsonObjectItem.has("ppt_filename")){
									ppt.setFileName(jsonObjectItem.getString("ppt_filename"));
								}
								if(jsonObjectItem.has("video_position")){
									ppt.setVideoPosition(jsonObjectItem.getInt("video_position"));
								}
								mListPPT.add(ppt);
							}
						}				
					}	
					myHandler.sendEmptyMessage(REFRESH_VIEW);
					myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
				}else{
					//在线学习
					myHandler.sendEmptyMessage(GET_JSON_DATA);
				}				
			}catch(Exception e){
				e.printStackTrace();
				msg=new Message();
				msg.what=SHOW_TOAST_MESSAGE;
				msg.obj="数据获取失败，请重试！";
				myHandler.sendMessage(msg);
			}		
			
		}
	}
	
	@Override
	public void onClick(View v) {
		try{
			switch(v.getId()){
			case R.id.textview_back:
				uploadStudyProgress();
				finish();
				break;
			case R.id.textview_switch_to_ppt:
				mTextViewSwitchPPT.setVisibility(View.GONE);
				mTextViewSwitchVideo.setVisibility(View.VISIBLE);
				viewPager.setVisibility(View.VISIBLE);
				mLinearLayoutPPT.setVisibility(View.VISIBLE);
				mRelativeLayoutTitle.setVisibility(View.GONE);
				// Rebuilds the pages on entering slide mode, so images downloaded in the meantime
				// replace their placeholders.
				adapter.notifyDataSetChanged();
				break;
			case R.id.textview_switch_to_video:
				mTextViewSwitchPPT.setVisibility(View.VISIBLE);
				mTextViewSwitchVideo.setVisibility(View.GONE);
				viewPager.setVisibility(View.GONE);
				mLinearLayoutPPT.setVisibility(View.GONE);
				mRelativeLayoutTitle.setVisibility(View.GONE);
				break;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	/**
	 * Builds one ImageView per entry of mListPPT, created afresh each time a page is instantiated.
	 */
	private class PPTAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return mListPPT==null?0:mListPPT.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			Utils.logDebug("*****pager adapter instantiateItem->"+position);
			try{
				ImageView imageView=new ImageView(CoursePlayActivity.this);
				String imageName=mListPPT.get(position).getFileName();
				String folderName="";
				if(schedule.getState()==3){
					folderName=(new File(new URL(schedule.getFileUrl()).getFile()).getName());
				}else{
					String baseUrl=schedule.getOnlineBaseUrl();
					folderName=baseUrl.substring(baseUrl.lastIndexOf('/')+1);
				}
				File file=new File(IMAGE_ARCHIVE_PATH+folderName+"/"+imageName);
				// A missing image starts a download and shows a placeholder; the REFRESH_PPT_VIEW
				// posted after the download makes the pager rebuild this page.
				if(file.exists()){
					BitmapDrawable bitmapDrawable=new BitmapDrawable(BitmapFactory.decodeFile(IMAGE_ARCHIVE_PATH+folderName+"/"+imageName));
					imageView.setImageDrawable(bitmapDrawable);
				}else{
					downloadImage(imageName);	
					imageView.setImageResource(R.drawable.downloading_whole_screen);
				}			
				((ViewPager)container).addView(imageView);
				return imageView;
			}catch(Exception e){
				e.printStackTrace();
				try{
					return null;
				}catch(Exception e1){
					e1.printStackTrace();
					return null;
				}
			}			
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			ViewPager viewPager = (ViewPager) container;  
	        View view = (View) object;  
	        viewPager.removeView(view);  
		}
		@Override
		public void finishUpdate(View arg0) {
			
		}
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0==arg1;
		}
		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
			
		}
		@Override
		public Parcelable saveState() {
			return null;
		}
		@Override
		public void startUpdate(View arg0) {
			
		}	
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
		
	}
	private class PPTPageChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
			
		}

		@Override
		public void onPageSelected(int position) {
			try{
				Utils.logDebug("****page selected-->position="+position);
				PPT ppt=mListPPT.get(position);
				if(viewPager.getVisibility()==View.VISIBLE){
					videoView.seekTo(ppt.getVideoPosition()*1000);				
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
		
	}
	/**
	 * A confirmed single tap on the pager toggles the title bar; a double tap is not reported as a
	 * confirmed single tap.
	 */
	class TapGestureListener extends GestureDetector.SimpleOnGestureListener{
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if(mRelativeLayoutTitle.getVisibility()==View.VISIBLE){
				mRelativeLayoutTitle.setVisibility(View.GONE);					
			}else{
				mRelativeLayoutTitle.setVisibility(View.VISIBLE);					
			}
			return true;
		}		
	}
	/**
	 * Fetches base URL + "/" + imageName and stores it in the course folder; the name is recorded
	 * before the request, so other instantiateItem calls for the same page start no second
	 * download.
	 */
	private void downloadImage(final String imageName){
		if(!mListDownloadingId.contains(imageName)){
			mListDownloadingId.add(imageName);	
			String baseUrl=schedule.getOnlineBaseUrl();
		    try{
		    	final String scheduleName=baseUrl.substring(baseUrl.lastIndexOf('/')+1);
		    	String url=baseUrl+"/"+imageName;
				ServerRestClient.downloadFileWithRawUrl(url, new BinaryHttpResponseHandler(){
					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try{
							// Writes only when the joined path resolves inside the archive folder;
							// otherwise the downloaded bytes are dropped.
							if(isInsideFolder(IMAGE_ARCHIVE_PATH, scheduleName+"/"+imageName)){
								Utils.writeToSdcard(arg2, IMAGE_ARCHIVE_PATH+scheduleName+"/", imageName);
							}
						}catch (Exception e) {
							e.printStackTrace();
						}					
					}	
					@Override
					public void onStart() {
						super.onStart();
					}
					@Override
					public void onFinish() {
						// Runs after success or failure, so the pager rebuilds either way; a
						// failed image keeps its placeholder and, because its name stays in
						// mListDownloadingId, is not requested again.
						myHandler.sendEmptyMessage(REFRESH_PPT_VIEW);
						super.onFinish();
					}
					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,Throwable arg3) {		
					}
				});	
		    }catch(Exception e){
		    	e.printStackTrace();
		    }				
		}
	}
	/**
	 * Resolves both paths canonically, which removes "." and ".." segments, and is true only for a
	 * target strictly below folder; IOException gives false. Example: folder "/c/Archive/" with
	 * "c42/s1.jpg" gives "/c/Archive/c42/s1.jpg", true; "../x.jpg" gives "/c/x.jpg", false; the
	 * added separator also rejects "/c/Archive2/..".
	 */
	private static boolean isInsideFolder(String folder, String name){
		try{
			String base=new File(folder).getCanonicalPath();
			String target=new File(folder, name).getCanonicalPath();
			return target.startsWith(base+File.separator);
		}catch(IOException e){
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Sends one study interval, from startTime to now, for the current schedule and person; it
	 * does nothing while startTime is 0.
	 */
	private void uploadStudyProgress(){
		if(startTime!=0){
			endTime=System.currentTimeMillis();
			JSONObject jsonObject=new JSONObject();
			try{
				// If a put throws, the object is still uploaded with the fields added before it.
				jsonObject.put("startDate", Utils.getDateFormat2(startTime));
				jsonObject.put("endDate", Utils.getDateFormat2(endTime));
				jsonObject.put("scheduleId", schedule.getScheduleID());
				jsonObject.put("personId", MyApplication.personId);
			}catch(Exception e){
				e.printStackTrace();
			}
			
			try{
				// Cleared before the request, so a second call (back button, then onPause) sends
				// nothing, whatever the first request's result.
				startTime=0;
				ServerRestClient.uploadStudyProgress(jsonObject, new AsyncHttpResponseHandler(){
					@Override
					public void onSuccess(int arg0, Header[] arg1,
							byte[] responseBody) {
						String response=Utils.getResponseString(responseBody);
						Utils.logDebug("***upload study progress success="+response);	
					}			
					@Override
					public void onStart() {
						super.onStart();
					}
					@Override
					public void onFinish() {
						super.onFinish();
					}
					@Override
					public void onFailure(int arg0, Header[] arg1,
							byte[] arg2, Throwable arg3) {
						arg3.printStackTrace();
					}
					
				});
			}catch(UnsupportedEncodingException e){
				e.printStackTrace();
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * Logs in again with the stored account and password when the user and both values are
	 * present; the response is only logged.
	 */
	public void Login(){
		User user=Utils.getMyUser(CoursePlayActivity.this);
		if((user!=null)&&(user.getAccount()!=null)&&(user.getPassword()!=null)){
			ServerRestClient.login(user.getAccount(), user.getPassword(), new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(int arg0, Header[] arg1,byte[] responseBody) {
					String response=Utils.getResponseString(responseBody);
					Utils.logDebug("***login success="+response);	
				}			
				@Override
				public void onStart() {
					super.onStart();
				}
				@Override
				public void onFinish() {
					super.onFinish();
				}
				@Override
				public void onFailure(int arg0, Header[] arg1,
						byte[] arg2, Throwable arg3) {	
					arg3.printStackTrace();
				}
				
			});
		}
	}
}
