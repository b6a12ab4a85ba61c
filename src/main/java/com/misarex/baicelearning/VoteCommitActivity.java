/*
 * Shows the questions of one vote group as an expandable list, records the user's choices and
 * typed answers, and submits the group through rtSdk with a local score at the end. onCreate must
 * run first: it reads the SDK and the group from static fields of VCTActivity and copies the
 * question references into questionList. The adapter's view holders write answers straight into
 * those question and answer objects. onClick and getScore later read them, and voteSubmit sends
 * the same group. Submitting always goes through the confirmation dialog, then through either the
 * score dialog or the SDK call.
 */
package com.misarex.baicelearning;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gensee.room.RtSdk;
import com.gensee.taskret.OnTaskRet;
import com.gensee.vote.VoteAnswer;
import com.gensee.vote.VoteGroup;
import com.gensee.vote.VoteQuestion;

import java.util.ArrayList;
import java.util.List;

public class VoteCommitActivity extends Activity implements View.OnClickListener
{
    /**
     * Only the references are copied, so each VoteQuestion here is the same object that voteGroup
     * holds, and answers set through the list reach the submitted group.
     */
    private List<VoteQuestion> questionList;
    private QuestionAdapter questionAdapter;
    private VoteGroup voteGroup;
    private TextView tvVoteName;
    private Button btnCommit;
    private ExpandableListView expandQuestionLv;
    private RtSdk rtSdk;
    //退出窗口
    private Dialog exitDialog;
    //提交确认窗口
    private Dialog commitDialog;
    //提交成功窗口
    private Dialog scoreDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vote_commit_layout);
        // Both values must already be set in VCTActivity's static fields before this screen opens;
        // a null voteGroup throws at the getM_questions call below.
        rtSdk = VCTActivity.staticRtSdk;
        voteGroup = VCTActivity.staticVoteGroup;
        questionList = new ArrayList<>();
        questionList.addAll(voteGroup.getM_questions());
        initView();
    }

    private void initView()
    {
        findViewById(R.id.ivBack).setOnClickListener(this);
        tvVoteName = findViewById(R.id.vote_query_votename_tv);
        tvVoteName.setText(voteGroup.getM_strText());
        expandQuestionLv = findViewById(R.id.vote_query_expandlv);
        // Returning true consumes the group click, so the list never collapses or expands on a
        // tap; onResume expands every group instead.
        expandQuestionLv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
            {
                //点击事件不自动展开，或收缩子问题列表
                return true;
            }
        });
        questionAdapter = new QuestionAdapter();
        expandQuestionLv.setAdapter(questionAdapter);

        btnCommit = findViewById(R.id.vote_commit_btn);
        btnCommit.setOnClickListener(this);
    }

    @Override
    public void onResume()
    {
        // Runs each time the screen comes back to the foreground, redrawing answers from the model
        // and re-expanding every group, since taps can't toggle them.
        if (questionAdapter != null)
        {
            //数据改变，通知刷新
            questionAdapter.notifyDataSetChanged();
            //默认全部展开
            for (int i = 0; i < questionAdapter.getGroupCount(); i++)
                expandQuestionLv.expandGroup(i);
        }
        super.onResume();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.ivBack:
                showExitDialog();
                break;
            case R.id.vote_commit_btn:
                // Unanswered questions are counted only when haveAllAnswer reports false; -1 tells
                // showCommitDialog that nothing is missing.
                if (voteGroup.haveAllAnswer())//判断是否全部回答
                {
                    showCommitDialog(-1,false);
                }else {//回答出现问题
                    int unAnswerNum = 0;
                    for (int i = 0; i < questionList.size(); i++)
                    {
                        VoteQuestion voteQuestion = questionList.get(i);
                        if (!voteQuestion.haveAnswer())
                        {
                            unAnswerNum ++;
                        }
                    }
                    // isBlank is true only when no question has an answer. For example, with 5
                    // questions and 2 unanswered, unAnswerNum is 2 and isBlank is false. With all
                    // 5 unanswered, isBlank is true and confirming shows a score of 0 without
                    // calling the SDK.
                    boolean isBlank =false;
                    if (unAnswerNum==questionList.size()){
                        isBlank =true;
                    }
                    showCommitDialog(unAnswerNum,isBlank);
                }
                break;
        }
    }

    /**
     * Groups are the questions and children are their answers, both read live from questionList by
     * position. Ids are plain positions, which is why hasStableIds returns false.
     */
    private class QuestionAdapter extends BaseExpandableListAdapter
    {
        @Override
        public int getGroupCount()
        {
            return questionList.size();
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            // A question whose answer list is empty, such as a fill-in one, gets no child rows.
            return questionList.get(groupPosition).getM_answers().size();
        }

        @Override
        public Object getGroup(int groupPosition)
        {
            return questionList.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            return questionList.get(groupPosition).getM_answers().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            return childPosition;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        /**
         * Rows are recycled through the holder stored in the view's tag. init rebinds on every
         * call because a reused row may have shown a different question.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            QuestionViewHolder questionViewHolder;
            if (convertView == null)
            {
                //问题列表
                convertView = LayoutInflater.from(VoteCommitActivity.this).inflate(R.layout.vote_commit_group_layout, parent, false);
                questionViewHolder = new QuestionViewHolder(convertView);
                convertView.setTag(questionViewHolder);
            } else {
                questionViewHolder = (QuestionViewHolder)convertView.getTag();
            }
            questionViewHolder.init(questionList.get(groupPosition), groupPosition);
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            AnswerViewHolder answerViewHolder;
            if (convertView == null)
            {
                //回答列表
                convertView = LayoutInflater.from(VoteCommitActivity.this).inflate(R.layout.vote_commit_child_layout, parent, false);
                answerViewHolder = new AnswerViewHolder(convertView);
                convertView.setTag(answerViewHolder);
            } else {
                answerViewHolder = (AnswerViewHolder)convertView.getTag();
            }
            // The parent question is passed along so a click on an answer can apply single- or
            // multi-choice rules.
            answerViewHolder.init((VoteQuestion)this.getGroup(groupPosition), (VoteAnswer)this.getChild(groupPosition, childPosition), childPosition);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            // Answer rows are not list-selectable; selection is handled by the click listener on
            // contentView inside each row.
            return false;
        }

        //问题列表holder
        private class QuestionViewHolder
        {
            private TextView tvQuestionName;
            private EditText etFill;
            /**
             * Holds the watcher attached to etFill so it can be removed when this row is rebound
             * to another question; otherwise typing would still write into the earlier question.
             */
            private TextWatcher fillWatcher;
            public QuestionViewHolder(View view)
            {
                tvQuestionName = view.findViewById(R.id.question_name_tv);
                etFill = view.findViewById(R.id.etFill);
            }

            public void init(final VoteQuestion voteQuestion, final int nPosition)
            {
                String type;
                // The watcher of the question this row showed before is removed first.
                etFill.removeTextChangedListener(fillWatcher);
                // The type is compared with the literals first, so a null type falls through to
                // the fill-in branch. Any type other than "single" or "multi" is treated as
                // fill-in.
                if("single".equals(voteQuestion.getM_strType())) {
                    type = "[单选]";
                    etFill.setVisibility(View.GONE);
                }else if("multi".equals(voteQuestion.getM_strType())){
                    type = "[多选]";
                    etFill.setVisibility(View.GONE);
                }else{
                    type = "[填空]";
                    //显示填空题的输入框
                    etFill.setVisibility(View.VISIBLE);
                    etFill.setFocusable(true);
                    etFill.setFocusableInTouchMode(true);
                    etFill.requestFocus();
                    // The saved answer is loaded before the new watcher is attached. The old one
                    // was removed above, so this setText writes nothing back into any question.
                    etFill.setText(voteQuestion.getM_strAnwser());
                    //添加文本变化监听，将答案写入列表
                    fillWatcher = new TextWatcher()
                    {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after)
                        {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count)
                        {

                        }

                        @Override
                        public void afterTextChanged(Editable s)
                        {
                            // The whole current text replaces the stored answer on every edit, so
                            // the model always matches the box.
                            voteQuestion.setM_strAnwser(etFill.getText().toString());
                        }
                    };
                    etFill.addTextChangedListener(fillWatcher);
                }
                // The label is the bracketed type tag, two spaces, then the question text.
                tvQuestionName.setText(type + "  " + voteQuestion.getM_strText());
            }
        }

        //回答列表holder
        private  class AnswerViewHolder
        {
            private TextView tvAnswerName;
            private ImageView ivStatus;
            private View contentView;
            public AnswerViewHolder(View view)
            {
                tvAnswerName = view.findViewById(R.id.answer_name_tv);
                ivStatus = view.findViewById(R.id.ivStatus);
                contentView = view.findViewById(R.id.contentView);
            }

            public void init(final VoteQuestion voteQuestion,final VoteAnswer voteAnswer, int nPosition)
            {
                tvAnswerName.setText(voteAnswer.getM_strText());
                //是否选中
                ivStatus.setSelected(voteAnswer.isM_bChoose());
                contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        //选中操作
                        if (voteQuestion.getM_strType().equals("single"))
                        {
                            //批量取消选中
                            for(VoteAnswer tmpAnswer : voteQuestion.getM_answers())
                            {
                                if (tmpAnswer.isM_bChoose())
                                    tmpAnswer.setM_bChoose(false);
                            }
                            //设置选中
                            voteAnswer.setM_bChoose(true);
                            questionAdapter.notifyDataSetChanged();
                        }else if (voteQuestion.getM_strType().equals("multi")) {
                            //多选题单个操作
                            if (ivStatus.isSelected()) {
                                ivStatus.setSelected(false);
                            } else {
                                ivStatus.setSelected(true);
                            }
                            voteAnswer.setM_bChoose(ivStatus.isSelected());
                        }
                    }
                });
            }
        }
    }

    private void commit(){
        // The whole group, with every answer recorded so far, is handed to the SDK.
        rtSdk.voteSubmit(voteGroup, new OnTaskRet() {
            @Override
            public void onTaskRet(final boolean ret, int id, String desc) {
                // Whatever thread onTaskRet runs on, the score dialog is built on the UI thread.
                // When ret is false nothing is shown, and since the confirmation dialog is already
                // closed the user stays on the list.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(ret){
                            showScoreDialog(getScore());
                        }
                    }
                });
            }
        });
    }

    /**
     * 重写返回
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is intercepted and opens the exit confirmation instead of closing the screen; every
        // other key keeps its default handling.
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            showExitDialog();
            handled = true;
        }
        else
        {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * 加载退出询问窗口
     */
    protected void showExitDialog()
    {
        // A new dialog is built on each call and replaces the exitDialog field. Cancel only
        // dismisses the current one, and confirm finishes the activity.
        View view = View.inflate(VoteCommitActivity.this, R.layout.exit_dialog, null);
        view.findViewById(R.id.btnCancle).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (exitDialog != null && exitDialog.isShowing())
                {
                    exitDialog.dismiss();
                }
            }
        });

        view.findViewById(R.id.btnComfirm).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        // All three dialogs use the same window setup: no title bar, full width, content height,
        // centered, and a transparent background so the inflated layout supplies its own look.
        exitDialog = new Dialog(VoteCommitActivity.this);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setContentView(view);

        Window regionWindow = exitDialog.getWindow();
        regionWindow.setGravity(Gravity.CENTER);// 居中
        regionWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        regionWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // With this set, only the dialog's buttons (or Back) can close it.
        exitDialog.setCanceledOnTouchOutside(!true);// 设置点击屏幕Dialog不消失
        exitDialog.show();
    }

    /**
     * 提交确认窗口
     * @param unAnswerNum 如果全部回答就是-1；其他就是未答题目的数量
     */
    protected void showCommitDialog(int unAnswerNum,final boolean isBlank)
    {
        View view = View.inflate(VoteCommitActivity.this, R.layout.commit_dialog, null);
        TextView tvWarn = view.findViewById(R.id.tvWarn);
        // -1 is the "all answered" sentinel from onClick. Any other value, including 0, is shown
        // as a count of unanswered questions.
        if(unAnswerNum!=-1)
        {
            tvWarn.setText("您还有"+unAnswerNum+"个未答题，确认提交？");
        }else {
            tvWarn.setText("您已经全部答完，确认提交？");
        }
        view.findViewById(R.id.btnCancle).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (commitDialog!= null && commitDialog.isShowing())
                {
                    commitDialog.dismiss();
                }
            }
        });
        // The dialog is closed before branching. A fully blank sheet gets a score of 0 locally and
        // is never submitted; otherwise the SDK submit starts.
        view.findViewById(R.id.btnComfirm).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (commitDialog != null && commitDialog.isShowing())
                {
                    commitDialog.dismiss();
                }
                if (isBlank){
                    showScoreDialog(0);
                }else {
                    commit();
                }
            }
        });
        commitDialog = new Dialog(VoteCommitActivity.this);
        commitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        commitDialog.setContentView(view);

        Window regionWindow = commitDialog.getWindow();
        regionWindow.setGravity(Gravity.CENTER);// 居中
        regionWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        regionWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        commitDialog.setCanceledOnTouchOutside(!true);// 设置点击屏幕Dialog不消失
        commitDialog.show();
    }

    /**
     * 提交成功窗口
     * @param score 计算得到的分数
     */
    protected void showScoreDialog(int score)
    {
        // Opened either after a successful submit or for a blank sheet. Its only button finishes
        // the activity, and taps outside don't close it.
        View view = View.inflate(VoteCommitActivity.this, R.layout.score_dialog, null);
        TextView tvScore = view.findViewById(R.id.tvScore);
        tvScore.setText("提交成功，您的分数为"+score+"分");
        view.findViewById(R.id.btnComfirm).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        scoreDialog = new Dialog(VoteCommitActivity.this);
        scoreDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        scoreDialog.setContentView(view);

        Window regionWindow = scoreDialog.getWindow();
        regionWindow.setGravity(Gravity.CENTER);// 居中
        regionWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        regionWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        scoreDialog.setCanceledOnTouchOutside(!true);// 设置点击屏幕Dialog不消失
        scoreDialog.show();
    }

    /*
    * 计算分数
    * */
    private int getScore(){
        // Only single- and multi-choice questions are scored, and a question earns its full
        // getM_nScore only if every answer's chosen flag equals its correct flag; there is no
        // partial credit. For example, answers A (correct) and B (wrong): choosing only A adds the
        // points, while choosing A and B fails on B and adds 0. Fill-in questions never add
        // points.
        int score = 0;
        for(int i=0;i<questionList.size();i++)
        {
            VoteQuestion question = questionList.get(i);
            if(question.getM_strType().equals("single") || question.getM_strType().equals("multi"))
            {
                boolean isCorrect = true;
                for(int j=0;j<question.getM_answers().size();j++)
                {
                    VoteAnswer voteAnswer = question.getM_answers().get(j);
                    if(voteAnswer.isM_bCorrect() != voteAnswer.isM_bChoose())
                    {
                        isCorrect = false;
                        break;
                    }
                }
                if(isCorrect)
                {
                    score += question.getM_nScore();
                }
            }
        }
        return score;
    }
}
