package com.obtazo.android.cloudapis.apis;

import com.obtazo.android.cloudapis.model.base.ActionInfo;
import com.obtazo.android.cloudapis.model.base.BackendResponse;
import com.obtazo.android.cloudapis.model.base.CollectionInfo;
import com.obtazo.android.cloudapis.model.base.CountInfo;
import com.obtazo.android.cloudapis.model.base.FileInfo;
import com.obtazo.android.cloudapis.model.base.ShareInfo;
import com.obtazo.android.cloudapis.model.collection.CreateCollectionRequest;
import com.obtazo.android.cloudapis.model.collection.DeleteCollectionRequest;
import com.obtazo.android.cloudapis.model.file.CreateFileRequest;
import com.obtazo.android.cloudapis.model.file.DeleteFileRequest;
import com.obtazo.android.cloudapis.model.file.MoveFileRequest;
import com.obtazo.android.cloudapis.model.share.CreateShareRequest;
import com.obtazo.android.cloudapis.model.share.DeleteShareRequest;
import com.obtazo.android.cloudapis.model.share.UpdateShareRequest;

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Query;
import retrofit.http.QueryMap;
import retrofit.http.Streaming;
import retrofit.mime.TypedFile;

/**
 * @Description: Storage RESTful API
 */
public interface IStorageService {
    /**
     * list files
     *
     * @param authorization auth token info
     * @param params  request parameters. it's a map for keys and values.
     * @return FileInfo list
     */
    @GET("/files/list")
    BackendResponse<CountInfo, List<FileInfo>> listFilesSync(@Header("Authorization") String authorization, @QueryMap Map<String, String> params);

    /**
     * Async form of listFilesSync. It uses the same path and the same query, and hands the result
     * to the callback instead of returning it. Every Sync/Async pair below follows this rule. Sync
     * forms block the calling thread, so keep them off the Android main thread. Each QueryMap
     * entry becomes one query parameter, e.g. {"k": "v"} gives "?k=v".
     */
    @GET("/files/list")
    void listFilesAsync(@Header("Authorization") String authorization, @QueryMap Map<String, String> params, Callback<BackendResponse<CountInfo, List<FileInfo>>> callback);

    /**
     * list collections
     *
     * @param authorization auth token info
     * @param params  request parameters. it's a map for keys and values.
     */
    @GET("/collections/list")
    BackendResponse<CountInfo, List<FileInfo>> listCollectionSync(@Header("Authorization") String authorization, @QueryMap Map<String, String> params);

    /**
     * Collections are listed as FileInfo items. CollectionInfo only comes back from
     * createCollection.
     */
    @GET("/collections/list")
    void listCollectionAsync(@Header("Authorization") String authorization, @QueryMap Map<String, String> params,Callback<BackendResponse<CountInfo, List<FileInfo>>> callback);

    /**
     * list shares
     *
     * @param authorization auth token info
     * @param params  request parameters. it's a map for keys and values.
     */
    @GET("/shares/list")
    BackendResponse<CountInfo, List<FileInfo>> listShareSync(@Header("Authorization") String authorization, @QueryMap Map<String, String> params);

    /**
     * Shares are listed as FileInfo items too. ShareInfo only comes back from createShare.
     */
    @GET("/shares/list")
    void listShareAsync(@Header("Authorization") String authorization, @QueryMap Map<String, String> params,Callback<BackendResponse<CountInfo, List<FileInfo>>> callback);

    /**
     * get file info
     *
     * @param authorization auth token info
     * @param fileId   file identity
     * @return FileInfo object
     */
    @GET("/files/get")
    BackendResponse<Object, FileInfo> getFileSync(@Header("Authorization") String authorization, @Query("fileid") String fileId);

    /**
     * fileId is sent as the query parameter "fileid", e.g. "abc" gives "/files/get?fileid=abc".
     */
    @GET("/files/get")
    void getFileAsync(@Header("Authorization") String authorization, @Query("fileid") String fileId, Callback<BackendResponse<Object, FileInfo>> callback);

    /**
     * Upload and download use the path "/" and take no file identifier, so the target is whatever
     * URL the adapter for this interface points at.
     */
    @PUT("/")
    BackendResponse<Object, Object> uploadFileSync(@Header("Authorization") String authorization, @Header("Content-type") String contentType, @Body TypedFile file);

    @PUT("/")
    void uploadFileAsync(@Header("Authorization") String authorization, @Header("Content-type") String contentType, @Body TypedFile file, Callback<BackendResponse<Object, Object>> callback);

    @Streaming
    @GET("/")
    Response downloadFileSync(@Header("Authorization") String authorization, @Header("Content-type") String contentType);

    /**
     * The streamed body must be consumed inside the callback.
     */
    @Streaming
    @GET("/")
    void downloadFileAsync(@Header("Authorization") String authorization, @Header("Content-type") String contentType, Callback<Response> callback);

    /**
     * move file
     *
     * @param authorization auth token info
     * @param body file destination info
     * @return FileInfo object
     */
    @POST("/files/move")
    BackendResponse<Object, FileInfo> moveFileSync(@Header("Authorization") String authorization, @Body MoveFileRequest body);
    @POST("/files/move")
    void moveFileAsync(@Header("Authorization") String authorization, @Body MoveFileRequest body, Callback<BackendResponse<Object, FileInfo>> callback);

