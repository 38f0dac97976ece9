package com.obtazo.android.cloudapis.model.base;

/**
 * Envelope of every successful backend reply: a status code and message, details describing the
 * result (M, e.g. CountInfo for lists) and the payload itself (D, e.g. FileInfo or a list of them).
 */
public class BackendResponse<M, D> {

    private int code;
    private String message;
    private M details;
    private D data;

    public BackendResponse() {
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public M getDetails() {
        return details;
    }

    public void setDetails(M details) {
        this.details = details;
    }

    public D getData() {
        return data;
    }

    public void setData(D data) {
        this.data = data;
    }
}
