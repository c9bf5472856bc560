package com.zendevo.tiyu20.entity;

/** a push message already shown, so a repeat is dropped */
public class MsgId {
    private String tokenId;
    private String time;
    private String msgId;

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }
}
