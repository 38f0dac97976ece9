package com.obtazo.android.biu.core.backupcore.listeners;

import com.obtazo.android.biu.common.exception.BIUException;

import org.json.JSONObject;

/**
 * Call back interface for response cases.
 */
public interface OnResultListener {
    /**
     * Call back interface.
     * 
     * @param hasError whether an error occurred.
     * @param successContent response content.
     * @param exception the error, if any.
     * @param optionUId id of the option.
     */
    public void onResult(boolean hasError, JSONObject successContent, BIUException exception,
            String optionUId);
}
