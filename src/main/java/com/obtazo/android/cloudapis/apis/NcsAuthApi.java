/*
 * Wraps the NCS auth REST service for registration, password login, subscription, token revocation
 * and password change or renewal, each offered as a blocking call and as a callback call. Every
 * call goes through one Retrofit proxy built in the constructor around a shared endpoint object,
 * and every Retrofit failure becomes a BackendException tagged with that call's failure class. The
 * token-bearing calls (subscribe, revoke, change password) read the shared mToken, which is only
 * filled through setToken, so a caller must authorize, then hand the returned token to setToken
 * before using them.
 */
package com.obtazo.android.cloudapis.apis;

import android.content.Context;

import com.obtazo.android.cloudapis.BackendCallback;
import com.obtazo.android.cloudapis.BackendEndpoint;
import com.obtazo.android.cloudapis.BackendToken;
import com.obtazo.android.cloudapis.exception.BackendException;
import com.obtazo.android.cloudapis.model.base.BackendResponse;
import com.obtazo.android.cloudapis.model.base.RegisterInfo;
import com.obtazo.android.cloudapis.model.base.SubscriptionInfo;
import com.obtazo.android.cloudapis.model.base.Token;
import com.obtazo.android.cloudapis.model.ncsauth.AuthorizeFailure;
import com.obtazo.android.cloudapis.model.ncsauth.AuthorizeRequest;
import com.obtazo.android.cloudapis.model.ncsauth.ChangePasswordFailure;
import com.obtazo.android.cloudapis.model.ncsauth.ChangePasswordRequest;
import com.obtazo.android.cloudapis.model.ncsauth.RegisterFailure;
import com.obtazo.android.cloudapis.model.ncsauth.RegisterRequest;
import com.obtazo.android.cloudapis.model.ncsauth.RenewPasswordFailure;
import com.obtazo.android.cloudapis.model.ncsauth.RenewPasswordRequest;
import com.obtazo.android.cloudapis.model.ncsauth.RevokeFailure;
import com.obtazo.android.cloudapis.model.ncsauth.SubscribeFailure;
import com.squareup.okhttp.OkHttpClient;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * NCS Auth service wrapper
 *
 */
public class NcsAuthApi
{
    /**
     * Created before the constructor runs, so the proxy is built around this exact instance with
     * an empty URL; requests need a URL set through setEndpoint first.
     */
    private BackendEndpoint mEndPoint = new BackendEndpoint("");
    private INcsAuthService mNcsAuthService = null;
    /**
     * Starts with empty type and value; setToken and resetToken change its fields in place and
     * never replace the object, so every reader sees the same instance.
     */
    private BackendToken mToken = new BackendToken("","");

    public NcsAuthApi(OkHttpClient httpClient)
    {
        // The proxy keeps the endpoint object passed here, so later URL changes must go through
        // that same object to reach it.
        mNcsAuthService = RetrofitServiceBuilder.buildRetrofitService(mEndPoint, httpClient, INcsAuthService.class);
    }

    public BackendToken getToken()
    {
        // Returns the live shared token, not a copy, so later setToken or resetToken calls change
        // what the caller holds.
        return mToken;
    }

    public void setToken(BackendToken token)
    {
        // Locks on the shared token so its type and value are written together; because the fields
        // are copied, the caller's token object is never stored.
        synchronized (mToken)
        {
            String type = "";
            String value = "";

            // A null token clears both fields to empty strings, which is how resetToken works.
            if (null != token)
            {
                type = token.mType;
                value = token.mValue;
            }

            mToken.mType = type;
            mToken.mValue = value;
        }
    }

    public void setEndpoint(String endpoint)
    {
        // Updating the existing object in place is what the already-built proxy sees; a newly
        // created endpoint here would not be known to it.
        if (mEndPoint != null)
        {
            mEndPoint.setUrl(endpoint);
        }
        else
        {
            mEndPoint = new BackendEndpoint(endpoint);
        }
    }

    public void resetToken()
    {
        // Leaves the same token object with empty type and value.
        setToken(null);
    }

