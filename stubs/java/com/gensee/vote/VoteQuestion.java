// Stand-in for the Gensee live-class SDK's VoteQuestion: a "single", "multi" or fill-in question of a vote.
package com.gensee.vote;

import java.util.List;

public class VoteQuestion {
    private final String m_strText;
    private final String m_strType;
    private final int m_nScore;
    private final List<VoteAnswer> m_answers;
    private String m_strAnwser;

    public VoteQuestion(String text, String type, int score, List<VoteAnswer> answers) {
        m_strText = text;
        m_strType = type;
        m_nScore = score;
        m_answers = answers;
    }

    public String getM_strText() {
        return m_strText;
    }

    public String getM_strType() {
        return m_strType;
    }

    public int getM_nScore() {
        return m_nScore;
    }

    public List<VoteAnswer> getM_answers() {
        return m_answers;
    }

    public String getM_strAnwser() {
        return m_strAnwser;
    }

    public void setM_strAnwser(String answer) {
        m_strAnwser = answer;
    }

    /** A choice question is answered when a choice is made; any other type when text is typed. */
    public boolean haveAnswer() {
        if ("single".equals(m_strType) || "multi".equals(m_strType)) {
            for (VoteAnswer answer : m_answers) {
                if (answer.isM_bChoose()) {
                    return true;
                }
            }
            return false;
        }
        return m_strAnwser != null && m_strAnwser.trim().length() > 0;
    }
}
