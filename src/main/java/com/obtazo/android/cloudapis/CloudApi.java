/*
 * Wraps two backend clients behind one process-wide instance: an auth API for registration, login,
 * subscription, revocation and password changes, and a storage API for files, collections and
 * shares. Both are built around one OkHttpClient, so timeout changes made here reach both. Login
 * and subscription pass state between them: a successful authorize stores its token in the auth
 * API, and a successful subscribe sets the storage API's endpoint and token. Within this class,
 * storage calls only get their endpoint and token through subscribe. Every wrapper except
 * authorize and register sends failures through checkUnauthorize, which clears the auth token on
 * an unauthorized error before the caller sees it.
 */
package com.obtazo.android.cloudapis;

import android.content.Context;

import com.obtazo.android.cloudapis.apis.NcsAuthApi;
import com.obtazo.android.cloudapis.apis.StorageApi;
import com.obtazo.android.cloudapis.exception.BackendErrorCode;
import com.obtazo.android.cloudapis.exception.BackendErrorType;
import com.obtazo.android.cloudapis.exception.BackendException;
import com.obtazo.android.cloudapis.model.base.ActionInfo;
import com.obtazo.android.cloudapis.model.base.BackendResponse;
import com.obtazo.android.cloudapis.model.base.CollectionFileData;
import com.obtazo.android.cloudapis.model.base.CollectionInfo;
import com.obtazo.android.cloudapis.model.base.CountInfo;
import com.obtazo.android.cloudapis.model.base.FileInfo;
import com.obtazo.android.cloudapis.model.base.RegisterInfo;
import com.obtazo.android.cloudapis.model.base.ShareInfo;
import com.obtazo.android.cloudapis.model.base.SubscriptionInfo;
import com.obtazo.android.cloudapis.model.base.Token;
import com.obtazo.android.cloudapis.utils.ProgressListener;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.client.Response;

public class CloudApi {
	
	/**
	 * Public base address constant; the APIs in this class are not given it here and instead take
	 * their endpoints from setNcsAuthEndpoint and from the subscription response.
	 */
	public final static String NERO_BIU_BACKEND_SERVER = "https://services.backend.example";
	
	/**
	 * Timeouts in seconds, applied once to the shared client in the constructor; setTimeout can
	 * later replace the read and write values but never the connect value.
	 */
	public static final int CONNECT_TIME_OUT_SECOND = 20; 
	public static final int READ_TIME_OUT_SECOND = 20;
	public static final int WRITE_TIME_OUT_SECOND = 20;

	/**
	 * Stays null until setContext is called; only registration with marketing consent refuses to
	 * run without it.
	 */
	private Context mContext = null;
	/**
	 * The single HTTP client handed to both APIs, so a timeout set on it changes both at once.
	 */
	private OkHttpClient mOkHttpClient = null;
	
	/**
	 * Holds the auth token; setNcsToken fills it after login and checkUnauthorize resets it after
	 * any unauthorized failure, including failures from storage calls.
	 */
	private NcsAuthApi mNcsAuthApi = null;
	/**
	 * Gets its endpoint and token only through setStorageInfo in this class, so storage calls
	 * depend on a prior successful subscribe.
	 */
	private StorageApi mStorageApi = null;
	
	/**
	 * Cancel flags for callers to poll; bInterrupt is set by cancelAll and setCancel, while
	 * bDownloadInterrupt is a separate flag that cancelAll does not touch.
	 */
	private AtomicBoolean bInterrupt = new AtomicBoolean(false);
	private AtomicBoolean bDownloadInterrupt = new AtomicBoolean(false);
	

	/**
	 * Private so that the holder below is the only place an instance is made; the client is
	 * configured before the two APIs are built so both receive the timed-out client.
	 */
	private CloudApi() {
		mOkHttpClient = new OkHttpClient();
		mOkHttpClient.setConnectTimeout(CONNECT_TIME_OUT_SECOND, TimeUnit.SECONDS);
		mOkHttpClient.setReadTimeout(READ_TIME_OUT_SECOND, TimeUnit.SECONDS);
		mOkHttpClient.setWriteTimeout(WRITE_TIME_OUT_SECOND, TimeUnit.SECONDS);
		mNcsAuthApi = new NcsAuthApi(mOkHttpClient);
		mStorageApi = new StorageApi(mOkHttpClient);
	}
	
	/**
	 * Holder idiom: INSTANCE is created when this nested class is first initialised, which the JVM
	 * does once and under its class-initialisation lock, so the singleton is lazy and built
	 * exactly once even with concurrent first calls.
	 */
	private static class SingletonHolder {
		  private static final CloudApi INSTANCE = new CloudApi();
	}