    //registration APIs
    public BackendResponse<Object, RegisterInfo> registerSync( String email
                                                             , String password
                                                             , String language
                                                             , boolean receiveMail
                                                             , Context context) throws BackendException {
        try
        {
            // The request constructor can throw BackendException, which leaves this method
            // unchanged instead of being wrapped.
            RegisterRequest registerRequest = new RegisterRequest(context, email, password, language, receiveMail);
            return mNcsAuthService.registerSync(registerRequest);
        }
        catch (RetrofitError retrofitError)
        {
            // Only Retrofit errors are mapped; RegisterFailure is passed to generateException so
            // the error belongs to this call.
            throw BackendException.generateException(retrofitError, RegisterFailure.class);
        }
    }

    public void registerAsync( String email
                             , String password
                             , String language
                             , boolean receiveMail
                             , Context context
                             , final BackendCallback<BackendResponse<Object, RegisterInfo>> backendCallback) {
        RegisterRequest registerRequest = null;
        try {
            // If building the request fails with a callback present, the failure is reported
            // through it and the network call is skipped.
            registerRequest = new RegisterRequest(context, email, password, language, receiveMail);
        } catch (BackendException e) {
            if(backendCallback!=null){
                backendCallback.failure(e);
                return;
            }
        }

        // Results arrive through Retrofit's Callback and are forwarded to the caller's callback;
        // with a null callback, success and failure are both dropped.
        mNcsAuthService.registerAsync(registerRequest,
                new Callback<BackendResponse<Object, RegisterInfo>>() {
                 @Override
                 public void success(BackendResponse<Object, RegisterInfo> backendResponse, Response response) {
                     if(backendCallback != null){
                         backendCallback.success(backendResponse, response);
                     }
                 }

                 @Override
                 public void failure(RetrofitError retrofitError) {
                     if(backendCallback != null){
                         BackendException backendException = BackendException.generateException(retrofitError, RegisterFailure.class);
                         backendCallback.failure(backendException);
                     }
                 }
        });
    }

    //authentication APIs
    public BackendResponse<Object, Token> authorizeSync(String email, String password, String language) throws BackendException
    {
        try {
            // Uses the "password" grant with fixed client id and secret strings; the returned
            // Token is not stored here, the caller must pass it to setToken.
            AuthorizeRequest authorizeRequest = new AuthorizeRequest(email, password, language, "password", "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");
            return mNcsAuthService.authorizeSync(authorizeRequest);
        }
        catch (RetrofitError retrofitError)
        {
            throw BackendException.generateException(retrofitError, AuthorizeFailure.class);
        }
    }

