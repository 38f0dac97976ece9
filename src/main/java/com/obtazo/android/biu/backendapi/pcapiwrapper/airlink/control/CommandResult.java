/*
 * Status codes written as the numeric result field of command replies: Succeed is 0, Failed is 1.
 */
package com.obtazo.android.biu.backendapi.pcapiwrapper.airlink.control;

public enum CommandResult{

    Succeed(0),
    Failed(1);

    private int mValue;

    CommandResult(int value){
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
