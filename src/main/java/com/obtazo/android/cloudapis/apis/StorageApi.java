/*
 * Wraps a Retrofit storage service with file, collection and share operations. Most are offered
 * twice: as a blocking call that returns the parsed BackendResponse or throws BackendException,
 * and as a callback call that reports through BackendCallback. Every request sends the header
 * built from one shared BackendToken, and all but uploadFileAsync go through one shared
 * BackendEndpoint that the service reads for its base URL. Blocking upload and download point that
 * endpoint at a signed URL and then restore the base URI saved by setEndpoint, which is why the
 * other calls reset the endpoint before sending. Retrofit errors are turned into BackendException,
 * with a failure type chosen for each operation.
 */
package com.obtazo.android.cloudapis.apis;

import android.text.TextUtils;

import com.obtazo.android.cloudapis.BackendCallback;
import com.obtazo.android.cloudapis.BackendEndpoint;
import com.obtazo.android.cloudapis.BackendToken;
import com.obtazo.android.cloudapis.exception.BackendErrorCode;
import com.obtazo.android.cloudapis.exception.BackendErrorType;
import com.obtazo.android.cloudapis.exception.BackendException;
import com.obtazo.android.cloudapis.model.base.ActionInfo;
import com.obtazo.android.cloudapis.model.base.BackendResponse;
import com.obtazo.android.cloudapis.model.base.CollectionFileData;
import com.obtazo.android.cloudapis.model.base.CollectionInfo;
import com.obtazo.android.cloudapis.model.base.CountInfo;
import com.obtazo.android.cloudapis.model.base.FileInfo;
import com.obtazo.android.cloudapis.model.base.ShareInfo;
import com.obtazo.android.cloudapis.model.collection.CreateCollectionFailure;
import com.obtazo.android.cloudapis.model.collection.CreateCollectionRequest;
import com.obtazo.android.cloudapis.model.collection.DeleteCollectionFailure;
import com.obtazo.android.cloudapis.model.collection.DeleteCollectionRequest;
import com.obtazo.android.cloudapis.model.collection.GetCollectionFailure;
import com.obtazo.android.cloudapis.model.collection.GetCollectionRequest;
import com.obtazo.android.cloudapis.model.collection.ListCollectionFailure;
import com.obtazo.android.cloudapis.model.collection.ListCollectionRequest;
import com.obtazo.android.cloudapis.model.file.CreateFileFailure;
import com.obtazo.android.cloudapis.model.file.CreateFileRequest;
import com.obtazo.android.cloudapis.model.file.DeleteFileFailure;
import com.obtazo.android.cloudapis.model.file.DeleteFileRequest;
import com.obtazo.android.cloudapis.model.file.DownloadFileFailure;
import com.obtazo.android.cloudapis.model.file.GetFileFailure;
import com.obtazo.android.cloudapis.model.file.ListFileRequest;
import com.obtazo.android.cloudapis.model.file.ListFileResponseFailure;
import com.obtazo.android.cloudapis.model.file.MoveFileFailure;
import com.obtazo.android.cloudapis.model.file.MoveFileRequest;
import com.obtazo.android.cloudapis.model.file.SearchFileFailure;
import com.obtazo.android.cloudapis.model.file.SearchFileRequest;
import com.obtazo.android.cloudapis.model.file.UploadFileFailure;
import com.obtazo.android.cloudapis.model.share.CreateShareFailure;
import com.obtazo.android.cloudapis.model.share.CreateShareRequest;
import com.obtazo.android.cloudapis.model.share.DeleteShareFailure;
import com.obtazo.android.cloudapis.model.share.DeleteShareRequest;
import com.obtazo.android.cloudapis.model.share.GetShareFailure;
import com.obtazo.android.cloudapis.model.share.GetShareRequest;
import com.obtazo.android.cloudapis.model.share.ListShareFailure;
import com.obtazo.android.cloudapis.model.share.ListShareRequest;
import com.obtazo.android.cloudapis.model.share.UpdateShareFailure;
import com.obtazo.android.cloudapis.model.share.UpdateShareRequest;
import com.obtazo.android.cloudapis.utils.ProgressDownloadFile;
import com.obtazo.android.cloudapis.utils.ProgressListener;
import com.obtazo.android.cloudapis.utils.ProgressUploadFile;
import com.obtazo.android.cloudapis.utils.Utils;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

public class StorageApi {

    /**
     * Built once in the constructor around mEndPoint and never rebuilt, so redirecting it to
     * another URL works only by mutating that same endpoint object.
     */
    private IStorageService mService = null;
    /**
     * Created with an empty URL in the constructor and never set to null afterwards, so
     * setEndpoint and setTempEndPoint always change its URL in place rather than replacing it.
     */
    private BackendEndpoint mEndPoint = null;
    /**
     * Starts with an empty type and value; setToken overwrites both fields inside this same
     * object, so holders of getToken and every later tokenHeader call see the new values.
     */
    private BackendToken mToken = null;
    /**
     * Base URI from the last setEndpoint call, and null until setEndpoint first runs; requests
     * hand it back to setEndpoint to undo any signed URL a transfer left on the shared endpoint.
     */
    private String mOriginalEndPointUri = null;
    /**
     * Kept so that uploadFileAsync can build a second service over the same client without
     * touching the shared endpoint.
     */
    private OkHttpClient mHttpClient = null;

