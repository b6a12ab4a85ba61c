/*
 * List adapter for a course's SCORM chapters: each row shows the chapter name and a status label.
 * Its play button asks CheckIsCanStudyService whether the user may study, and only then opens
 * ScormWebActivity with the chapter's url, the program id and the orientation. A remark of OK
 * leads to playback, or to a help dialog when isSupport is false; any other remark is shown in a
 * dialog that can link to MyBrowserActivity. continueStudy skips the check and starts at the first
 * unfinished chapter.
 */
package com.misarex.baicelearning.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.misarex.baicelearning.MyBrowserActivity;
import com.misarex.baicelearning.R;
import com.misarex.baicelearning.ScormWebActivity;
import com.misarex.baicelearning.model.RemarkEntity;
import com.misarex.baicelearning.model.ScormChapterEntity;
import com.misarex.baicelearning.model.User;
import com.misarex.baicelearning.net.ServerRestClient;
import com.misarex.baicelearning.request.HttpAsyncResultInterface;
import com.misarex.baicelearning.request.HttpTagUtil;
import com.misarex.baicelearning.services.CheckIsCanStudyService;
import com.misarex.baicelearning.utils.StringUtil;

import java.util.ArrayList;

public class ScormChapterAdapter extends BaseAdapter{
	private Context context;
	private ArrayList<ScormChapterEntity> data;
	private String programId;
	/**
	 * When false, an approved play tap shows the help dialog instead of starting playback.
	 */
	private boolean isSupport;
	/**
	 * When null, play taps do nothing, because checkIsCanStudy needs its person id.
	 */
	private User user;
	