    public void authorizeAsync(String email, String password, String language, final BackendCallback<BackendResponse<Object, Token>> backendCallback)
    {
        // Builds the same password-grant request as authorizeSync, but any error is reported
        // through the callback.
        AuthorizeRequest authorizeRequest = new AuthorizeRequest(email, password, language, "password", "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");

        mNcsAuthService.authorizeAsync(authorizeRequest, new Callback<BackendResponse<Object, Token>>() {
            @Override
            public void success(BackendResponse<Object, Token> backendResponse, Response response) {
                if(backendCallback != null){
                    backendCallback.success(backendResponse, response);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if(backendCallback != null){
                    BackendException backendException = BackendException.generateException(retrofitError, AuthorizeFailure.class);
                    backendCallback.failure(backendException);
                }
            }
        });
    }

    //subscribe APIs
    public BackendResponse<Object, SubscriptionInfo> subScribeSync() throws BackendException
    {
        try {
            // Sends whatever the shared token holds at call time; before setToken, or after
            // resetToken, its type and value are empty.
            return mNcsAuthService.subscribeSync(mToken.tokenHeader());
        }
        catch (RetrofitError retrofitError)
        {
            throw BackendException.generateException(retrofitError, SubscribeFailure.class);
        }
    }

    public void subScribeAsync(final BackendCallback<BackendResponse<Object, SubscriptionInfo>> backendCallback)
    {
        // The header is read once, when the call is queued, so a later setToken does not affect
        // this request.
        mNcsAuthService.subscribeAsync(mToken.tokenHeader(), new Callback<BackendResponse<Object, SubscriptionInfo>>()
        {
            @Override
            public void success(BackendResponse<Object, SubscriptionInfo> backendResponse, Response response)
            {
                if (backendCallback != null)
                {
                    backendCallback.success(backendResponse, response);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError)
            {
                if (backendCallback != null)
                {
                    BackendException backendException = BackendException.generateException(retrofitError, SubscribeFailure.class);
                    backendCallback.failure(backendException);
                }
            }
        });
    }

    //revoke APIs
    public BackendResponse<Object, Object> revokeSync() throws BackendException
    {
        try {
            // Revokes the token sent in the header; the local mToken is not cleared, so call
            // resetToken afterwards if needed.
            return mNcsAuthService.revokeSync(mToken.tokenHeader());
        }
        catch (RetrofitError retrofitError)
        {
            throw BackendException.generateException(retrofitError, RevokeFailure.class);
        }
    }

    public void revokeAsync(final BackendCallback<BackendResponse<Object, Object>> backendCallback)
    {
        mNcsAuthService.revokeAsync(mToken.tokenHeader(), new Callback<BackendResponse<Object, Object>>()
        {
            @Override
            public void success(BackendResponse<Object, Object> backendResponse, Response response)
            {
                if (backendCallback != null)
                {
                    backendCallback.success(backendResponse, response);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError)
            {
                if (backendCallback != null)
                {
                    BackendException backendException = BackendException.generateException(retrofitError, RevokeFailure.class);
                    backendCallback.failure(backendException);
                }
            }
        });
    }

    //change password
    public BackendResponse<Object, Object> changePasswordSync( String oldPwd,
                                                              String newPwd,
                                                              String conPwd) throws BackendException {
        try
        {
            // The old, new and confirmation passwords all go to the server as given, with the
            // current token header.
            ChangePasswordRequest changePasswordRequest = new ChangePasswordRequest(oldPwd, newPwd, conPwd);
            return mNcsAuthService.changePasswordSync(mToken.tokenHeader(), changePasswordRequest);
        }
        catch (RetrofitError retrofitError)
        {
            throw BackendException.generateException(retrofitError, ChangePasswordFailure.class);
        }
    }

    public void changePasswordAsync( String oldPwd,
                                     String newPwd,
                                     String conPwd,
                                     final BackendCallback<BackendResponse<Object, Object>> backendCallback) {
        // Same request and header as changePasswordSync, with errors delivered as
        // ChangePasswordFailure exceptions.
        ChangePasswordRequest changePasswordRequest = new ChangePasswordRequest(oldPwd, newPwd, conPwd);
        mNcsAuthService.changePasswordAsync(mToken.tokenHeader(), changePasswordRequest,
            new Callback<BackendResponse<Object, Object>>() {
                @Override
                public void success(BackendResponse<Object, Object> backendResponse, Response response) {
                    if (backendCallback != null) {
                        backendCallback.success(backendResponse, response);
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    if (backendCallback != null) {
                        BackendException backendException = BackendException.generateException(retrofitError, ChangePasswordFailure.class);
                        backendCallback.failure(backendException);
                    }
                }
            });
    }

    //renew password
    public BackendResponse<Object, Object> renewPasswordSync(String email) throws BackendException {
        try
        {
            // Needs no token header, so it can be called before any login.
            RenewPasswordRequest renewPasswordRequest = new RenewPasswordRequest(email);
            return mNcsAuthService.renewPasswordSync(renewPasswordRequest);
        }
        catch (RetrofitError retrofitError)
        {
            throw BackendException.generateException(retrofitError, RenewPasswordFailure.class);
        }
    }

    public void renewPasswordAsync( String email,
                                    final BackendCallback<BackendResponse<Object, Object>> backendCallback) {
        // Like renewPasswordSync, the request carries only the email and no token header.
        RenewPasswordRequest renewPasswordRequest = new RenewPasswordRequest(email);
        mNcsAuthService.renewPasswordAsync(renewPasswordRequest,
            new Callback<BackendResponse<Object, Object>>() {
                @Override
                public void success(BackendResponse<Object, Object> backendResponse, Response response) {
                    if (backendCallback != null) {
                        backendCallback.success(backendResponse, response);
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    if (backendCallback != null) {
                        BackendException backendException = BackendException.generateException(retrofitError, RenewPasswordFailure.class);
                        backendCallback.failure(backendException);
                    }
                }
            });
    }
}