    /**
     * The service is bound to mEndPoint here while its URL is still empty; later requests reapply
     * mOriginalEndPointUri, so setEndpoint is expected to run before the first request.
     */
    public StorageApi(OkHttpClient httpClient) {        
        mHttpClient = httpClient;
        mEndPoint = new BackendEndpoint("");
        mService = RetrofitServiceBuilder.buildRetrofitService(mEndPoint, httpClient, IStorageService.class);
        mToken = new BackendToken("","");
    }
    
    /**
     * Returns the live token object, not a copy, so later setToken calls show through it.
     */
    public BackendToken getToken(){
        return mToken;
    }
    
    public void setToken(BackendToken token){
        // Locks on the token object itself, which is never reassigned, so the type and value are
        // written together with respect to other code that locks on it.
        synchronized (mToken){
            // A null token clears both fields to empty strings; the token object stays in place,
            // so tokenHeader is never called on null.
            String tokenType = token == null ? "" : token.mType;
            String tokenValue = token == null ? "" : token.mValue;
            mToken.mType = tokenType;
            mToken.mValue = tokenValue;
        }
    }
    
    /**
     * Changes the URL of the shared endpoint in place and records the URI as the base to return
     * to; unlike setTempEndPoint, this also updates mOriginalEndPointUri.
     */
    public void setEndpoint(String uri){        
        if(mEndPoint != null){
            mEndPoint.setUrl(uri);
        }else{
            mEndPoint = new BackendEndpoint(uri);
        }
        
        this.mOriginalEndPointUri = uri;
    }    

    /***********************************************************************
     * APIs of file Management
     ***********************************************************************/

    public BackendResponse<Object, FileInfo> getFileSync(String fileId) throws BackendException {
        // Reset to the base URI in case a blocking upload or download left the shared endpoint on
        // a signed URL.
        setEndpoint(mOriginalEndPointUri);
        try {
            return mService.getFileSync(mToken.tokenHeader(), fileId);
        } catch (RetrofitError e) {
            // Any Retrofit failure, HTTP or network, is converted with the get-file failure type
            // so callers handle only BackendException.
            throw BackendException.generateException(e, GetFileFailure.class);
        }
    }

    /**
     * Callback form of getFileSync; the Retrofit callback is adapted so success passes the parsed
     * response and raw Response through, and failure arrives as a BackendException.
     */
    public void getFileAsync(String fileId,
            final BackendCallback<BackendResponse<Object, FileInfo>> backendCallback) {
        setEndpoint(mOriginalEndPointUri);
        mService.getFileAsync(mToken.tokenHeader(), fileId,
                new Callback<BackendResponse<Object, FileInfo>>() {
                    @Override
                    public void success(BackendResponse<Object, FileInfo> fileInfoResponse,
                            Response response) {
                        if (backendCallback != null) {
                            backendCallback.success(fileInfoResponse, response);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // The error is converted only when a callback exists; with a null
                        // backendCallback both outcomes are dropped without notice.
                        if (backendCallback != null) {
                            BackendException backendExp = BackendException
                                    .generateException(error, GetFileFailure.class);
                            backendCallback.failure(backendExp);
                        }
                    }
                    
                });
    }
    
    /**
     * Turns the criteria map into a query, asks searchFileSync for the first 100 matches at offset
     * 0 in ascending order with no sort field, and keeps only the first file. Example: {name:
     * "a.txt"} becomes the query name= "a.txt"; if three files match, data holds the first of
     * them, while code and message are copied from the search response.
     */
    public BackendResponse<Object, FileInfo> searchFileByCriteriaSync(Map<String, String> searchCriteria) throws BackendException {        
        String criteria = getCriteria(searchCriteria);
        setEndpoint(mOriginalEndPointUri);
        try {
            return findSingleFile(searchFileSync(criteria, 0, 100, true, ""));
        } catch (RetrofitError e) {
            throw BackendException.generateException(e, GetFileFailure.class);
        }
    }
    
    /**
     * Callback form of searchFileByCriteriaSync: the same criteria string and 0, 100, ascending
     * paging go to searchFileAsync, and the list result is narrowed to a single file before it
     * reaches the caller.
     */
    public void searchFileByCriteriaAsync(Map<String, String> searchCriteria,
            final BackendCallback<BackendResponse<Object, FileInfo>> backendCallback){
        String criteria = getCriteria(searchCriteria);
        setEndpoint(mOriginalEndPointUri);
        searchFileAsync(criteria, 0, 100, true, "", new BackendCallback<BackendResponse<CountInfo, List<FileInfo>>>() {
            @Override
            public void success(BackendResponse<CountInfo, List<FileInfo>> fileInfoResponse,
                    Response response) {
                if (backendCallback != null) {
                    // Narrowing is done only when there is a callback to receive it, since the
                    // result would otherwise be discarded.
                    BackendResponse<Object, FileInfo> backendRes = findSingleFile(fileInfoResponse);
                    backendCallback.success(backendRes, response);
                }
            }

            @Override
            public void failure(BackendException backendExp) {
                if (backendCallback != null) {
                    // The exception already carries the search failure type set by searchFileAsync
                    // and is passed on unchanged.
                    backendCallback.failure(backendExp);
                }
            }
        });
    }
    
    /**
     * Builds a query of key= "value" clauses joined by " and ", skipping entries whose key or
     * value is null or empty. A null or empty map, or one with nothing left after filtering,
     * yields an empty string. Example: {type: "pdf", tag: ""} gives type= "pdf"; {a: "1", b: "2"}
     * gives a= "1" and b= "2", in HashMap iteration order rather than the caller's order. Values
     * are placed between the quotes exactly as given.
     */
    private String getCriteria(Map<String, String> searchCriteria){        
        String criteria = "";
        if(searchCriteria != null && searchCriteria.size() != 0){
            Map<String,String> filterCriterias = new HashMap<String, String>();
            for(Map.Entry<String, String> entry : searchCriteria.entrySet()){
                String key = entry.getKey();
                String value = entry.getValue();
                if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)){
                    filterCriterias.put(key, value);
                }
            }
            
            // Counting i against the filtered size puts " and " between clauses but never after
            // the last one; with two clauses it is appended once, with one clause not at all.
            if(filterCriterias.size() != 0) {
                int i = 0;
                int filterCount = filterCriterias.size();
                for(Map.Entry<String, String> entry:filterCriterias.entrySet()){
                    criteria += (entry.getKey() + "= " + "\"" + entry.getValue() + "\"");
                    i++;
                    if(i < filterCount){
                        criteria += " and ";
                    }
                }
            }            
        }    
        
