package com.zendevo.tiyu20.richeditor;

/**
 * One choice of the comment-permission dialog: its text, whether it is chosen, and the value
 * sent as comment_status.
 */
public class RichDialogBean {
    private String content;
    private boolean selected;
    private int tag;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }
}
