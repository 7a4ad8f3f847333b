// Stand-in for the polling SDK: what stored answers and their upload states share (question id, version).
package com.zenlavo.pollingsdk.rmodel;

public abstract class BaseAnswer {

    private final Long id;
    private Long version;

    protected BaseAnswer(Long id) {
        this.id = id;
    }

    /**
     * Id of the question answered.
     */
    public Long getId() {
        return id;
    }

    /**
     * Version stamp; a new one is given each time the answer changes. Null means not ready to send.
     */
    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }
}
