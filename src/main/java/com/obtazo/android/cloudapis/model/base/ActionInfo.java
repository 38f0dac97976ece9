package com.obtazo.android.cloudapis.model.base;

/**
 * Details of one entry in a share update reply: the action applied to the entry's file, "add"
 * for an id from to_add and "delete" for one from to_delete.
 */
public class ActionInfo {

    private String action;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