	/**
	 * Every caller shares this instance, so tokens, endpoints, context and cancel flags set by one
	 * caller are seen by all.
	 */
	public static CloudApi getInstance() {
	    return  SingletonHolder.INSTANCE;
	}
	
	/**
	 * Stored for later registration calls; the instance is process-wide, so the context passed
	 * here lives as long as the singleton does.
	 */
	public void setContext(Context context) {
		mContext = context;
	}
	
	/**
	 * Changes read and write timeouts only; for example setTimeout(60) gives reads and writes 60
	 * seconds while connecting keeps the 20-second limit.
	 */
	public void setTimeout(int second){
		mOkHttpClient.setReadTimeout(second, TimeUnit.SECONDS);
		mOkHttpClient.setWriteTimeout(second, TimeUnit.SECONDS);
	}
	
    /**
     * Sets only the general cancel flag; a download cancel must be requested separately through
     * setDownloadExCancel.
     */
    public void  cancelAll() {
    	setCancel(true);
    }
	
	public void setNcsAuthEndpoint(String endpoint) {
		this.mNcsAuthApi.setEndpoint(endpoint);
	}
	
	/**
	 * Replaces the auth token directly, for callers that already hold one and skip authorize.
	 */
	public void setNcsAuthToken(BackendToken token) {
		this.mNcsAuthApi.setToken(token);
	}
	
	/**
	 * Returns whatever token the storage API currently holds, which after a successful subscribe
	 * is the one built from the subscription's token type and access token.
	 */
	public BackendToken getStorageToken(){ 
		return this.mStorageApi.getToken();
	}
	
	/**
	 * Checks the marketing case first: with bMarketing true and no context set, it throws an
	 * Invalid_Context error of type Unexpected without contacting the server. Failures from the
	 * server are not passed through checkUnauthorize here.
	 */
	public BackendResponse<Object, RegisterInfo> registerSync(String userName, String password, String langcode, boolean bMarketing) throws BackendException{
		if (bMarketing && mContext == null) {
			throw new BackendException(BackendErrorType.Unexpected, BackendErrorCode.Invalid_Context, "", null);
		}
		return mNcsAuthApi.registerSync(userName, password, langcode,  bMarketing, mContext);
	}
	
	/**
	 * The early failure only fires when a callback is supplied; with a null callback and a missing
	 * context the request still goes to the auth API, with the null context.
	 */
	public void registerAsync(String userName, String password, String langcode, boolean bMarketing, BackendCallback<BackendResponse<Object, RegisterInfo>> backendCallback) {
		if (bMarketing && mContext == null && backendCallback != null) {
			backendCallback.failure(new BackendException(BackendErrorType.Unexpected, BackendErrorCode.Invalid_Context, "", null));
			return;
		}
		mNcsAuthApi.registerAsync(userName, password, langcode, bMarketing, mContext, backendCallback);		
	}
	
	/**
	 * Stores the returned token in the auth API before handing the response back, so the next auth
	 * call is already authorised. If the call throws, no token is stored and the exception is not
	 * checked for unauthorized.
	 */
	public BackendResponse<Object, Token> authorizeSync(String clientId, String username, String password) throws BackendException {
		BackendResponse<Object, Token> tokenResponse = mNcsAuthApi.authorizeSync(clientId, username, password);
		setNcsToken(tokenResponse);
		return tokenResponse;
	}
	
	/**
	 * Wraps the caller's callback so the token is stored before the caller's success runs; a
	 * caller that chains subscribe from inside its success therefore already has the token in
	 * place.
	 */
	public void authorizeAsync(String clientId, String username, String password, final BackendCallback<BackendResponse<Object, Token>> backendCallback) {
		mNcsAuthApi.authorizeAsync(clientId, username, password, new BackendCallback<BackendResponse<Object, Token>>() {
			@Override
			public void success(BackendResponse<Object, Token> tokenResponse, Response httpResponse) {
				setNcsToken(tokenResponse);
				if (backendCallback != null) {
					backendCallback.success(tokenResponse, httpResponse);
				}
			}

			@Override
			public void failure(BackendException e) {
				if (backendCallback != null) {
					backendCallback.failure(e);
				}
			}
		});
	}
	
