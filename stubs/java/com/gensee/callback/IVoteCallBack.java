// Stand-in for the Gensee live-class SDK's IVoteCallBack: the room's vote and answer-card events.
package com.gensee.callback;

import com.gensee.card.Card;
import com.gensee.vote.VoteGroup;

public interface IVoteCallBack {
    void onVoteJoinConfirm(boolean joined);

    void onVoteAdd(VoteGroup voteGroup);

    void onVoteDel(VoteGroup voteGroup);

    void onVotePublish(VoteGroup voteGroup);

    void onVotePublishResult(VoteGroup voteGroup);

    void onVoteSubmit(VoteGroup voteGroup);

    void onVoteDeadline(VoteGroup voteGroup);

    void onVotePostUrl(String url, long userId);

    void onCardPublish(Card card);

    void onCardResultPublish(int total, int answered, int[] choices, int[] counts);

    void onCardSubmit(long userId, int[] choices);

    void onCardEnd();
}
