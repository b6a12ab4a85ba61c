// Stand-in for the Gensee live-class SDK's VoteAnswer: one choice of a vote question.
package com.gensee.vote;

public class VoteAnswer {
    private final String m_strText;
    private final boolean m_bCorrect;
    private boolean m_bChoose;

    public VoteAnswer(String text, boolean correct) {
        m_strText = text;
        m_bCorrect = correct;
    }

    public String getM_strText() {
        return m_strText;
    }

    public boolean isM_bCorrect() {
        return m_bCorrect;
    }

    public boolean isM_bChoose() {
        return m_bChoose;
    }

    public void setM_bChoose(boolean choose) {
        m_bChoose = choose;
    }
}