	/**
	 * Builds a BackendToken from the response data; a null response or null data leaves the
	 * current auth token unchanged rather than clearing it.
	 */
	private void setNcsToken(BackendResponse<Object, Token> tokenResponse) {
		if (tokenResponse != null) {
			Token token = tokenResponse.getData();
			if (token != null) {
				mNcsAuthApi.setToken(new BackendToken(token));
			}
		}
	}
	
	
	/**
	 * On success the storage endpoint and token are set before returning, so storage calls can
	 * follow at once; on failure the auth token is reset if the error is unauthorized and the
	 * exception is rethrown.
	 */
	public BackendResponse<Object, SubscriptionInfo> subScribeSync() throws BackendException{
		try {
			BackendResponse<Object, SubscriptionInfo> response = mNcsAuthApi.subScribeSync();
			setStorageInfo(response);
			return response;
		} catch (BackendException e) {
			checkUnauthorize(e);
			throw e;
		}
	}
	
	/**
	 * Order matters: setStorageInfo runs before the caller's success, and checkUnauthorize before
	 * the caller's failure, so the caller always sees updated state.
	 */
	public void subscribeAsync(final BackendCallback<BackendResponse<Object, SubscriptionInfo>> backendCallback) {
		mNcsAuthApi.subScribeAsync(new BackendCallback<BackendResponse<Object, SubscriptionInfo>>() {

			@Override
			public void success(BackendResponse<Object, SubscriptionInfo> tokenResponse, Response httpResponse) {
				setStorageInfo(tokenResponse);
				
				if (backendCallback != null) {
					backendCallback.success(tokenResponse, httpResponse);
				}
			}

			@Override
			public void failure(BackendException e) {
				checkUnauthorize(e);

				if (backendCallback != null) {
					backendCallback.failure(e);
				}
			}
		});
	}
	
	/**
	 * Takes the API host and a token from the subscription's token type and access token; with a
	 * null response or null data the storage API keeps its previous endpoint and token.
	 */
	private  void setStorageInfo(BackendResponse<Object, SubscriptionInfo> response){
		if (response != null) {
			SubscriptionInfo info = response.getData();
			if (info != null) {
				mStorageApi.setEndpoint(info.getApi_host());
				mStorageApi.setToken(new BackendToken(info.getToken_type(), info.getAccess_token()));
			}
		}
	}
	
	/**
	 * A failed revoke that comes back unauthorized still clears the auth token locally before the
	 * exception reaches the caller.
	 */
	public BackendResponse<Object, Object> revokeSync() throws BackendException {
		try{  
			 return mNcsAuthApi.revokeSync();
		}catch(BackendException e){
			checkUnauthorize(e);
			throw e;
		}
	}
	
	/**
	 * Success is passed through unchanged; only the failure path touches shared state, through
	 * checkUnauthorize.
	 */
	public void revokeAsync(final BackendCallback<BackendResponse<Object, Object>> backendCallback) {
		mNcsAuthApi.revokeAsync(new BackendCallback<BackendResponse<Object, Object>>() {
			@Override
			public void success(BackendResponse<Object, Object> tokenResponse, Response httpResponse) {
				if (backendCallback != null) {
					backendCallback.success(tokenResponse, httpResponse);
				}
			}

			@Override
			public void failure(BackendException e) {
				checkUnauthorize(e);

				if (backendCallback != null) {
					backendCallback.failure(e);
				}
			}
		});
	}

	/**
	 * Same pattern as revoke: the exception is rethrown after any unauthorized token reset.
	 */
	public BackendResponse<Object, Object> changePasswordSync(String userName, String oldPassword, String newPassword) throws BackendException {
		try {  
			return mNcsAuthApi.changePasswordSync(userName, oldPassword, newPassword);
		}catch(BackendException e){
			checkUnauthorize(e);
			throw e;
		}
	}

	/**
	 * Forwards both outcomes to the caller, with the auth token reset first on an unauthorized
	 * failure.
	 */
	public void changePasswordAsync(String userName, String oldPassword, String newPassword, final BackendCallback<BackendResponse<Object, Object>> backendCallback) {
		mNcsAuthApi.changePasswordAsync(userName, oldPassword, newPassword, new BackendCallback<BackendResponse<Object, Object>>() {
			@Override
			public void success(BackendResponse<Object, Object> tokenResponse, Response httpResponse) {
				if (backendCallback != null) {
					backendCallback.success(tokenResponse, httpResponse);
				}
			}

			@Override
			public void failure(BackendException e) {
				checkUnauthorize(e);

				if (backendCallback != null) {
					backendCallback.failure(e);
				}
			}
		});
	}
	
	/**
	 * Unlike the other sync wrappers, a failure is not rethrown: after the unauthorized check the
	 * method returns null, so callers must treat null as failure.
	 */
	public BackendResponse<Object, Object> renewPasswordSync(String username) throws BackendException {
		try {  
			 return mNcsAuthApi.renewPasswordSync(username);
		}catch(BackendException e){
			checkUnauthorize(e);
			return null;
		}
	}
	