    /**
     * delete files
     *
     * @param authorization auth token info
     * @param body request info to delete files
     */
    @POST("/files/delete")
    BackendResponse<Object, Object> deleteFileSync(@Header("Authorization") String authorization, @Body DeleteFileRequest body);

    /**
     * Delete returns an untyped payload, so callers only learn whether the call succeeded, not
     * which files were removed.
     */
    @POST("/files/delete")
    void deleteFileAsync(@Header("Authorization") String authorization, @Body DeleteFileRequest body, Callback<BackendResponse<Object, Object>> callback);

    /**
     * create file
     *
     * @param authorization auth token info
     * @param body request info for creating a file
     */
    @POST("/files/create")
    BackendResponse<Object, FileInfo> createFileSync(@Header("Authorization") String authorization, @Body CreateFileRequest body);

    /**
     * Returns the FileInfo of the created entry.
     */
    @POST("/files/create")
    void createFileAsync(@Header("Authorization") String authorization, @Body CreateFileRequest body, Callback<BackendResponse<Object, FileInfo>> callback);

    /**
     * create collection
     *
     * @param authorization auth token info
     * @param body request info for creating collection
     */
    @POST("/collections/create")
    BackendResponse<Object, CollectionInfo> createCollectionSync(@Header("Authorization") String authorization, @Body CreateCollectionRequest body);

    /**
     * Creating returns CollectionInfo, while listing and getting collections return FileInfo
     * lists.
     */
    @POST("/collections/create")
    void createCollectionAsync(@Header("Authorization") String authorization, @Body CreateCollectionRequest body, Callback<BackendResponse<Object, CollectionInfo>> callback);

    /**
     * delete collection
     *
     * @param authorization auth token info
     * @param body request info for deleting collection
     */
    @POST("/collections/delete")
    BackendResponse<Object, Object> deleteCollectionSync(@Header("Authorization") String authorization, @Body DeleteCollectionRequest body);

    @POST("/collections/delete")
    void deleteCollectionAsync(@Header("Authorization") String authorization, @Body DeleteCollectionRequest body, Callback<BackendResponse<Object, Object>> callback);

    /**
     * create share
     *
     * @param authorization auth token info
     * @param body request info for creating a share
     */
    @POST("/shares/create")
    BackendResponse<Object, ShareInfo> createShareSync(@Header("Authorization") String authorization, @Body CreateShareRequest body);

    @POST("/shares/create")
    void createShareAsync(@Header("Authorization") String authorization, @Body CreateShareRequest body, Callback<BackendResponse<Object, ShareInfo>> callback);

    /**
     * delete share
     *
     * @param authorization auth token info
     * @param body request info for delete share
     */
    @POST("/shares/delete")
    BackendResponse<Object, Object> deleteShareSync(@Header("Authorization") String authorization, @Body DeleteShareRequest body);

    /**
     * Like the other deletes, this carries no typed result.
     */
    @POST("/shares/delete")
    void deleteShareAsync(@Header("Authorization") String authorization, @Body DeleteShareRequest body, Callback<BackendResponse<Object, Object>> callback);

    /**
     * update share
     * @param authorization auth token info
     * @param body request info for update share
     */
    @POST("/shares/update")
    List<BackendResponse<ActionInfo, FileInfo>> updateShareSync(@Header("Authorization") String authorization, @Body UpdateShareRequest body);

    /**
     * Unlike every other call, the response is a list of BackendResponse items, each pairing
     * ActionInfo with FileInfo, rather than one wrapped response.
     */
    @POST("/shares/update")
    void updateShareAsync(@Header("Authorization") String authorization, @Body UpdateShareRequest body, Callback<List<BackendResponse<ActionInfo, FileInfo>>> callback);

    /**
     * get share
     *
     * @param authorization auth token info
     * @param params request info for getting a share. it's a map for keys and values.
     */
    @GET("/shares/get")
    BackendResponse<Object, List<FileInfo>> getShareSync(@Header("Authorization") String authorization, @QueryMap Map<String, String> params);

    /**
     * Returns the FileInfo list without CountInfo, unlike getCollection and the list calls.
     */
    @GET("/shares/get")
    void getShareAsync(@Header("Authorization") String authorization, @QueryMap Map<String, String> params, Callback<BackendResponse<Object, List<FileInfo>>> callback);

    /**
     * get collection
     * @param authorization auth token info
     * @param params request info for getting a collection. it's a map for keys and values.
     */
    @GET("/collections/get")
    BackendResponse<CountInfo, List<FileInfo>> getCollectionSync(@Header("Authorization") String authorization, @QueryMap Map<String, String> params);

    /**
     * Returns CountInfo with the list, matching the list and search calls.
     */
    @GET("/collections/get")
    void getCollectionAsync(@Header("Authorization") String authorization, @QueryMap Map<String, String> params, Callback<BackendResponse<CountInfo, List<FileInfo>>> callback);
    /**
     * search files
     * @param authorization auth token info
     * @param params request info for searching files. it's a map for keys and values.
     */
    @GET("/files/search")
    BackendResponse<CountInfo, List<FileInfo>> searchFilesSync(@Header("Authorization") String authorization, @QueryMap Map<String, String> params);

    /**
     * Search results have the same shape as listFiles: CountInfo plus a FileInfo list.
     */
    @GET("/files/search")
    void searchFilesAsync(@Header("Authorization") String authorization, @QueryMap Map<String, String> params, Callback<BackendResponse<CountInfo, List<FileInfo>>> callback);
}