        return criteria;
    }
    
    /**
     * Copies code and message from the list response and sets data to the first file only when the
     * count details report a total above zero and the list is non-empty; otherwise data is left
     * unset. The total is read from the details, so a list that has items but a zero or missing
     * total still produces no file.
     */
    private BackendResponse<Object, FileInfo> findSingleFile(BackendResponse<CountInfo, List<FileInfo>> response){
        BackendResponse<Object, FileInfo> backendRes = new BackendResponse<Object, FileInfo>();
        backendRes.setCode(response.getCode());
        backendRes.setMessage(response.getMessage());
        
        CountInfo countInfo = response.getDetails();
        if(countInfo != null && countInfo.getTotal() > 0){
            List<FileInfo> fileInfoList = response.getData();
            if(fileInfoList != null && fileInfoList.size() > 0){
                FileInfo file = fileInfoList.get(0);
                backendRes.setData(file);
            }            
        }

        return backendRes;        
    }
    
    /**
     * Packs the query, paging, ordering and parent id into a ListFileRequest, whose query map
     * becomes the request's query parameters.
     */
    public BackendResponse<CountInfo, List<FileInfo>> listFilesSync(String query, Integer offset,
            Integer limit, Boolean orderAsc, String orderBy, String parentId) throws BackendException {
        setEndpoint(mOriginalEndPointUri);
        try {
            ListFileRequest listFileReq = new ListFileRequest(query, offset, limit, orderAsc, orderBy, parentId);
            return mService.listFilesSync(mToken.tokenHeader(), listFileReq.getQueryMap());
        } catch (RetrofitError e) {
            throw BackendException.generateException(e, ListFileResponseFailure.class);
        }        
    }
    
    /**
     * Callback form of listFilesSync; the request object holds only the passed values, so building
     * it before the endpoint reset makes no difference.
     */
    public void listFilesAsync(String query, Integer offset,
            Integer limit, Boolean orderAsc, String orderBy, String parentId,
            final BackendCallback<BackendResponse<CountInfo, List<FileInfo>>> backendCallback) {
        ListFileRequest listFileReq = new ListFileRequest(query, offset, limit, orderAsc, orderBy, parentId);
        setEndpoint(mOriginalEndPointUri);
        mService.listFilesAsync(mToken.tokenHeader(),listFileReq.getQueryMap(), new Callback<BackendResponse<CountInfo, List<FileInfo>>>() {
            
            @Override
            public void success(BackendResponse<CountInfo, List<FileInfo>> fileInfoList,
                    Response response) {
                if (backendCallback != null) {
                    backendCallback.success(fileInfoList, response);
                }
            }
            
            @Override
            public void failure(RetrofitError error) {
                if (backendCallback != null) {
                    BackendException backendExp = BackendException
                            .generateException(error, ListFileResponseFailure.class);
                    backendCallback.failure(backendExp);
                }                
            }
        });        
    }

    /**
     * Same paging and ordering parameters as listFilesSync but without a parent id;
     * searchFileByCriteriaSync calls this with offset 0 and limit 100.
     */
    public BackendResponse<CountInfo, List<FileInfo>> searchFileSync(String query, Integer offset,
            Integer limit, Boolean orderAsc, String orderBy) throws BackendException {
        setEndpoint(mOriginalEndPointUri);
        try {
            SearchFileRequest searchFileReq = new SearchFileRequest(query, offset, limit, orderAsc, orderBy);
            return mService.searchFilesSync(mToken.tokenHeader(), searchFileReq.getQueryMap());
        } catch (RetrofitError e) {
            throw BackendException.generateException(e, SearchFileFailure.class);
        }        
    }
    
    /**
     * Callback form of searchFileSync; failures are converted with the search failure type before
     * they reach backendCallback.
     */
    public void searchFileAsync(String query, Integer offset,
            Integer limit, Boolean orderAsc, String orderBy,
            final BackendCallback<BackendResponse<CountInfo, List<FileInfo>>> backendCallback) {
        SearchFileRequest searchFileReq = new SearchFileRequest(query, offset, limit, orderAsc, orderBy);
        setEndpoint(mOriginalEndPointUri);
        mService.searchFilesAsync(mToken.tokenHeader(),searchFileReq.getQueryMap(), new Callback<BackendResponse<CountInfo, List<FileInfo>>>() {
            
            @Override
            public void success(BackendResponse<CountInfo, List<FileInfo>> fileInfoList,
                    Response response) {
                if (backendCallback != null) {
                    backendCallback.success(fileInfoList, response);
                }
            }
            
            @Override
            public void failure(RetrofitError error) {
                if (backendCallback != null) {
                    BackendException backendExp = BackendException
                            .generateException(error, SearchFileFailure.class);
                    backendCallback.failure(backendExp);
                }
                
            }
        });
    }

    /**
     * Sends only the metadata values passed in, wrapped in a CreateFileRequest body; file bytes
     * are sent separately by the upload methods. A Retrofit failure is converted with the
     * create-file failure type.
     */
    public BackendResponse<Object, FileInfo> createFileSync(String parentId,
            Boolean isFolder, String name, String mimeType, String contentHash, String tag,
            Long size, Boolean overwrite) throws BackendException {
        setEndpoint(mOriginalEndPointUri);
        try {
            CreateFileRequest createFileReq = new CreateFileRequest(parentId, isFolder, name, mimeType, contentHash, tag, size, overwrite);
            return mService.createFileSync(mToken.tokenHeader(), createFileReq);
        } catch (RetrofitError e) {
            throw BackendException.generateException(e, CreateFileFailure.class);
        }        
    }
    
    /**
     * Callback form of createFileSync, building the same request body before the endpoint reset.
     */
    public void createFileAsync(String parentId,
            Boolean isFolder, String name, String mimeType, String contentHash, String tag,
            Long size, Boolean overwrite,
            final BackendCallback<BackendResponse<Object, FileInfo>> backendCallback) {
        CreateFileRequest createFileReq = new CreateFileRequest(parentId, isFolder, name, mimeType, contentHash, tag, size, overwrite);
        setEndpoint(mOriginalEndPointUri);
        mService.createFileAsync(mToken.tokenHeader(),createFileReq, new Callback<BackendResponse<Object, FileInfo>>() {
            
            @Override
            public void success(BackendResponse<Object, FileInfo> result, Response response) {
                if (backendCallback != null) {
                    backendCallback.success(result, response);
                }
            }
            
            @Override
            public void failure(RetrofitError error) {
                if (backendCallback != null) {
                    BackendException backendExp = BackendException
                            .generateException(error, CreateFileFailure.class);
                    backendCallback.failure(backendExp);
                }                
            }
        });
    }

    /**
     * The file id travels inside a DeleteFileRequest body rather than as a path argument, and the
     * response carries no typed data.
     */
    public BackendResponse<Object, Object> deleteFileSync(String fileId) throws BackendException {
        setEndpoint(mOriginalEndPointUri);
        try {
            DeleteFileRequest deleteFileReq = new DeleteFileRequest(fileId);
            return mService.deleteFileSync(mToken.tokenHeader(), deleteFileReq);
        } catch (RetrofitError e) {
            throw BackendException.generateException(e, DeleteFileFailure.class);
        }        
    }

    /**
     * Callback form of deleteFileSync; a null backendCallback drops both outcomes.
     */
    public void deleteFileAsync(String fileId, final BackendCallback<BackendResponse<Object, Object>> backendCallback) {
        DeleteFileRequest deleteFileReq = new DeleteFileRequest(fileId);
        setEndpoint(mOriginalEndPointUri);
        mService.deleteFileAsync(mToken.tokenHeader(), deleteFileReq, new Callback<BackendResponse<Object, Object> >() {
            
            @Override
            public void success(BackendResponse<Object, Object>  result,
                    Response response) {
                if (backendCallback != null) {
                    backendCallback.success(result, response);
                }
            }
            
            @Override
            public void failure(RetrofitError error) {
                if (backendCallback != null) {
                    BackendException backendExp = BackendException
                            .generateException(error, DeleteFileFailure.class);
                    backendCallback.failure(backendExp);
                }                
            }
        });
    }

    /**
     * Sends the id together with the source and destination paths in a MoveFileRequest; the
     * response carries a FileInfo as its data.
     */
    public BackendResponse<Object, FileInfo> moveFileSync(String fileId,
            String fromPath, String toPath) throws BackendException {
        setEndpoint(mOriginalEndPointUri);
        try {
            MoveFileRequest moveFileReq = new MoveFileRequest(fileId, fromPath, toPath);
            return mService.moveFileSync(mToken.tokenHeader(), moveFileReq);
        } catch (RetrofitError e) {
            throw BackendException.generateException(e, MoveFileFailure.class);
        }          
    }
    
    /**
     * Callback form of moveFileSync, converting failures with the move failure type.
     */
    public void moveFileAsync(String fileId, String fromPath,
            String toPath, final BackendCallback<BackendResponse<Object, FileInfo>> backendCallback) {
        MoveFileRequest moveFileReq = new MoveFileRequest(fileId, fromPath, toPath);
        setEndpoint(mOriginalEndPointUri);
        mService.moveFileAsync(mToken.tokenHeader(), moveFileReq, new Callback<BackendResponse<Object, FileInfo>>() {
            @Override
            public void success(BackendResponse<Object, FileInfo> result, Response response) {
                if (backendCallback != null) {
                    backendCallback.success(result, response);
                }
            }
            
            @Override
            public void failure(RetrofitError error) {
                if (backendCallback != null) {
                    BackendException backendExp = BackendException
                            .generateException(error, MoveFileFailure.class);
                    backendCallback.failure(backendExp);
                }
            }
        });
    }
    
    /**
     * Sends a file to a signed URL by pointing the shared endpoint at it for one blocking request,
     * then restores the base URI both after success and after a Retrofit failure. The listener is
     * handed to ProgressUploadFile together with the file and media type.
     */
    public BackendResponse<Object, Object> uploadFileSync(String signedUrl,File file, String mimeType,
            ProgressListener listener) throws BackendException {
        try {
            // Null or empty mimeType falls back to application/octet-stream for the typed body;
            // the header argument in the request below is that fixed type whatever mimeType was.
            String mediaType = TextUtils.isEmpty(mimeType) ? "application/octet-stream"
                    : mimeType;
            ProgressUploadFile typedFile = new ProgressUploadFile(mediaType, file, listener);
            // From here until the restore, any request that reads the shared endpoint goes to the
            // signed URL instead of the base URI.
            setTempEndPoint(signedUrl);
            BackendResponse<Object, Object> backendRes = mService.uploadFileSync(mToken.tokenHeader(),"application/octet-stream",typedFile);
            // Puts the base URI back before returning so the shared endpoint is left as
            // setEndpoint set it.
            setEndpoint(mOriginalEndPointUri);
            return backendRes;
        } catch (RetrofitError e) {
            // The restore runs on failure too, before the error is converted with the upload
            // failure type.
            setEndpoint(mOriginalEndPointUri);
            throw BackendException.generateException(e, UploadFileFailure.class);
        }
    }
    
    /**
     * Callback form of upload with the same media type fallback and fixed header type; unlike
     * uploadFileSync it never touches mEndPoint, so nothing needs restoring afterwards.
     */
    public void uploadFileAsync(String signedUrl, File file, String mimeType,
            ProgressListener listener, final BackendCallback<BackendResponse<Object, Object>> backendCallback){
    	
    	String mediaType = TextUtils.isEmpty(mimeType) ? "application/octet-stream"
                : mimeType;
        ProgressUploadFile typedFile = new ProgressUploadFile(mediaType, file, listener);
        // The request is sent later on another thread, so it goes through a service of its own
        // aimed at the signed URL, and the shared endpoint keeps the base URI for other calls.
        IStorageService uploadService = RetrofitServiceBuilder.buildRetrofitService(
                new BackendEndpoint(signedUrl), mHttpClient, IStorageService.class);
        
        // The separate service shares mHttpClient and the token header with the other calls and
        // lives only for this request.
        uploadService.uploadFileAsync(mToken.tokenHeader(),"application/octet-stream",typedFile, new Callback<BackendResponse<Object, Object>>() {
            @Override
            public void success(BackendResponse<Object, Object> result, Response response) {
                if (backendCallback != null) {
                    backendCallback.success(result, response);
                }
            }
            
            @Override
            public void failure(RetrofitError error) {
                if (backendCallback != null) {
                    BackendException backendExp = BackendException
                            .generateException(error, UploadFileFailure.class);
                    backendCallback.failure(backendExp);
                }                
            }
        });    	
    }
    
    public void downloadFileAsync(String signedUrl, File file,
            final BackendCallback<Response> backendCallback){
    }
    
    
    /**
     * Downloads from a signed URL through the shared endpoint, then copies the raw body stream
     * into the file with ProgressDownloadFile, passing the listener along. Every exit path,
     * success or any of the three error branches, restores the base URI before returning or
     * throwing.
     */
    public void downloadFileSync(String signedUrl, File file,
            ProgressListener listener) throws BackendException {
        try {
            setTempEndPoint(signedUrl);
            // The Response is taken raw rather than parsed so its body stream can be written to
            // disk; the fixed binary type goes in the header argument.
            Response response = mService.downloadFileSync(mToken.tokenHeader(), "application/octet-stream");
            TypedInput in = response.getBody();
            ProgressDownloadFile progressDownloadFile = new ProgressDownloadFile();
            progressDownloadFile.saveBytesToFile(in.in(), file, listener);
            setEndpoint(mOriginalEndPointUri);    
        } catch (BackendException backendExp) {
            setEndpoint(mOriginalEndPointUri);
            throw backendExp;
        } catch (Exception e) {
            setEndpoint(mOriginalEndPointUri);
            // An IOException from reading the body or writing the file becomes
            // FileIO_Download_Save_File with the cause kept; a RetrofitError is converted with the
            // download failure type; anything else gets the same save-file code.
            if(e instanceof IOException){
                throw new BackendException(BackendErrorType.Unexpected,BackendErrorCode.FileIO_Download_Save_File
                        ,"",e);
            } else if(e instanceof RetrofitError) {
                BackendException backendExp = BackendException
                        .generateException((RetrofitError) e,
                                DownloadFileFailure.class);
                throw backendExp;
            }else{
                throw new  BackendException(BackendErrorType.Unexpected, BackendErrorCode.FileIO_Download_Save_File, "",e);
            }
        }
    }
    
    /**
     * Same flow, endpoint handling and error mapping as downloadFileSync, except that the body is
     * saved by the static Utils.saveBytesToFile instead of a ProgressDownloadFile instance.
     */
    public void downloadFileSyncEx(String signedUrl, File file,
            ProgressListener listener) throws BackendException {
        try {
            setTempEndPoint(signedUrl);
            Response response = mService.downloadFileSync(mToken.tokenHeader(), "application/octet-stream");
            TypedInput in = response.getBody();            
            Utils.saveBytesToFile(in.in(), file, listener);   
            setEndpoint(mOriginalEndPointUri);    
        } catch (BackendException backendExp) {
            setEndpoint(mOriginalEndPointUri);
            throw backendExp;
        } catch (Exception e) {
            setEndpoint(mOriginalEndPointUri);
            if(e instanceof IOException){
                throw new BackendException(BackendErrorType.Unexpected,BackendErrorCode.FileIO_Download_Save_File
                        ,"",e);
            } else if(e instanceof RetrofitError) {
                BackendException backendExp = BackendException
                        .generateException((RetrofitError) e,
                                DownloadFileFailure.class);
                throw backendExp;
            }else{
                throw new  BackendException(BackendErrorType.Unexpected, BackendErrorCode.FileIO_Download_Save_File, "",e);
            }
        }
    }
    
    /**
     * Points the shared endpoint at a one-off URL without touching mOriginalEndPointUri, so a
     * later setEndpoint(mOriginalEndPointUri) undoes it.
     */
    private void setTempEndPoint(String endpoint){
        if(mEndPoint != null){
            mEndPoint.setUrl(endpoint);
        }else{
            mEndPoint = new BackendEndpoint(endpoint);
        }
    }
    
    /*****************************************************************
     * APIs of Collections Management
     *****************************************************************/

    /**
     * synchronized Get collection
     */
    public BackendResponse<CountInfo, List<FileInfo>> getCollectionSync(String collectionId, Integer offset,
            Integer limit,
            String orderBy, String sortOrder) throws BackendException {
        // GetCollectionRequest turns the id, paging and sort values into query parameters; the
        // response carries count details and a list of FileInfo.
        setEndpoint(mOriginalEndPointUri);
        try {
            GetCollectionRequest cRequest = new GetCollectionRequest(collectionId, offset, limit, orderBy, sortOrder);
            return mService.getCollectionSync(mToken.tokenHeader(), cRequest.getQueryMap());
        } catch (RetrofitError e) {
            throw BackendException.generateException(e, GetCollectionFailure.class);
        }
    }
    
    /**
     * Asynchronized Get collection
     */
    public void getCollectionAsync(String collectionId, Integer offset,
            Integer limit,
            String orderBy, String sortOrder,final BackendCallback<BackendResponse<CountInfo, List<FileInfo>>> backendCallback) {
        // Callback form of getCollectionSync, converting failures with the get-collection failure
        // type.
        GetCollectionRequest cRequest = new GetCollectionRequest(collectionId, offset, limit, orderBy, sortOrder);
        setEndpoint(mOriginalEndPointUri);
        
        mService.getCollectionAsync(mToken.tokenHeader(), cRequest.getQueryMap(), new Callback<BackendResponse<CountInfo, List<FileInfo>>>() {
            
            @Override
            public void success(BackendResponse<CountInfo, List<FileInfo>> result,
                    Response response) {
                if (backendCallback != null) {
                    backendCallback.success(result,response);
                }
            }
            
            @Override
            public void failure(RetrofitError error) {
                if (backendCallback != null) {
                    BackendException backendExp = BackendException
                            .generateException(error, GetCollectionFailure.class);
                    backendCallback.failure(backendExp);
                }                
            }
        });
        
    }

    /**
     * synchronized list Collection
     */
    public BackendResponse<CountInfo, List<FileInfo>> listCollectionSync(String name, Integer offset, Integer limit)throws BackendException {
        // Lists collections matching a name, with paging values sent as query parameters; the
        // response carries count details alongside the list.
        setEndpoint(mOriginalEndPointUri);
        try {
            ListCollectionRequest lcRequest = new ListCollectionRequest(name,offset,limit);
            return mService.listCollectionSync(mToken.tokenHeader(), lcRequest.getQueryMap());
        } catch (RetrofitError e) {
            throw BackendException.generateException(e, ListCollectionFailure.class);
        }
    }

    /**
     * synchronized Create Collection
     */
    public BackendResponse<Object, CollectionInfo> createCollectionSync(String name, String isDyn,
            List<CollectionFileData> fileInfoList) throws BackendException {
        // The name, the isDyn string and the file entries are sent together in a
        // CreateCollectionRequest body; the response carries the new collection's CollectionInfo.
        setEndpoint(mOriginalEndPointUri);
        try {
            CreateCollectionRequest ccRequest = new CreateCollectionRequest(name, isDyn,fileInfoList );
            return mService.createCollectionSync(mToken.tokenHeader(), ccRequest);
        } catch (RetrofitError e) {
            throw BackendException.generateException(e, CreateCollectionFailure.class);
        }
    }
    
    /**
     * asynchronized create Collection
     */
    public void createCollectionAsync(String name, String description, List<CollectionFileData> fileInfoList,
            final BackendCallback<BackendResponse<Object, CollectionInfo>> backendCallback) {
        // Callback form of collection creation; the request is built before the endpoint reset and
        // sent with the shared token header.
        CreateCollectionRequest ccRequest = new CreateCollectionRequest(name, description, fileInfoList);
        setEndpoint(mOriginalEndPointUri);
        mService.createCollectionAsync(mToken.tokenHeader(), ccRequest,  new Callback<BackendResponse<Object, CollectionInfo>>() {

            @Override
            public void success(BackendResponse<Object, CollectionInfo> result,
                    Response response) {
                if (backendCallback != null) {
                    backendCallback.success(result, response);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (backendCallback != null) {
                    BackendException backendExp = BackendException
                            .generateException(error, CreateCollectionFailure.class);
                    backendCallback.failure(backendExp);
                }                
            }
        });
    }

    /**
     * synchronized delete Collection
     */
    public BackendResponse<Object, Object> deleteCollectionSync(String collectionName) throws BackendException {
        // The collection is named in the request body rather than the path; the response carries
        // no typed data.
        setEndpoint(mOriginalEndPointUri);
        try {
            DeleteCollectionRequest dcRequest = new DeleteCollectionRequest(collectionName);
            return mService.deleteCollectionSync(mToken.tokenHeader(), dcRequest);
        } catch (RetrofitError e) {
            throw BackendException.generateException(e, DeleteCollectionFailure.class);
        }
    }
    
    /**
     * asynchronized delete Collection
     */
    public void deleteCollectionAsync(String collectionName,
            final BackendCallback<BackendResponse<Object, Object>> backendCallback) {
        // Callback form of deleteCollectionSync; a null backendCallback drops both outcomes.
        DeleteCollectionRequest dcRequest = new DeleteCollectionRequest(collectionName);
        setEndpoint(mOriginalEndPointUri);
        mService.deleteCollectionAsync(mToken.tokenHeader(), dcRequest, new Callback<BackendResponse<Object, Object>>() {
            
            @Override
            public void success(BackendResponse<Object, Object> result, Response response) {
                if (backendCallback != null) {
                    backendCallback.success(result, response);
                }
            }
            
            @Override
            public void failure(RetrofitError error) {
                if (backendCallback != null) {
                    BackendException backendExp = BackendException
                            .generateException(error, DeleteCollectionFailure.class);
                    backendCallback.failure(backendExp);
                }                
            }
        });
    }

    /***************************************************************************
     * APIs of Shares Management
     ***************************************************************************/
    
    /*
     * synchronized get share.
     */
    public BackendResponse<Object, List<FileInfo>> getShareSync(String shareId, Integer offset,
            Integer limit, String orderBy, String sortOrder) throws BackendException {
        // Share contents come back as a plain FileInfo list with untyped details, unlike the list
        // calls, which return count details.
        setEndpoint(mOriginalEndPointUri);
        try {
            GetShareRequest getShareReq = new GetShareRequest(shareId, offset, limit, orderBy, sortOrder); 
            return mService.getShareSync(mToken.tokenHeader(), getShareReq.getQueryMap());
        } catch (RetrofitError e) {
            throw BackendException.generateException(e, GetShareFailure.class);
        }        
    }
    
    /*
     * asynchronized get share.
     */
    public void getShareAsync(String shareId, Integer offset,
            Integer limit, String orderBy, String sortOrder,
            final BackendCallback<BackendResponse<Object, List<FileInfo>>> backendCallback) {
        // Callback form of getShareSync, converting failures with the get-share failure type.
        GetShareRequest getShareReq = new GetShareRequest(shareId, offset, limit, orderBy, sortOrder); 
        setEndpoint(mOriginalEndPointUri);
        
        mService.getShareAsync(mToken.tokenHeader(),getShareReq.getQueryMap(), new Callback<BackendResponse<Object, List<FileInfo>>>() {            
            @Override
            public void success(BackendResponse<Object, List<FileInfo>> result, Response response) {
                if (backendCallback != null) {
                    backendCallback.success(result, response);
                }
            }
            
            @Override
            public void failure(RetrofitError error) {
                if (backendCallback != null) {
                    BackendException backendExp = BackendException
                            .generateException(error, GetShareFailure.class);
                    backendCallback.failure(backendExp);
                }                
            }
        });
    }
    
    /*
     * synchronized list share info.
     */
    public BackendResponse<CountInfo, List<FileInfo>> listShareSync(Integer offset,
            Integer limit) throws BackendException {
        // Lists shares using only paging values as query parameters; the response carries count
        // details and a FileInfo list.
        setEndpoint(mOriginalEndPointUri);
        try {
            ListShareRequest listShareReq = new ListShareRequest(offset, limit);
            return mService.listShareSync(mToken.tokenHeader(), listShareReq.getQueryMap());
        } catch (RetrofitError e) {
            throw BackendException.generateException(e, ListShareFailure.class);
        }       
    }

    public void listShareAsync(Integer offset,
            Integer limit,             
            final BackendCallback<BackendResponse<CountInfo, List<FileInfo>>> backendCallback) {
        // Callback form of listShareSync, converting failures with the list-share failure type.
        ListShareRequest listShareReq = new ListShareRequest(offset, limit);
        setEndpoint(mOriginalEndPointUri);

        mService.listShareAsync(mToken.tokenHeader(), listShareReq.getQueryMap(),new Callback<BackendResponse<CountInfo, List<FileInfo>>>() {            
            @Override
            public void success(BackendResponse<CountInfo, List<FileInfo>> result, Response response) {
                if (backendCallback != null) {
                    backendCallback.success(result, response);
                }
            }
            
            @Override
            public void failure(RetrofitError error) {
                if (backendCallback != null) {
                    BackendException backendExp = BackendException
                            .generateException(error, ListShareFailure.class);
                    backendCallback.failure(backendExp);
                }                
            }
        });
    }

    /*
     * synchronized create share.
     */
    public BackendResponse<Object, ShareInfo> createShareSync (List<String> fileList,
            List<String> collectionList) throws BackendException {
        // A share is created over two string lists, one of files and one of collections, sent in
        // one body; the response carries a ShareInfo as its data.
        setEndpoint(mOriginalEndPointUri);
        try {
            CreateShareRequest createShareReq = new CreateShareRequest(fileList, collectionList);
            return mService.createShareSync(mToken.tokenHeader(), createShareReq);
        } catch (RetrofitError e) {
            throw BackendException.generateException(e, CreateShareFailure.class);
        }        
    }
    
    /*
     * asynchronized create share.
     */
    public void createShareAsync(List<String> fileList,
            List<String> collectionList,
            final BackendCallback<BackendResponse<Object, ShareInfo>> backendCallback) {
        // Callback form of createShareSync; a null backendCallback drops both outcomes.
        CreateShareRequest createShareReq = new CreateShareRequest(fileList, collectionList);
        setEndpoint(mOriginalEndPointUri);
        
        
        mService.createShareAsync(mToken.tokenHeader(), createShareReq, new Callback<BackendResponse<Object, ShareInfo>>() {
            
            @Override
            public void success(BackendResponse<Object, ShareInfo> result, Response response) {
                if (backendCallback != null) {
                    backendCallback.success(result, response);
                }
            }
            
            @Override
            public void failure(RetrofitError error) {
                if (backendCallback != null) {
                    BackendException backendExp = BackendException
                            .generateException(error, CreateShareFailure.class);
                    backendCallback.failure(backendExp);
                }                
            }
        });
    }

    /*
     * synchronized delete share
     */
    public BackendResponse<Object, Object> deleteShareSync(String shareId) throws BackendException {
        // The share id travels inside a DeleteShareRequest body, and the response carries no typed
        // data.
        setEndpoint(mOriginalEndPointUri);
        try {
            DeleteShareRequest deleteShareReq = new DeleteShareRequest(shareId);
            return mService.deleteShareSync(mToken.tokenHeader(), deleteShareReq);
        } catch (RetrofitError e) {
            throw BackendException.generateException(e, DeleteShareFailure.class);
        }        
    }
    
    /*
     * asynchronized delete share
     */
    public void deleteShareAsync(String shareId, final BackendCallback<BackendResponse<Object, Object>> backendCallback) {
        // Callback form of deleteShareSync, converting failures with the delete-share failure
        // type.
        DeleteShareRequest deleteShareReq = new DeleteShareRequest(shareId);
        setEndpoint(mOriginalEndPointUri);
        
        mService.deleteShareAsync(mToken.tokenHeader(), deleteShareReq, new Callback<BackendResponse<Object, Object>>() {
            
            @Override
            public void success(BackendResponse<Object, Object> result, Response response) {
                if (backendCallback != null) {
                    backendCallback.success(result, response);
                }
            }
            
            @Override
            public void failure(RetrofitError error) {
                if (backendCallback != null) {
                    BackendException backendExp = BackendException
                            .generateException(error, DeleteShareFailure.class);
                    backendCallback.failure(backendExp);
                }
                
            }
        });
    }

    /**
     * synchronized update share
     */
    public List<BackendResponse<ActionInfo, FileInfo>> updateShareSync(String id, List<String> add,
            List<String> remove) throws BackendException {
        // Adds and removes entries of one share in a single request. The response is parsed as a
        // list of BackendResponse, each pairing ActionInfo details with a FileInfo, rather than as
        // one wrapped response.
        setEndpoint(mOriginalEndPointUri);
        try {
            UpdateShareRequest updateShareReq = new UpdateShareRequest(id,add,remove);
            return mService.updateShareSync(mToken.tokenHeader(), updateShareReq);
        } catch (RetrofitError e) {
            throw BackendException.generateException(e, UpdateShareFailure.class);
        }        
    }
    
    /**
     * asynchronized update share
     */
    public void updateShareAsync(String id, List<String> add,
            List<String> remove, final BackendCallback<List<BackendResponse<ActionInfo, FileInfo>>> backendCallback) {
        // Callback form of updateShareSync; the list result is passed on unchanged and failures
        // are converted with the update-share failure type.
        UpdateShareRequest updateShareReq = new UpdateShareRequest(id,add,remove);
        setEndpoint(mOriginalEndPointUri);
        
        mService.updateShareAsync(mToken.tokenHeader(), updateShareReq,new Callback<List<BackendResponse<ActionInfo, FileInfo>>>() {

            @Override
            public void success(
                    List<BackendResponse<ActionInfo, FileInfo>> result,
                    Response response) {
                if (backendCallback != null) {
                    backendCallback.success(result, response);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (backendCallback != null) {
                    BackendException backendExp = BackendException
                            .generateException(error, UpdateShareFailure.class);
                    backendCallback.failure(backendExp);
                }
            }
        });
    }

}