	/**
	 * The async variant reports failures through the callback as usual, so it behaves differently
	 * from renewPasswordSync on error.
	 */
	public void renewPasswordAsync(String username, final BackendCallback<BackendResponse<Object, Object>> backendCallback) {
		mNcsAuthApi.renewPasswordAsync(username, new BackendCallback<BackendResponse<Object, Object>>() {
			@Override
			public void success(BackendResponse<Object, Object> tokenResponse, Response httpResponse) {
				if (backendCallback != null) {
					backendCallback.success(tokenResponse, httpResponse);
				}
			}

			@Override
			public void failure(BackendException e) {
				checkUnauthorize(e);

				if (backendCallback != null) {
					backendCallback.failure(e);
				}
			}
		});
	}
	
	/**
	 * Storage sync wrappers all share this shape: call the storage API, and on a BackendException
	 * reset the auth token when the code is UnAuthorized, then rethrow the same exception.
	 */
	public BackendResponse<Object, FileInfo> getFileSync(String fileId) throws BackendException{
		try {
			return this.mStorageApi.getFileSync(fileId);
		} catch (BackendException e) {
			checkUnauthorize(e);
			throw e;
		}
	}
	
	/**
	 * Storage async wrappers all share this shape: success is forwarded unchanged, failure first
	 * runs checkUnauthorize, and a null caller callback silently drops the result.
	 */
	public void getFileAsync(String fileId, final BackendCallback<BackendResponse<Object, FileInfo>> backendCallback){
		this.mStorageApi.getFileAsync(fileId,  new BackendCallback<BackendResponse<Object, FileInfo>>(){

			@Override
			public void success(BackendResponse<Object, FileInfo> response,
					Response httpResponse) {
				if(backendCallback != null){
					backendCallback.success(response, httpResponse);
				}
			
			}

			@Override
			public void failure(BackendException e) {
				checkUnauthorize(e);
				if(backendCallback != null){
					backendCallback.failure(e);
				}
			}
			
		});
	}
	
	/**
	 * Paging and sort arguments are boxed types passed through as given, so null values reach the
	 * storage API unchanged; the response carries a CountInfo alongside the file list.
	 */
	public BackendResponse<CountInfo, List<FileInfo>> listFilesSync(String parentId, Integer offset, Integer limit,
			Boolean descending, String orderField, String sort) throws BackendException{
		try{
			return this.mStorageApi.listFilesSync(parentId, offset, limit, descending, orderField, sort);
		} catch (BackendException e) {
			checkUnauthorize(e);
			throw e;
		}
		
	}
	
	public void listFilesASync(String parentId, Integer offset, Integer limit,
			Boolean descending, String orderField, String sort,  final BackendCallback<BackendResponse<CountInfo, List<FileInfo>>> backendCallback){
		this.mStorageApi.listFilesAsync(parentId, offset, limit, descending, orderField, sort, new BackendCallback<BackendResponse<CountInfo, List<FileInfo>>>(){
			@Override
			public void success(BackendResponse<CountInfo, List<FileInfo>> response, Response httpResponse) {
				if(backendCallback != null){
					backendCallback.success(response, httpResponse);
				}
			}
			@Override
			public void failure(BackendException e) {
				checkUnauthorize(e);
				if(backendCallback != null){
					backendCallback.failure(e);
				}
			}
		});
	}
	
	/**
	 * Builds a two-key criteria map; for example name "a.jpg" with parentId "p1" gives
	 * {name=a.jpg, parentid=p1}. A null parentId is stored as a null value, since HashMap accepts
	 * null values.
	 */
	public BackendResponse<Object, FileInfo> searchFileByNameSync(String name, String parentId) throws BackendException{
		try{
			HashMap<String, String> criteria = new HashMap<String, String>();  
			criteria.put("name", name);  
			criteria.put("parentid", parentId);  
			return this.mStorageApi.searchFileByCriteriaSync(criteria);
		} catch (BackendException e) {
			checkUnauthorize(e);
			throw e;
		}
	}
	
