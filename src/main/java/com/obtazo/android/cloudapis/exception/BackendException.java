/*
 * Wraps failures from the backend calls in one checked exception that carries a type, a code and a
 * description. A RetrofitError becomes one through the constructor that takes the error and a
 * failure class, or through the static generateException, which also accepts null. Both switch on
 * the error kind. For HTTP errors, both convert the response body to the given BackendFailure
 * subclass and use its code. Network errors take their code from getCodeFromNetworkException.
 */
package com.obtazo.android.cloudapis.exception;

import com.obtazo.android.cloudapis.model.base.BackendFailure;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class BackendException extends Exception
{
    private static final long serialVersionUID = 5938017502581111624L;

    private BackendErrorType mType;

    private BackendErrorCode mCode;

    /**
     * Every conversion from a RetrofitError sets this to an empty string, so only the
     * four-argument constructor can carry other text.
     */
    private String mDescription;

    /**
     * Kept here and returned by the overridden getCause, because no constructor passes the cause
     * on to the Exception superclass.
     */
    private Throwable mCause;

    public BackendException(BackendErrorType type, BackendErrorCode code, String description, Throwable cause)
    {
        mType = type;
        mCode = code;
        mDescription = description;
        mCause = cause;
    }

    /**
     * Copies the four values from another exception; given null, all four stay null.
     */
    public BackendException(BackendException backendException)
    {
        if (backendException != null)
        {
            mType = backendException.getType();
            mCode = backendException.getCode();
            mDescription = backendException.getDescription();
            mCause = backendException.getCause();
        }
    }

    public BackendErrorType getType()
    {
        return mType;
    }

    public BackendErrorCode getCode()
    {
        return mCode;
    }

    public String getDescription()
    {
        return mDescription;
    }

    @Override
    public Throwable getCause()
    {
        return mCause;
    }

    /**
     * Gives the fully qualified class name of the cause, or null when there is no cause.
     */
    public String getCauseName()
    {
        return mCause == null ? null : mCause.getClass().getName();
    }
    
    /**
     * Unlike generateException, this needs a non-null error. Conversion errors and unexpected
     * errors map to fixed codes. Network errors use getCodeFromNetworkException. An HTTP error
     * with a response takes the code of its body converted to cls. Any exception during that
     * conversion or the cast to BackendFailure is reported as Json_Conversion_Error.
     */
    public <T> BackendException(RetrofitError error, Class<T> cls)
    {
        switch (error.getKind())
        {
        case CONVERSION:
            this.mType = BackendErrorType.Unexpected;
            this.mCode = BackendErrorCode.Json_Conversion_Error;
            this.mDescription = "";
            this.mCause = error.getCause();
            break;

        case HTTP:
            if (error.getResponse() != null)
            {
                BackendFailure backendFailure = null;
                try
                {
                    backendFailure = (BackendFailure) error.getBodyAs(cls);
                }
                catch (Exception e)
                {
                    this.mType = BackendErrorType.Unexpected;
                    this.mCode = BackendErrorCode.Json_Conversion_Error;
                    this.mDescription = "";
                    this.mCause = error.getCause();
                    break;
                }

                if (backendFailure != null)
                {
                    this.mType = BackendErrorType.Backend;
                    this.mCode = backendFailure.getBackendErrorCode();
                    this.mDescription = "";
                    this.mCause = error.getCause();
                }
            }
            else
            {
                this.mType = BackendErrorType.Backend;
                this.mCode = BackendErrorCode.Null_Response;
                this.mDescription = "";
                this.mCause = error.getCause();
            }
            break;

        case NETWORK:
            this.mType = BackendErrorType.Network;
            this.mCode = getCodeFromNetworkException(error);
            this.mDescription = "";
            this.mCause = error.getCause();
            break;

        case UNEXPECTED:
            this.mType = BackendErrorType.Unexpected;
            this.mCode = BackendErrorCode.Unexpected;
            this.mDescription = "";
            this.mCause = error.getCause();
            break;
        }
    }

    /**
     * Starts from an Unexpected/Unexpected exception, so a null error still gets a result. For
     * HTTP errors, a converted failure body gives a Backend type with its own code. A null body
     * falls back to the network mapping, and a missing response gives Network with Null_Response.
     */
    public static <T> BackendException generateException(RetrofitError error, Class<T> cls)
    {
        BackendException backendException = new BackendException(BackendErrorType.Unexpected, BackendErrorCode.Unexpected, "", null);

        if (error == null)
        {
            return backendException;
        }
        
        switch (error.getKind())
        {
        case CONVERSION:
            backendException = new BackendException(BackendErrorType.Unexpected, BackendErrorCode.Json_Conversion_Error, "", error.getCause());
            break;

        case HTTP:
            if (error.getResponse() != null)
            {
                BackendFailure backendFailure = null;
                try
                {
                    backendFailure = (BackendFailure) error.getBodyAs(cls);
                }
                catch (Exception e)
                {
                    backendException = new BackendException(BackendErrorType.Unexpected, BackendErrorCode.Json_Conversion_Error, "", error.getCause());
                    break;
                }

                if (backendFailure != null)
                {
                    backendException = new BackendException(BackendErrorType.Backend, backendFailure.getBackendErrorCode(), "", error.getCause());
                    break;
                }
                else
                {
                    backendException = new BackendException(BackendErrorType.Network, getCodeFromNetworkException(error), "", error.getCause());
                    break;
                }
            }
            else
            {
                backendException = new BackendException(BackendErrorType.Network, BackendErrorCode.Null_Response, "", error.getCause());
                break;
            }

        case NETWORK:
            backendException = new BackendException(BackendErrorType.Network, getCodeFromNetworkException(error), "", error.getCause());
            break;

        case UNEXPECTED:
            backendException = new BackendException(BackendErrorType.Unexpected, BackendErrorCode.Unexpected, "", error.getCause());
            break;
        }

        return backendException;
    }

    /**
     * Starts from the generic Backend code and switches to Cancel when the message is exactly
     * "CANCEL". An HTTP status then overrides both: 503 gives Service_In_Maintenance and 804 gives
     * No_Such_File. For example, message "CANCEL" with status 503 yields Service_In_Maintenance.
     */
    private static BackendErrorCode getCodeFromNetworkException(RetrofitError error)
    {
        BackendErrorCode code = BackendErrorCode.Backend;

        // Cancel error
        if("CANCEL".equals(error.getMessage())){
            code = BackendErrorCode.Cancel;
        }

        // Map HTTP status to error code
        Response response = error.getResponse();
        if(response != null){
            int statusCode = response.getStatus();

            switch(statusCode){
                case 503:
                    code = BackendErrorCode.Service_In_Maintenance;
                    break;

                case 804:
                    code = BackendErrorCode.No_Such_File;
            }
        }
        
        return code;
    }
}
