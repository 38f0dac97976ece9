package com.obtazo.utm4j.telemetry.services.model;

/**
 * Reply of the telemetry collector: a status code, a message and the data of type T.
 */
public class ResponseInfo<T> {

    private int code;
    private String message;
    private T data;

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

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