	/**
	 * Builds the same map outside any try block; criteria construction cannot raise a
	 * BackendException, so failures arrive only through the callback.
	 */
	public void searchFileByNameAsync(String name, String parentId, final BackendCallback<BackendResponse<Object, FileInfo>> backendCallback){
		HashMap<String, String> criteria = new HashMap<String, String>();  
		criteria.put("name", name);  
		criteria.put("parentid", parentId);  
		this.mStorageApi.searchFileByCriteriaAsync(criteria, new BackendCallback<BackendResponse<Object, FileInfo>>(){
			@Override
			public void success(BackendResponse<Object, FileInfo> response, Response httpResponse) {
				if(backendCallback != null){
					backendCallback.success(response, httpResponse);
				}
			}
			@Override
			public void failure(BackendException e) {
				checkUnauthorize(e);
				if(backendCallback != null){
					backendCallback.failure(e);
				}
			}
		});
	}
	
	/**
	 * Same lookup as by name, but keyed on fileid instead of name, with parentid alongside it.
	 */
	public BackendResponse<Object, FileInfo> searchFileByIdSync(String fileId, String parentId) throws BackendException{
		try{
			HashMap<String, String> criteria = new HashMap<String, String>();  
			criteria.put("fileid", fileId);  
			criteria.put("parentid", parentId);  
			return this.mStorageApi.searchFileByCriteriaSync(criteria);
		} catch (BackendException e) {
			checkUnauthorize(e);
			throw e;
		}
	}
	
	/**
	 * Criteria keys match searchFileByIdSync, so both variants send identical requests for the
	 * same arguments.
	 */
	public void searchFileByIdAsync(String fileId, String parentId, final BackendCallback<BackendResponse<Object, FileInfo>> backendCallback){
		HashMap<String, String> criteria = new HashMap<String, String>();  
		criteria.put("fileid", fileId);  
		criteria.put("parentid", parentId);  
		this.mStorageApi.searchFileByCriteriaAsync(criteria, new BackendCallback<BackendResponse<Object, FileInfo>>(){
			@Override
			public void success(BackendResponse<Object, FileInfo> response, Response httpResponse) {
				if(backendCallback != null){
					backendCallback.success(response, httpResponse);
				}
			}
			@Override
			public void failure(BackendException e) {
				checkUnauthorize(e);
				if(backendCallback != null){
					backendCallback.failure(e);
				}
			}
		});
	}
	
	/**
	 * Free-text search with paging; like listFilesSync the response pairs a count with the page of
	 * files.
	 */
	public BackendResponse<CountInfo, List<FileInfo>> searchFileSync(String q, Integer offset, Integer limit,
			Boolean descending, String parentId) throws BackendException{
		try{
			return this.mStorageApi.searchFileSync(q, offset, limit, descending, parentId);
		}catch(BackendException e){
			checkUnauthorize(e);
			throw e;
		}
	}
	
	public void searchFileAsync(String q, Integer offset, Integer limit,
			Boolean descending, String parentId, final BackendCallback<BackendResponse<CountInfo, List<FileInfo>>> backendCallback){
		this.mStorageApi.searchFileAsync(q, offset, limit, descending, parentId, new BackendCallback<BackendResponse<CountInfo, List<FileInfo>>>(){
			@Override
			public void success(BackendResponse<CountInfo, List<FileInfo>> response, Response httpResponse) {
				if(backendCallback != null){
					backendCallback.success(response, httpResponse);
				}
			}
			@Override
			public void failure(BackendException e) {
				checkUnauthorize(e);
				if(backendCallback != null){
					backendCallback.failure(e);
				}
			}
		});
	}
	
	/**
	 * All file metadata, including both hashes, key, size and the tmp flag, is passed through
	 * unchanged.
	 */
	public BackendResponse<Object, FileInfo> createFileSync(String parentId, Boolean conflict, String name, String
            hash512, String hash256, String key, Long size, Boolean tmp) throws BackendException{
		try{
			return this.mStorageApi.createFileSync(parentId, conflict, name, hash512, hash256, key, size, tmp);
		}catch(BackendException e){
			checkUnauthorize(e);
			throw e;
		}
	}
	
	public void createFileAsync(String parentId, Boolean conflict, String name, String
            hash512, String hash256, String key, Long size, Boolean tmp, final BackendCallback<BackendResponse<Object, FileInfo>> backendCallback){
		this.mStorageApi.createFileAsync(parentId, conflict, name, hash512, hash256, key, size, tmp, new BackendCallback<BackendResponse<Object, FileInfo>>(){
			@Override
			public void success(BackendResponse<Object, FileInfo> response, Response httpResponse) {
				if(backendCallback != null){
					backendCallback.success(response, httpResponse);
				}
			}
			@Override
			public void failure(BackendException e) {
				checkUnauthorize(e);
				if(backendCallback != null){
					backendCallback.failure(e);
				}
			}
		});
	}
	
