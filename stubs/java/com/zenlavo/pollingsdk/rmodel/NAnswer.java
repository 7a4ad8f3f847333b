// Stand-in for the polling SDK: upload state of one answer (what the server has acknowledged).
package com.zenlavo.pollingsdk.rmodel;

public class NAnswer extends BaseAnswer {

    public enum NETWORK_STATE {
        /** Answered but not sent yet. */
        ANSWERED,
        /** The last send failed; retried later. */
        FATAL_FAILED,
        /** The server took the answer at this object's version. */
        ACKNOWLEDGED
    }

    private NETWORK_STATE state = NETWORK_STATE.ANSWERED;

    public NAnswer(Long questionId) {
        super(questionId);
    }

    public NETWORK_STATE getState() {
        return state;
    }

    public void setState(NETWORK_STATE state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "NAnswer{id=" + getId() + ", version=" + getVersion() + ", state=" + state + "}";
    }
}