	public  ScormChapterAdapter(Context context,String programId,ArrayList<ScormChapterEntity> data,boolean isSupport,User user){
		this.context=context;
		this.data=data;
		this.programId=programId;
		this.isSupport=isSupport;
		this.user=user;
	}
	
	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int index) {
		return data.get(index);
	}

	@Override
	public long getItemId(int index) {
		// The position doubles as the id; rows have no stable identity.
		return index;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ScormChapterEntity entity=data.get(position);
		HolderView holderView = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.schedule_class_item, null);
			holderView = new HolderView(convertView);
			convertView.setTag(holderView);
		} else {
			holderView = (HolderView) convertView.getTag();
		}
		// Every bind hides the download button and shows the status, which resets recycled views.
		holderView.mDownloadButton.setVisibility(View.GONE);
		holderView.tvStatus.setVisibility(View.VISIBLE);
		// Status is matched case-insensitively: NOTSTART and FINISHED get their own labels, and
		// anything else, including null, reads as unfinished.
		if("NOTSTART".equalsIgnoreCase(entity.getStatus())){
			holderView.tvStatus.setText("未开始");
		}
		else if("FINISHED".equalsIgnoreCase(entity.getStatus())){
			holderView.tvStatus.setText("已完成");
		}else{
			holderView.tvStatus.setText("未完成");
		}
		holderView.mTextViewTitle.setText(StringUtil.formatString(entity.getName()));
		// A new listener per bind captures the current position, so a recycled view never plays
		// its previous row's chapter.
		holderView.mPlayButton.setOnClickListener(new ClickHandler(position));
		return convertView;
	}
	
	/**
	 * Starts ScormWebActivity at the first chapter whose status is not exactly FINISHED, or at the
	 * first chapter when all are finished. Unlike getView, this comparison is case-sensitive. An
	 * empty list or a null status throws inside the try, the error is only printed, and nothing
	 * starts.
	 */
	public void continueStudy(){
		try {
			Intent intent=new Intent(context, ScormWebActivity.class);
			ScormChapterEntity scorm=data.get(0);
			for(int i = 0; i < data.size(); i++){
				ScormChapterEntity s=data.get(i);
				if(!s.getStatus().equals("FINISHED")){
					scorm=s;
					break;
				}
			}
			String url=scorm.getAndroidUrl();
			// programId, url and oritation are the keys ScormWebActivity reads in onCreate.
			intent.putExtra("programId", programId);
			intent.putExtra("url", url);
			intent.putExtra("oritation", scorm.getOrientation());
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps a row's child views in the row's tag, so a recycled row skips findViewById.
	 */
	class HolderView {
		TextView mTextViewTitle;
		View mPlayButton;
		ImageView mDownloadButton;
		TextView tvStatus;

		public HolderView(View convertView) {
			mTextViewTitle = (TextView) convertView.findViewById(R.id.textview_item_name);
			mPlayButton = convertView.findViewById(R.id.imageview_item_state);
			mDownloadButton = (ImageView) convertView.findViewById(R.id.button_download);
			tvStatus=(TextView) convertView.findViewById(R.id.tvStatus);
		}
	}
	
	/**
	 * Holds the row position captured when the row was bound.
	 */
	class ClickHandler implements View.OnClickListener{

		private int position;
		
		public ClickHandler(int position) {
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			// Only the play button is handled; other ids fall through.
			switch (v.getId()) {
			case R.id.imageview_item_state:
				checkIsCanStudy();
				break;

			default:
				break;
			}
		}

		/**
		 * Shows content in a dialog. When url is not blank, the dialog also gets a button that
		 * opens that url in MyBrowserActivity under a fixed help title.
		 */
		private void showStudyError(String content,final String url){
			if(StringUtil.isBlank(url)){
				new  AlertDialog.Builder(context).setTitle("提示").setMessage(content).setNegativeButton("取消",null).create().show();
			}else{
				 new  AlertDialog.Builder(context).setTitle("提示").setMessage(content).setPositiveButton("查看", new DialogInterface.OnClickListener()  {
                     public void onClick(DialogInterface dialog, int which) 
                     { 
                    	 Intent in = new Intent(context, MyBrowserActivity.class);
               		     in.putExtra(MyBrowserActivity.INTENT_KEY_URL,url);
               		     in.putExtra(MyBrowserActivity.INTENT_KEY_TITLE,"帮助");
               		     context.startActivity(in);
                     }  
                }).setNegativeButton("取消",null).create().show(); 
			}
		}
		
		private void checkIsCanStudy(){
			// Without a user, no request is sent and the tap is ignored.
			if(user!=null){
				new CheckIsCanStudyService(context, HttpTagUtil.CHECK_IS_CAN_STUDY, new HttpAsyncResultInterface() {
					
					@Override
					public void dataCallBack(Object tag, int statusCode, Object result) {
						// A null result is ignored silently.
						if(result!=null){
							try {
								RemarkEntity entity=(RemarkEntity) result;
								// A remark of OK, in any letter case, allows study; any other
								// remark is shown, with the detail used as the dialog's link.
								if("OK".equalsIgnoreCase(entity.getRemark())){
									Intent intent=new Intent(context, ScormWebActivity.class);
									// The chapter is looked up when the callback runs, so an index
									// that is out of range by then throws and is caught below.
									ScormChapterEntity scorm=data.get(position);
									// An unsupported course gets the help page under the server
									// URL instead of playback.
									if(!isSupport){
										String url=ServerRestClient.SERVER_URL + "/app/help.jsp?name=android_help";
										String message="该课程是电脑端课程，请在帮助信息查看如何在线学习";
										showStudyError(message,url);
									}else{
										// Only the exact value NO blocks the chapter.
										if("NO".equals(scorm.getAllow())){
											Toast.makeText(context, "该章节禁止观看", Toast.LENGTH_LONG).show();
										}else{
											String url=scorm.getAndroidUrl();
											intent.putExtra("programId", programId);
											intent.putExtra("url", url);
											intent.putExtra("oritation", scorm.getOrientation());
											Log.e("oritation","===========oritation:"+scorm.getOrientation());
											context.startActivity(intent);
										}
									}
								}else{
									// When isBlank reports the formatted detail as blank, the
									// dialog has only a cancel button.
									showStudyError(StringUtil.formatString(entity.getRemark()),StringUtil.formatString(entity.getDetail()));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}).check(user.getPersonId(), programId);
			}
		}
		
	}
	
}