    /**
     * Returns the raw response with untyped data; an unauthorized failure clears the auth token
     * before the rethrow.
     */
    public BackendResponse<Object, Object> deleteFileSync(String fileId) throws BackendException{
    	try{
			return this.mStorageApi.deleteFileSync(fileId); 
    	}catch(BackendException e){
			checkUnauthorize(e);
			throw e;
		}
	}

	public void deleteFileAsync(String fileId, final BackendCallback<BackendResponse<Object, Object>> backendCallback){
		this.mStorageApi.deleteFileAsync(fileId, new BackendCallback<BackendResponse<Object, Object>>(){
			@Override
			public void success(BackendResponse<Object, Object> response, Response httpResponse) {
				if(backendCallback != null){
					backendCallback.success(response, httpResponse);
				}
			}
			@Override
			public void failure(BackendException e) {
				checkUnauthorize(e);
				if(backendCallback != null){
					backendCallback.failure(e);
				}
			}
		});;
	}
	
	/**
	 * Takes both the current and the new parent ids, and returns the resulting file info on
	 * success.
	 */
	public BackendResponse<Object, FileInfo> moveFileSync(String id, String parentId, String nparentId) throws BackendException{
		try{
			return this.mStorageApi.moveFileSync(id, parentId, nparentId);
    	}catch(BackendException e){
			checkUnauthorize(e);
			throw e;
		}
	}
	
	public void moveFileAsync(String id, String parentId, String nparentId, final BackendCallback<BackendResponse<Object, FileInfo>> backendCallback){
		this.mStorageApi.moveFileAsync(id, parentId, nparentId, new BackendCallback<BackendResponse<Object, FileInfo>>(){
			@Override
			public void success(BackendResponse<Object, FileInfo> response, Response httpResponse) {
				if(backendCallback != null){
					backendCallback.success(response, httpResponse);
				}
			}
			@Override
			public void failure(BackendException e) {
				checkUnauthorize(e);
				if(backendCallback != null){
					backendCallback.failure(e);
				}
			}
		});
	}
	
	/**
	 * The progress listener is passed straight to the storage API; any reporting happens there,
	 * not in this wrapper.
	 */
	public BackendResponse<Object, Object> uploadFileSync(String parentId, File file, String p_fileId, ProgressListener progressListener) throws BackendException {
		try{
			return this.mStorageApi.uploadFileSync(parentId, file, p_fileId, progressListener);
    	}catch(BackendException e){
			checkUnauthorize(e);
			throw e;
		}
	}
	
	public void  uploadFileAsync(String parentId, File file, String p_fileId, ProgressListener progressListener, final BackendCallback<BackendResponse<Object, Object>> backendCallback){
		 this.mStorageApi.uploadFileAsync(parentId, file, p_fileId, progressListener, new BackendCallback<BackendResponse<Object, Object>>(){
			 	
				@Override
				public void success(BackendResponse<Object, Object> response,Response httpResponse) {
					if(backendCallback != null){
						backendCallback.success(response, httpResponse);
					}
				}

				@Override
				public void failure(BackendException e) {
					checkUnauthorize(e);
					if(backendCallback != null){
						backendCallback.failure(e);
					}
				}
			});
	}
	
	/**
	 * Has no return value and no async counterpart in this class; the target file and listener go
	 * to the storage API as given.
	 */
	public void downloadFileSync(String fileId, File file, ProgressListener progressListener) throws BackendException {
		try{
			 this.mStorageApi.downloadFileSync(fileId, file, progressListener);
    	}catch(BackendException e){
			checkUnauthorize(e);
			throw e;
		}
	}
	
	/**
	 * Pages through one collection's files by id, with the same count-plus-list response shape as
	 * file listing.
	 */
	public BackendResponse<CountInfo, List<FileInfo>> getCollectionSync(String clId, Integer offset, Integer limit,
			String orderField, String sort) throws BackendException {
		try{
			return this.mStorageApi.getCollectionSync(clId, offset, limit, orderField, sort);
    	}catch(BackendException e){
			checkUnauthorize(e);
			throw e;
		}
	}
	
	public void  getCollectionAsync(String clId, Integer offset, Integer limit,
			String orderField, String sort, final BackendCallback<BackendResponse<CountInfo, List<FileInfo>>> backendCallback){
		 this.mStorageApi.getCollectionAsync(clId, offset, limit, orderField, sort, new BackendCallback<BackendResponse<CountInfo, List<FileInfo>>>(){

				@Override
				public void success(BackendResponse<CountInfo, List<FileInfo>> response,
						Response httpResponse) {
					if(backendCallback != null){
						backendCallback.success(response, httpResponse);
					}
				}

				@Override
				public void failure(BackendException e) {
					checkUnauthorize(e);
					if(backendCallback != null){
						backendCallback.failure(e);
					}
				}
			});
	
	}
	
