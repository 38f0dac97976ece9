/*
 * Retrofit declarations of the account service's HTTP calls: register, password renew, password
 * change, authorize, revoke and storage subscription. Every call exists twice on the same path.
 * The Sync form blocks and returns the parsed BackendResponse, and the Async form returns void and
 * delivers the result to a Callback. Calls marked with an Authorization header take a value like
 * the one BackendToken.tokenHeader builds.
 */
package com.obtazo.android.cloudapis.apis;

import com.obtazo.android.cloudapis.model.base.BackendResponse;
import com.obtazo.android.cloudapis.model.base.RegisterInfo;
import com.obtazo.android.cloudapis.model.base.SubscriptionInfo;
import com.obtazo.android.cloudapis.model.base.Token;
import com.obtazo.android.cloudapis.model.ncsauth.AuthorizeRequest;
import com.obtazo.android.cloudapis.model.ncsauth.ChangePasswordRequest;
import com.obtazo.android.cloudapis.model.ncsauth.RegisterRequest;
import com.obtazo.android.cloudapis.model.ncsauth.RenewPasswordRequest;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.POST;

/**
 * @Description: ncsauth RESTful API
 */
public interface INcsAuthService {

    /**
     * Sent with only a body and no Authorization header, like renew and authorize.
     */
    @POST("/api/v1/auth/ncs/register")
    BackendResponse<Object, RegisterInfo> registerSync(@Body RegisterRequest body);

    @POST("/api/v1/auth/ncs/register")
    void registerAsync(@Body RegisterRequest body, Callback<BackendResponse<Object, RegisterInfo>> callback);

    @POST("/api/v1/auth/ncs/passwordrenew")
    BackendResponse<Object, Object> renewPasswordSync(@Body RenewPasswordRequest body);

    @POST("/api/v1/auth/ncs/passwordrenew")
    void renewPasswordAsync(@Body RenewPasswordRequest body, Callback<BackendResponse<Object, Object>> callback);

    /**
     * Unlike renew, changing a password needs the Authorization header as well as the request
     * body.
     */
    @POST("/api/v1/auth/ncs/passwordchange")
    BackendResponse<Object, Object> changePasswordSync(@Header("Authorization") String authorization,   @Body ChangePasswordRequest body);

    @POST("/api/v1/auth/ncs/passwordchange")
    void changePasswordAsync(@Header("Authorization") String authorization,   @Body ChangePasswordRequest body, Callback<BackendResponse<Object, Object>> callback);

    /**
     * The returned Token gives the type and access token that the BackendToken(Token) constructor
     * reads.
     */
    @POST("/api/v1/auth/ncs/authorize")
    BackendResponse<Object, Token> authorizeSync(@Body AuthorizeRequest body);

    @POST("/api/v1/auth/ncs/authorize")
    void authorizeAsync(@Body AuthorizeRequest body, Callback<BackendResponse<Object, Token>> callback);

    /**
     * Revoke sends only the Authorization header and no body.
     */
    @POST("/api/v1/auth/ncs/revoke")
    BackendResponse<Object, Object> revokeSync(@Header("Authorization") String authorization);

    @POST("/api/v1/auth/ncs/revoke")
    void revokeAsync(@Header("Authorization") String authorization, Callback<BackendResponse<Object, Object>> callback);

    /**
     * The subscription call uses a different path prefix, and Retrofit still resolves it against
     * the endpoint the adapter was built with.
     */
    @POST("/api/v1/subscriptions/storage/auth")
    BackendResponse<Object, SubscriptionInfo> subscribeSync(@Header("Authorization") String authorization);

    @POST("/api/v1/subscriptions/storage/auth")
    void subscribeAsync(@Header("Authorization") String authorization, Callback<BackendResponse<Object, SubscriptionInfo>> callback);
}
