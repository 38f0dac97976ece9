package com.obtazo.android.cloudapis.model.base;

import com.obtazo.android.cloudapis.exception.BackendErrorCode;

import java.util.List;

/**
 * Body of a failed backend reply: the HTTP-like status code, a message and optional details. Each
 * operation has a subclass that maps the body to a BackendErrorCode; this base maps every body to
 * the generic Backend error.
 */
public class BackendFailure {

    protected int code;
    protected String message;
    protected Details details;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Details getDetails() {
        return details;
    }

    public BackendErrorCode getBackendErrorCode() {
        return BackendErrorCode.Backend;
    }

    /**
     * Finer cause of a failure: a detail code such as "pogoplug:808" or "client_id:missing", or a
     * list of exception details each carrying its own code.
     */
    public static class Details {
        private String code;
        private List<Exception_detail> exception_details;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public List<Exception_detail> getException_details() {
            return exception_details;
        }

        public void setException_details(List<Exception_detail> exception_details) {
            this.exception_details = exception_details;
        }
    }

    /**
     * One entry of Details.exception_details, e.g. code "login:4" with its message.
     */
    public static class Exception_detail {
        private String code;
        private String message;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