	/**
	 * Sync only; there is no async variant of this listing in this class.
	 */
	public BackendResponse<CountInfo, List<FileInfo>> listCollectionSync(String parentId, Integer offset, Integer limit) throws BackendException{
		try{
			return this.mStorageApi.listCollectionSync(parentId, offset, limit);
    	}catch(BackendException e){
			checkUnauthorize(e);
			throw e;
		}
	}
	
	/**
	 * Sends the media id, title and file list for the new collection and returns the created
	 * collection's info.
	 */
	public BackendResponse<Object, CollectionInfo> createCollectionSync(String mediaId, String title, List<CollectionFileData> backupCollections) throws BackendException {
		try{
			 return this.mStorageApi.createCollectionSync(mediaId, title, backupCollections);
    	}catch(BackendException e){
			checkUnauthorize(e);
			throw e;
		}
	}
	
	public void createCollectionAsync(String mediaId, String title, List<CollectionFileData> backupCollections, final BackendCallback<BackendResponse<Object, CollectionInfo>> backendCallback){
		this.mStorageApi.createCollectionAsync(mediaId, title, backupCollections, new BackendCallback<BackendResponse<Object, CollectionInfo>>(){
				
			@Override
			public void success(BackendResponse<Object, CollectionInfo> response,
					Response httpResponse) {
				if(backendCallback != null){
					backendCallback.success(response, httpResponse);
				}
			}

			@Override
			public void failure(BackendException e) {
				checkUnauthorize(e);
				if(backendCallback != null){
					backendCallback.failure(e);
				}
			}
		});
	}
	
	public BackendResponse<Object, Object> deleteCollectionSync(String clId) throws BackendException {
		try{
			return this.mStorageApi.deleteCollectionSync(clId); 
    	}catch(BackendException e){
			checkUnauthorize(e);
			throw e;
		}
	}
	
	public void deleteCollectionAsync(String clId,  final BackendCallback<BackendResponse<Object, Object>> backendCallback){
		this.mStorageApi.deleteCollectionAsync(clId, new BackendCallback<BackendResponse<Object, Object>>(){
			@Override
			public void success(BackendResponse<Object, Object> response, Response httpResponse) {
				if(backendCallback != null){
					backendCallback.success(response, httpResponse);
				}
			}
			@Override
			public void failure(BackendException e) {
				checkUnauthorize(e);
				if(backendCallback != null){
					backendCallback.failure(e);
				}
			}
		});
	}
	
	/**
	 * Unlike the other list calls, the response meta is typed Object rather than CountInfo.
	 */
	public BackendResponse<Object, List<FileInfo>> getShareSync(String shareId, Integer offset, Integer limit,
			String orderField, String sort) throws BackendException{
		try{
			return this.mStorageApi.getShareSync(shareId, offset, limit, orderField, sort);
    	}catch(BackendException e){
			checkUnauthorize(e);
			throw e;
		}
	}
	
	public void getShareAsync( String shareId, Integer offset, Integer limit,
			String orderField, String sort, final BackendCallback<BackendResponse<Object, List<FileInfo>>> backendCallback){
		this.mStorageApi.getShareAsync(shareId, offset, limit, orderField, sort,  new BackendCallback<BackendResponse<Object, List<FileInfo>>>(){

				@Override
				public void success(BackendResponse<Object, List<FileInfo>> response,
						Response httpResponse) {
					if(backendCallback != null){
						backendCallback.success(response, httpResponse);
					}
				}

				@Override
				public void failure(BackendException e) {
					checkUnauthorize(e);
					if(backendCallback != null){
						backendCallback.failure(e);
					}
				}
			});
	
	}
	
	public BackendResponse<CountInfo, List<FileInfo>> listShareSync(Integer offset, Integer limit) throws BackendException{
		try{
			return this.mStorageApi.listShareSync(offset, limit);
    	}catch(BackendException e){
			checkUnauthorize(e);
			throw e;
		}
	}
	
	public void listShareAsync(Integer offset, Integer limit, final BackendCallback<BackendResponse<CountInfo, List<FileInfo>>> backendCallback){
		this.mStorageApi.listShareAsync(offset, limit, new BackendCallback<BackendResponse<CountInfo, List<FileInfo>>>(){
				
			@Override
			public void success(BackendResponse<CountInfo, List<FileInfo>> response,
					Response httpResponse) {
				if(backendCallback != null){
					backendCallback.success(response, httpResponse);
				}
			}

			@Override
			public void failure(BackendException e) {
				checkUnauthorize(e);
				if(backendCallback != null){
					backendCallback.failure(e);
				}
			}
		});
	}
	
