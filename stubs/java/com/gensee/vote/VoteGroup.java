// Stand-in for the Gensee live-class SDK's VoteGroup: a vote (its title and questions) published in a live room.
package com.gensee.vote;

import java.util.List;

public class VoteGroup {
    private final String m_strText;
    private final List<VoteQuestion> m_questions;

    public VoteGroup(String text, List<VoteQuestion> questions) {
        m_strText = text;
        m_questions = questions;
    }

    public String getM_strText() {
        return m_strText;
    }

    public List<VoteQuestion> getM_questions() {
        return m_questions;
    }

    public boolean haveAllAnswer() {
        for (VoteQuestion question : m_questions) {
            if (!question.haveAnswer()) {
                return false;
            }
        }
        return true;
    }
}