	/**
	 * Shares the given file ids with the given email addresses and returns the resulting
	 * ShareInfo.
	 */
	public BackendResponse<Object, ShareInfo> createShareSync(List<String> files, List<String> emails) throws BackendException {
		try{
			return this.mStorageApi.createShareSync(files, emails); 
    	}catch(BackendException e){
			checkUnauthorize(e);
			throw e;
		}
	}
	
	public void createShareAsync(List<String> files, List<String> emails, final BackendCallback<BackendResponse<Object, ShareInfo>> backendCallback){
		this.mStorageApi.createShareAsync(files, emails, new BackendCallback<BackendResponse<Object, ShareInfo>>(){
				
			@Override
			public void success(BackendResponse<Object, ShareInfo> response,
					Response httpResponse) {
				if(backendCallback != null){
					backendCallback.success(response, httpResponse);
				}
			}

			@Override
			public void failure(BackendException e) {
				checkUnauthorize(e);
				if(backendCallback != null){
					backendCallback.failure(e);
				}
			}
		});
	}
	
	public BackendResponse<Object, Object> deleteShareSync(String shareId) throws BackendException {
		try{
			return this.mStorageApi.deleteShareSync(shareId); 
    	}catch(BackendException e){
			checkUnauthorize(e);
			throw e;
		}
	}
	
	public void deleteShareAsync(String shareId, final BackendCallback<BackendResponse<Object, Object>> backendCallback){
		this.mStorageApi.deleteShareAsync(shareId,  new BackendCallback<BackendResponse<Object, Object>>(){
			@Override
			public void success(BackendResponse<Object, Object> response, Response httpResponse) {
				if(backendCallback != null){
					backendCallback.success(response, httpResponse);
				}
			}
			@Override
			public void failure(BackendException e) {
				checkUnauthorize(e);
				if(backendCallback != null){
					backendCallback.failure(e);
				}
			}
		});;
	}
	
	/**
	 * Returns a list of responses rather than one, each pairing ActionInfo meta with FileInfo
	 * data, for the adds and removes applied to the share.
	 */
	public List<BackendResponse<ActionInfo, FileInfo>> updateShareSync(String shareId, List<String> adds, List<String> removes) throws BackendException{
		try{
			return this.mStorageApi.updateShareSync(shareId, adds, removes);
    	}catch(BackendException e){
			checkUnauthorize(e);
			throw e;
		}
	}
	
	/**
	 * The callback is typed on the whole list, so the caller receives every per-item response in
	 * one success call.
	 */
	public void updateShareAsync(String shareId, List<String> adds, List<String> removes, final BackendCallback<List<BackendResponse<ActionInfo,FileInfo>>> backendCallback) {
		this.mStorageApi.updateShareAsync(shareId, adds, removes, new BackendCallback<List<BackendResponse<ActionInfo,FileInfo>>>() {

			@Override
			public void success(List<BackendResponse<ActionInfo, FileInfo>> response,
					Response httpResponse) {
				if(backendCallback != null){
					backendCallback.success(response, httpResponse);
				}
			}

			@Override
			public void failure(BackendException e) {
				checkUnauthorize(e);
				if(backendCallback != null){
					backendCallback.failure(e);
				}
			}

		});
	}
	
	/**
	 * Only the auth API token is reset; the storage token and endpoint stay as they were, even
	 * when the unauthorized error came from a storage call.
	 */
	private void checkUnauthorize(BackendException e) {
		if (e.getCode() == BackendErrorCode.UnAuthorized) {
			mNcsAuthApi.resetToken();
		}
	}
	
	/**
	 * Sets the general cancel flag read by getCancel; cancelAll calls this with true, and callers
	 * must pass false to clear it.
	 */
	public void setCancel(boolean bCancel) {
		synchronized(bInterrupt) {
			bInterrupt.set(bCancel);
		}
	}
	
	/**
	 * Reads the flag without locking; the AtomicBoolean still gives a current value across
	 * threads.
	 */
	public boolean getCancel() {
		return bInterrupt.get();
	}
	
	/**
	 * Controls only the download flag; neither cancelAll nor setCancel changes it.
	 */
	public void setDownloadExCancel(boolean bCancel) {
		bDownloadInterrupt.set(bCancel);
	}
	
	/**
	 * Reports the download flag, independent of getCancel.
	 */
	public boolean getDownloadExCancel() {
		return bDownloadInterrupt.get();
	}
	
}
