/*
 * Makes blocking HTTP calls to a PC-side backup server for device records, file metadata, file
 * operations, downloads and chunked uploads. Each public method builds a base URL from
 * serverInfo's current IP and port and calls a private overload for one endpoint. On BIUException
 * it moves serverInfo.mCurrentIP to the next candidate IP and retries, so the address that
 * answered is kept for later calls. Each overload checks connectivity, builds a JSON body or query
 * string and sends it through the shared SyncHttpClient with a fresh handler object. It then reads
 * that handler's fields to return the payload or throw the stored exception.
 */
package com.obtazo.android.biu.backendapi.pcapiwrapper;

import android.content.Context;
import android.text.TextUtils;

import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.PCServerInfo;
import com.obtazo.android.biu.backendapi.pcapiwrapper.loopj.FileAsyncHttpResponseHandler;
import com.obtazo.android.biu.backendapi.pcapiwrapper.loopj.RequestParams;
import com.obtazo.android.biu.backendapi.pcapiwrapper.loopj.SyncHttpClient;
import com.obtazo.android.biu.common.FileUtils;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.common.exception.PCNetworkException;
import com.obtazo.android.biu.core.backupcore.listeners.OnProgressListener;
import com.obtazo.android.biu.core.networkmonitor.NetworkMonitor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// wrapper for PC Backup API
public class PCClient {
	/**
	 * Charset for every StringEntity JSON body built here; if the platform rejects it, the body
	 * builders throw BIUException(99, 15036).
	 */
	public static final String DEFAULT_CHARSET = "UTF-8";

	/**
	 * Applied once to the injected client in the constructor, so every request made through this
	 * wrapper, each 8 KiB upload chunk included, gets a 30 000 ms limit.
	 */
	private static final int TIMEOUT = 30 * 1000; // 30 seconds
	/**
	 * Size of the read buffer in uploadFileSync and so the largest body of one chunked_upload
	 * request: a 20 000-byte file goes out as 8192 + 8192 + 3616 bytes.
	 */
	private static final int CHUNK_SIZE = 8192; // 8KB

	/**
	 * Shared by every call on this instance; each request method waits for it to return and then
	 * reads the handler fields that the callbacks filled in.
	 */
	private SyncHttpClient mSyncHttpClient = null;
	/**
	 * Null until setContext is called. It is handed to NetworkMonitor.checkNetworkConnection_PC
	 * before requests and passed with most requests, and cancelAll cancels by this same object.
	 */
	private Context mContext = null;

	// for interrupt
	private AtomicBoolean mIsInterruputed = new AtomicBoolean(false);

	/**
	 * Sets the timeout on the client that is passed in, so the 30 s limit also holds for any other
	 * code using the same SyncHttpClient object.
	 */
	public PCClient(SyncHttpClient syncHttpClient) {
		mSyncHttpClient = syncHttpClient;
		mSyncHttpClient.setTimeout(TIMEOUT);
	}

	/**
	 * Set this before calling any request method, since every request path passes mContext to the
	 * network check and most pass it to the client.
	 */
	public void setContext(Context context) {
		mContext = context;
	}

	public void cancelAll() {
		// Cancels the requests registered under mContext; a cancelled request ends in the
		// handlers' onCancel, which makes the waiting method throw BIUException(107).
		mSyncHttpClient.cancelRequests(mContext, true);
	}

	/**
	 * Read by uploadFileSync before each chunk; the AtomicBoolean lets another thread raise the
	 * flag while an upload loop is running.
	 */
	public boolean isInterrupted() {
		return mIsInterruputed.get();
	}

	/**
	 * Nothing in this class clears the flag. After setInterrupt(true), every later upload of a
	 * non-empty file stops at its first chunk until the caller sets it back to false.
	 */
	public void setInterrupt(boolean isInterrupted) {
		mIsInterruputed.set(isInterrupted);
	}

	/**
	 * Unlike the other public methods, this one catches every Exception and answers false instead
	 * of throwing once the candidates run out. A reply of false also ends the loop at once through
	 * the break, without trying other IPs.
	 */
	public boolean isServicePostSupport(PCServerInfo serverInfo) {
		if (serverInfo == null)
			return false;

		int ipTotalCounter = 0;
		int ipCounter = 0;
		String requestUrl = "";
		boolean isFinished = false;

		do {
			try {
				requestUrl = getServerURL(serverInfo.mCurrentIP, serverInfo.mPort);

				isFinished = isServicePostSupport(requestUrl);
				break;
			}

			catch (Exception e) {
				ipTotalCounter = serverInfo.mCandidateIPs.size();
				if (ipCounter < ipTotalCounter) {
					String tmp_ip = serverInfo.mCandidateIPs.get(ipCounter);
					if (serverInfo.mCurrentIP.equals(tmp_ip)) {
						ipCounter++;
					}

					if (ipCounter != ipTotalCounter) {
						serverInfo.mCurrentIP = serverInfo.mCandidateIPs.get(ipCounter);
						ipCounter++;
					} else {
						break;
					}
				} else {
					break;
				}
			}
		} while (!isFinished);

		return isFinished;
	}

	/**
	 * A missing or JSON-null "service_post_supported" counts as false. A value getBoolean cannot
	 * read throws JSONException, which the caller treats like a network failure and tries the next
	 * IP.
	 */
	private boolean isServicePostSupport(String serverUrl) throws Exception {
		JSONObject result = getServiceInfoSync(serverUrl);

		if (result == null || result.isNull("service_post_supported")) {
			return false;
		}

		boolean servicePostSupported = result.getBoolean("service_post_supported");
		return servicePostSupported;
	}

	/**
	 * Throws BIUException(104) for a null serverInfo. The current IP is tried first, then the
	 * candidates in list order, and serverInfo.mCurrentIP is left at whichever address was last
	 * tried.
	 */
	public JSONObject getServiceInfoSync(PCServerInfo serverInfo) throws BIUException {
		if (serverInfo == null) {
			throw new BIUException(104);
		}

		String requestUrl = null;
		JSONObject result = null;
		int ipTotalCounter = 0;
		int ipCounter = 0;
		boolean isFinished = false;

		do {
			try {
				requestUrl = getServerURL(serverInfo.mCurrentIP, serverInfo.mPort);

				result = getServiceInfoSync(requestUrl);
				isFinished = true;
			}

			catch (BIUException bie) {
				// Trace with candidates [A, B, C] and current A. First failure: index 0 is A,
				// equal to the current IP, so the counter becomes 1; current becomes B, counter 2.
				// Second failure: C differs from B, so current becomes C, counter 3. Third
				// failure: 3 < 3 is false, so the exception is rethrown. An empty candidate list
				// rethrows on the first failure.
				ipTotalCounter = serverInfo.mCandidateIPs.size();
				if (ipCounter < ipTotalCounter) {
					String tmp_ip = serverInfo.mCandidateIPs.get(ipCounter);
					if (serverInfo.mCurrentIP.equals(tmp_ip)) {
						ipCounter++;
					}

					if (ipCounter != ipTotalCounter) {
						serverInfo.mCurrentIP = serverInfo.mCandidateIPs.get(ipCounter);
						ipCounter++;
					} else {
						// Rethrows the exception from the most recent attempt, so the caller sees
						// why the last IP tried failed, not the first.
						throw bie;
					}
				} else {
					throw bie;
				}
			}
		} while (!isFinished);

		return result;
	}

	/**
	 * Checks connectivity, then sends a GET to "/files/get_service_info". The handler fields are
	 * read right after get returns, so this relies on a callback having run by then. If none ran,
	 * result stays false and the handler's default BIUException(408, 15000) is thrown.
	 */
	private JSONObject getServiceInfoSync(String serverUrl) throws BIUException {
		NetworkMonitor.checkNetworkConnection_PC(mContext);
		serverUrl += "/files/get_service_info";

		SyncJSONResponseHandler syncJSNHandler = new SyncJSONResponseHandler("get_service_info");
		mSyncHttpClient.get(serverUrl, syncJSNHandler.jsonSyncHandler);

		if (syncJSNHandler.result) {
			return syncJSNHandler.resultJSON;
		} else
			throw syncJSNHandler.resultException;
	}

	/**
	 * Connectivity is checked once here before the loop and again inside each attempt; failover
	 * follows the same walk as getServiceInfoSync.
	 */
	public JSONArray listDevicesSync(PCServerInfo serverInfo) throws BIUException {
		if (serverInfo == null) {
			throw new BIUException(104);
		}
		NetworkMonitor.checkNetworkConnection_PC(mContext);

		int ipTotalCounter = 0;
		int ipCounter = 0;
		String requestUrl = null;
		JSONArray result = null;
		boolean isFinished = false;

		do {
			try {
				requestUrl = getServerURL(serverInfo.mCurrentIP, serverInfo.mPort);
				result = listDevicesSync(requestUrl);

				isFinished = true;
			}

			catch (BIUException bie) {
				ipTotalCounter = serverInfo.mCandidateIPs.size();
				if (ipCounter < ipTotalCounter) {
					String tmp_ip = serverInfo.mCandidateIPs.get(ipCounter);

					if (serverInfo.mCurrentIP.equals(tmp_ip)) {
						ipCounter++;
					}

					if (ipCounter != ipTotalCounter) {
						serverInfo.mCurrentIP = serverInfo.mCandidateIPs.get(ipCounter);
						ipCounter++;
					} else {
						throw bie;
					}
				} else {
					throw bie;
				}
			}
		} while (!isFinished);

		return result;
	}

	/**
	 * Returns resultJSONArray, which only the JSONArray onSuccess overload fills. If the server
	 * answers with a JSON object or plain text, the call still succeeds but returns null.
	 */
	private JSONArray listDevicesSync(String serverUrl) throws BIUException {
		serverUrl += "/files/get_devices";

		SyncJSONResponseHandler syncJSNHandler = new SyncJSONResponseHandler("get_devices");
		NetworkMonitor.checkNetworkConnection_PC(mContext);
		mSyncHttpClient.get(mContext, serverUrl, syncJSNHandler.jsonSyncHandler);

		if (syncJSNHandler.result) {
			return syncJSNHandler.resultJSONArray;
		} else
			throw syncJSNHandler.resultException;
	}

	/**
	 * Same failover walk as getServiceInfoSync; deviceName may be empty, in which case the posted
	 * body carries no name.
	 */
	public JSONObject createDeviceSync(PCServerInfo serverInfo, String deviceName) throws BIUException {
		if (serverInfo == null) {
			throw new BIUException(104);
		}

		int ipTotalCounter = 0;
		int ipCounter = 0;
		String requestUrl = "";
		boolean isFinished = false;
		JSONObject result = null;

		do {
			try {
				requestUrl = getServerURL(serverInfo.mCurrentIP, serverInfo.mPort);
				result = createDeviceSync(requestUrl, deviceName);

				isFinished = true;
			}

			catch (BIUException bie) {
				ipTotalCounter = serverInfo.mCandidateIPs.size();
				if (ipCounter < ipTotalCounter) {
					String tmp_ip = serverInfo.mCandidateIPs.get(ipCounter);
					if (serverInfo.mCurrentIP.equals(tmp_ip)) {
						ipCounter++;
					}

					if (ipCounter != ipTotalCounter) {
						serverInfo.mCurrentIP = serverInfo.mCandidateIPs.get(ipCounter);
						ipCounter++;
					} else {
						throw bie;
					}
				} else {
					throw bie;
				}
			}
		} while (!isFinished);

		return result;
	}

	/**
	 * Posts {"device_name": ...} as application/json to "/files/create_device"; a null or empty
	 * deviceName sends "{}". A JSONException is wrapped in BIUException, and a rejected charset
	 * becomes BIUException(99, 15036).
	 */
	private JSONObject createDeviceSync(String serverUrl, String deviceName) throws BIUException {
		JSONObject jsonParam = new JSONObject();

		NetworkMonitor.checkNetworkConnection_PC(mContext);

		StringEntity requestEntity = null;
		try {
			if (!TextUtils.isEmpty(deviceName)) {
				jsonParam.put("device_name", deviceName);
			}

			requestEntity = new StringEntity(jsonParam.toString(), DEFAULT_CHARSET);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new BIUException(e);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new BIUException(99, 15036, e.toString());
		}

		SyncJSONResponseHandler syncJSNHandler = new SyncJSONResponseHandler("create_device");
		serverUrl += "/files/create_device";
		mSyncHttpClient.post(mContext, serverUrl, requestEntity, "application/json", syncJSNHandler.jsonSyncHandler);

		if (syncJSNHandler.result) {
			return syncJSNHandler.resultJSON;
		} else
			throw syncJSNHandler.resultException;
	}

	/**
	 * Checks connectivity before the retry loop as well as in each attempt, so an absent network
	 * fails before any candidate IP is changed.
	 */
	public JSONObject deleteDeviceSync(PCServerInfo serverInfo, String deviceName) throws BIUException {
		if (serverInfo == null) {
			throw new BIUException(104);
		}

		NetworkMonitor.checkNetworkConnection_PC(mContext);
		int ipTotalCounter = 0;
		int ipCounter = 0;
		String requestUrl = "";
		boolean isFinished = false;
		JSONObject result = null;

		do {
			try {
				requestUrl = getServerURL(serverInfo.mCurrentIP, serverInfo.mPort);
				result = deleteDeviceSync(requestUrl, deviceName);

				isFinished = true;
			}

			catch (BIUException bie) {
				ipTotalCounter = serverInfo.mCandidateIPs.size();
				if (ipCounter < ipTotalCounter) {
					String tmp_ip = serverInfo.mCandidateIPs.get(ipCounter);
					if (serverInfo.mCurrentIP.equals(tmp_ip)) {
						ipCounter++;
					}

					if (ipCounter != ipTotalCounter) {
						serverInfo.mCurrentIP = serverInfo.mCandidateIPs.get(ipCounter);
						ipCounter++;
					} else {
						throw bie;
					}
				} else {
					throw bie;
				}
			}
		} while (!isFinished);

		return result;
	}

	/**
	 * Same body shape as createDeviceSync, sent to "/files/delete_device"; the server's JSON
	 * object reply is returned.
	 */
	private JSONObject deleteDeviceSync(String serverUrl, String deviceName) throws BIUException {
		JSONObject jsonParam = new JSONObject();

		NetworkMonitor.checkNetworkConnection_PC(mContext);

		StringEntity requestEntity = null;
		try {
			if (!TextUtils.isEmpty(deviceName)) {
				jsonParam.put("device_name", deviceName);
			}

			requestEntity = new StringEntity(jsonParam.toString(), DEFAULT_CHARSET);

		} catch (JSONException e) {
			e.printStackTrace();
			throw new BIUException(e);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new BIUException(99, 15036, e.toString());
		}

		SyncJSONResponseHandler syncJSNHandler = new SyncJSONResponseHandler("delete_device");
		serverUrl += "/files/delete_device";
		mSyncHttpClient.post(mContext, serverUrl, requestEntity, "application/json", syncJSNHandler.jsonSyncHandler);

		if (syncJSNHandler.result) {
			return syncJSNHandler.resultJSON;
		} else
			throw syncJSNHandler.resultException;
	}

	/**
	 * Connectivity is checked before the loop; each attempt posts the state for deviceName to the
	 * current IP and walks the candidates on failure.
	 */
	public JSONObject setConnectionStateSync(PCServerInfo serverInfo, String deviceName, long deviceState) throws BIUException {
		if (serverInfo == null) {
			throw new BIUException(104);
		}

		NetworkMonitor.checkNetworkConnection_PC(mContext);
		int ipTotalCounter = 0;
		int ipCounter = 0;
		String requestUrl = "";
		boolean isFinished = false;
		JSONObject result = null;

		do {
			try {
				requestUrl = getServerURL(serverInfo.mCurrentIP, serverInfo.mPort);
				result = setConnectionStateSync(requestUrl, deviceName, deviceState);

				isFinished = true;
			}

			catch (BIUException bie) {
				ipTotalCounter = serverInfo.mCandidateIPs.size();
				if (ipCounter < ipTotalCounter) {
					String tmp_ip = serverInfo.mCandidateIPs.get(ipCounter);
					if (serverInfo.mCurrentIP.equals(tmp_ip)) {
						ipCounter++;
					}

					if (ipCounter != ipTotalCounter) {
						serverInfo.mCurrentIP = serverInfo.mCandidateIPs.get(ipCounter);
						ipCounter++;
					} else {
						throw bie;
					}
				} else {
					throw bie;
				}
			}
		} while (!isFinished);

		return result;
	}

	/**
	 * deviceName fills both "device_name" and "device_model", and deviceState goes out as a
	 * string: name "Tab" with state 1 gives the keys device_name "Tab", device_model "Tab" and
	 * device_state "1".
	 */
	private JSONObject setConnectionStateSync(String serverUrl, String deviceName, long deviceState) throws BIUException {
		JSONObject jsonParam = new JSONObject();
		NetworkMonitor.checkNetworkConnection_PC(mContext);

		StringEntity requestEntity = null;
		try {
			if (!TextUtils.isEmpty(deviceName)) {
				jsonParam.put("device_name", deviceName);
			}

			if (!TextUtils.isEmpty(deviceName)) {
				jsonParam.put("device_model", deviceName);
			}

			jsonParam.put("device_state", String.valueOf(deviceState));
			requestEntity = new StringEntity(jsonParam.toString(), DEFAULT_CHARSET);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new BIUException(e);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new BIUException(99, 15036, e.toString());
		}

		SyncJSONResponseHandler syncJSNHandler = new SyncJSONResponseHandler("set_connection_state");
		serverUrl += "/files/set_connection_state";
		mSyncHttpClient.post(mContext, serverUrl, requestEntity, "application/json", syncJSNHandler.jsonSyncHandler);
		if (syncJSNHandler.result) {
			return syncJSNHandler.resultJSON;
		} else
			throw syncJSNHandler.resultException;
	}

	/**
	 * useServicePost picks a JSON body sent by POST over query parameters sent by GET;
	 * isServicePostSupport is the method here that reports which one a server accepts.
	 */
	public JSONObject listFilesSync(PCServerInfo serverInfo, String device_name, String path, boolean list, boolean useServicePost) throws BIUException {
		if (serverInfo == null) {
			throw new BIUException(104);
		}
		int ipTotalCounter = 0;
		int ipCounter = 0;
		String requestUrl = "";
		boolean isFinished = false;
		JSONObject result = null;

		do {
			try {
				requestUrl = getServerURL(serverInfo.mCurrentIP, serverInfo.mPort);
				result = listFilesSync(requestUrl, device_name, path, list, useServicePost);

				isFinished = true;
			}

			catch (BIUException bie) {
				ipTotalCounter = serverInfo.mCandidateIPs.size();
				if (ipCounter < ipTotalCounter) {
					String tmp_ip = serverInfo.mCandidateIPs.get(ipCounter);
					if (serverInfo.mCurrentIP.equals(tmp_ip)) {
						ipCounter++;
					}

					if (ipCounter != ipTotalCounter) {
						serverInfo.mCurrentIP = serverInfo.mCandidateIPs.get(ipCounter);
						ipCounter++;
					} else {
						throw bie;
					}
				} else {
					throw bie;
				}
			}
		} while (!isFinished);

		return result;
	}

	/**
	 * Only routes by useServicePost; both variants check connectivity themselves.
	 */
	private JSONObject listFilesSync(String serverUrl, String device_name, String path, boolean list, boolean useServicePost) throws BIUException {
		if (useServicePost)
			return listFilesSync_POST(serverUrl, device_name, path, list);
		else
			return listFilesSync_GET(serverUrl, device_name, path, list);
	}

	/**
	 * The query starts as "?" and each present value appends "&key=value". Device "my phone", path
	 * "/a b" and list true give "/files/metadata?&device_name=my+phone&path=%2Fa+b&list=true";
	 * with nothing set, the URL ends in a bare "?".
	 */
	private JSONObject listFilesSync_GET(String serverUrl, String device_name, String path, boolean list) throws BIUException {
		NetworkMonitor.checkNetworkConnection_PC(mContext);

		String antParamStr = "?";
		if (!TextUtils.isEmpty(device_name)) {
			String encoded = null;
			try {
				// Every Java platform must support UTF-8, so encoded is not left null in practice;
				// if it were, the text "null" would be put into the query.
				encoded = URLEncoder.encode(device_name, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			antParamStr += "&device_name=" + encoded;
		}

		if (!TextUtils.isEmpty(path)) {
			String encoded = null;
			try {
				encoded = URLEncoder.encode(path, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			antParamStr += "&path=" + encoded;
		}

		if (list) {
			antParamStr += "&list=true";
		}

		serverUrl += "/files/metadata" + antParamStr;

		SyncJSONResponseHandler syncJSNHandler = new SyncJSONResponseHandler("metadata");
		// Passes null params, so the query string built above is the whole query.
		mSyncHttpClient.get(mContext, serverUrl, null, syncJSNHandler.jsonSyncHandler);

		if (syncJSNHandler.result) {
			return syncJSNHandler.resultJSON;
		} else
			throw syncJSNHandler.resultException;
	}

	/**
	 * Posts to "/metadata" on the server root rather than "/files/metadata". "list" is added only
	 * when true, so false and absent look the same to the server.
	 */
	private JSONObject listFilesSync_POST(String serverUrl, String device_name, String path, boolean list) throws BIUException {
		NetworkMonitor.checkNetworkConnection_PC(mContext);

		StringEntity requestEntity = null;
		JSONObject jsonParam = new JSONObject();

		try {
			if (!TextUtils.isEmpty(device_name)) {
				jsonParam.put("device_name", device_name);
			}

			if (!TextUtils.isEmpty(path)) {
				jsonParam.put("path", path);
			}

			if (list) {
				jsonParam.put("list", list);
			}

			requestEntity = new StringEntity(jsonParam.toString(), DEFAULT_CHARSET);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new BIUException(e);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new BIUException(99, 15036, e.toString());
		}

		SyncJSONResponseHandler syncJSNHandler = new SyncJSONResponseHandler("metadata");
		serverUrl += "/metadata";

		mSyncHttpClient.post(mContext, serverUrl, requestEntity, "application/json", syncJSNHandler.jsonSyncHandler);

		if (syncJSNHandler.result) {
			return syncJSNHandler.resultJSON;
		} else
			throw syncJSNHandler.resultException;
	}

	/**
	 * Same failover walk; each attempt posts the delete for path on device_name to the current IP.
	 */
	public JSONObject deleteFileSync(PCServerInfo serverInfo, String device_name, String path) throws BIUException {
		if (serverInfo == null) {
			throw new BIUException(104);
		}

		int ipTotalCounter = 0;
		int ipCounter = 0;
		String requestUrl = "";
		boolean isFinished = false;
		JSONObject result = null;

		do {
			try {
				requestUrl = getServerURL(serverInfo.mCurrentIP, serverInfo.mPort);
				result = deleteFileSync(requestUrl, device_name, path);

				isFinished = true;
			}

			catch (BIUException bie) {
				ipTotalCounter = serverInfo.mCandidateIPs.size();
				if (ipCounter < ipTotalCounter) {
					String tmp_ip = serverInfo.mCandidateIPs.get(ipCounter);
					if (serverInfo.mCurrentIP.equals(tmp_ip)) {
						ipCounter++;
					}

					if (ipCounter != ipTotalCounter) {
						serverInfo.mCurrentIP = serverInfo.mCandidateIPs.get(ipCounter);
						ipCounter++;
					} else {
						throw bie;
					}
				} else {
					throw bie;
				}
			}
		} while (!isFinished);

		return result;
	}

	/**
	 * device_name and path, each left out when empty, are posted to "/files/fileops/delete"; the
	 * server's JSON object reply is returned.
	 */
	private JSONObject deleteFileSync(String serverUrl, String device_name, String path) throws BIUException {
		JSONObject jsonParam = new JSONObject();

		NetworkMonitor.checkNetworkConnection_PC(mContext);
		StringEntity requestEntity = null;
		try {
			if (!TextUtils.isEmpty(device_name)) {
				jsonParam.put("device_name", device_name);
			}

			if (!TextUtils.isEmpty(path)) {
				jsonParam.put("path", path);
			}

			requestEntity = new StringEntity(jsonParam.toString(), DEFAULT_CHARSET);

		} catch (JSONException e) {
			e.printStackTrace();
			throw new BIUException(e);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new BIUException(99, 15036, e.toString());
		}

		SyncJSONResponseHandler syncJSNHandler = new SyncJSONResponseHandler("delete");
		serverUrl += "/files/fileops/delete";
		mSyncHttpClient.post(mContext, serverUrl, requestEntity, "application/json", syncJSNHandler.jsonSyncHandler);

		if (syncJSNHandler.result) {
			return syncJSNHandler.resultJSON;
		} else
			throw syncJSNHandler.resultException;
	}

	/**
	 * Returns a boolean instead of the server's JSON: true on success, and an exception once every
	 * candidate has failed.
	 */
	public boolean moveFileSync(PCServerInfo serverInfo, String device_name, String from_path, String to_path) throws BIUException {
		if (serverInfo == null) {
			throw new BIUException(104);
		}

		int ipTotalCounter = 0;
		int ipCounter = 0;
		String requestUrl = "";
		boolean isFinished = false;
		boolean result = false;

		do {
			try {
				requestUrl = getServerURL(serverInfo.mCurrentIP, serverInfo.mPort);
				result = moveFileSync(requestUrl, device_name, from_path, to_path);
				isFinished = true;

			}

			catch (BIUException bie) {
				ipTotalCounter = serverInfo.mCandidateIPs.size();
				if (ipCounter < ipTotalCounter) {
					String tmp_ip = serverInfo.mCandidateIPs.get(ipCounter);
					if (serverInfo.mCurrentIP.equals(tmp_ip)) {
						ipCounter++;
					}

					if (ipCounter != ipTotalCounter) {
						serverInfo.mCurrentIP = serverInfo.mCandidateIPs.get(ipCounter);
						ipCounter++;
					} else {
						throw bie;
					}
				} else {
					throw bie;
				}
			}
		} while (!isFinished);

		return result;
	}

	/**
	 * Returns the handler's result flag, which is true on this branch, so the reply body is
	 * dropped and every failure arrives as an exception.
	 */
	private boolean moveFileSync(String serverUrl, String device_name, String from_path, String to_path) throws BIUException {
		JSONObject jsonParam = new JSONObject();

		StringEntity requestEntity = null;
		NetworkMonitor.checkNetworkConnection_PC(mContext);
		try {
			if (!TextUtils.isEmpty(device_name)) {
				jsonParam.put("device_name", device_name);
			}

			if (!TextUtils.isEmpty(from_path)) {
				jsonParam.put("from_path", from_path);
			}

			if (!TextUtils.isEmpty(to_path)) {
				jsonParam.put("to_path", to_path);
			}

			requestEntity = new StringEntity(jsonParam.toString(), DEFAULT_CHARSET);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new BIUException(e);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new BIUException(99, 15036, e.toString());
		}

		SyncJSONResponseHandler syncJSNHandler = new SyncJSONResponseHandler("move");
		serverUrl += "/files/fileops/move";

		mSyncHttpClient.post(mContext, serverUrl, requestEntity, "application/json", syncJSNHandler.jsonSyncHandler);
		if (syncJSNHandler.result) {
			return syncJSNHandler.result;
		} else
			throw syncJSNHandler.resultException;
	}

	/**
	 * Same failover walk; each attempt asks the current IP to create the folder path on
	 * device_name.
	 */
	public JSONObject createFolderSync(PCServerInfo serverInfo, String device_name, String path) throws BIUException {
		if (serverInfo == null) {
			throw new BIUException(104);
		}

		int ipTotalCounter = 0;
		int ipCounter = 0;
		String requestUrl = "";
		boolean isFinished = false;
		JSONObject result = null;

		do {
			try {
				requestUrl = getServerURL(serverInfo.mCurrentIP, serverInfo.mPort);
				result = createFolderSync(requestUrl, device_name, path);
				isFinished = true;

			}

			catch (BIUException bie) {
				ipTotalCounter = serverInfo.mCandidateIPs.size();
				if (ipCounter < ipTotalCounter) {
					String tmp_ip = serverInfo.mCandidateIPs.get(ipCounter);

					if (serverInfo.mCurrentIP.equals(tmp_ip)) {
						ipCounter++;
					}

					if (ipCounter != ipTotalCounter) {
						serverInfo.mCurrentIP = serverInfo.mCandidateIPs.get(ipCounter);
						ipCounter++;
					} else {
						throw bie;
					}
				} else {
					throw bie;
				}
			}
		} while (!isFinished);

		return result;
	}

	/**
	 * device_name and path, each left out when empty, are posted to
	 * "/files/fileops/create_folder".
	 */
	private JSONObject createFolderSync(String serverUrl, String device_name, String path) throws BIUException {
		JSONObject jsonParam = new JSONObject();

		NetworkMonitor.checkNetworkConnection_PC(mContext);
		StringEntity requestEntity = null;
		try {
			if (!TextUtils.isEmpty(device_name)) {
				jsonParam.put("device_name", device_name);
			}
			if (!TextUtils.isEmpty(path)) {
				jsonParam.put("path", path);
			}

			requestEntity = new StringEntity(jsonParam.toString(), DEFAULT_CHARSET);

		} catch (JSONException e) {
			e.printStackTrace();
			throw new BIUException(e);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new BIUException(99, 15036, e.toString());
		}

		SyncJSONResponseHandler syncJSNHandler = new SyncJSONResponseHandler("create_folder");
		serverUrl += "/files/fileops/create_folder";

		mSyncHttpClient.post(mContext, serverUrl, requestEntity, "application/json", syncJSNHandler.jsonSyncHandler);

		if (syncJSNHandler.result) {
			return syncJSNHandler.resultJSON;
		} else {
			throw syncJSNHandler.resultException;
		}
	}

	/**
	 * Same GET/POST split as listFilesSync but without the list flag, so the server returns
	 * metadata for path itself.
	 */
	public JSONObject getFileInfoSync(PCServerInfo serverInfo, String device_name, String path, boolean useServicePost) throws BIUException {
		if (serverInfo == null) {
			throw new BIUException(104);
		}

		int ipTotalCounter = 0;
		int ipCounter = 0;
		String requestUrl = "";
		boolean isFinished = false;
		JSONObject result = null;

		do {
			try {
				requestUrl = getServerURL(serverInfo.mCurrentIP, serverInfo.mPort);
				result = getFileInfoSync(requestUrl, device_name, path, useServicePost);
				isFinished = true;

			}

			catch (BIUException bie) {
				ipTotalCounter = serverInfo.mCandidateIPs.size();
				if (ipCounter < ipTotalCounter) {
					String tmp_ip = serverInfo.mCandidateIPs.get(ipCounter);
					if (serverInfo.mCurrentIP.equals(tmp_ip)) {
						ipCounter++;
					}

					if (ipCounter != ipTotalCounter) {
						serverInfo.mCurrentIP = serverInfo.mCandidateIPs.get(ipCounter);
						ipCounter++;
					} else {
						throw bie;
					}
				} else {
					throw bie;
				}
			}
		} while (!isFinished);

		return result;
	}

	private JSONObject getFileInfoSync(String serverUrl, String device_name, String path, boolean useServicePost) throws BIUException {
		if (useServicePost)
			return getFileInfo_POST(serverUrl, device_name, path);
		else
			return getFileInfo_GET(serverUrl, device_name, path);
	}

	/**
	 * path is put without the emptiness check used by the other body builders; the request goes to
	 * "/metadata" on the server root, like listFilesSync_POST.
	 */
	private JSONObject getFileInfo_POST(String serverUrl, String device_name, String path) throws BIUException {
		JSONObject jsonParam = new JSONObject();

		NetworkMonitor.checkNetworkConnection_PC(mContext);

		StringEntity requestEntity = null;
		try {
			if (!TextUtils.isEmpty(device_name)) {
				jsonParam.put("device_name", device_name);
			}

			jsonParam.put("path", path);
			requestEntity = new StringEntity(jsonParam.toString(), DEFAULT_CHARSET);

		} catch (JSONException e) {
			e.printStackTrace();
			throw new BIUException(e);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new BIUException(99, 15036, e.toString());
		}

		SyncJSONResponseHandler syncJSNHandler = new SyncJSONResponseHandler("metadata");
		serverUrl += "/metadata";

		mSyncHttpClient.post(mContext, serverUrl, requestEntity, "application/json", syncJSNHandler.jsonSyncHandler);

		if (syncJSNHandler.result) {
			return syncJSNHandler.resultJSON;
		} else
			throw syncJSNHandler.resultException;
	}

	/**
	 * Query built as in listFilesSync_GET minus "list"; device "d", path "/f" gives
	 * "/files/metadata?&device_name=d&path=%2Ff".
	 */
	private JSONObject getFileInfo_GET(String serverUrl, String device_name, String path) throws BIUException {
		NetworkMonitor.checkNetworkConnection_PC(mContext);
		String antParamStr = "?";
		if (!TextUtils.isEmpty(device_name)) {
			String encoded = null;
			try {
				encoded = URLEncoder.encode(device_name, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			antParamStr += "&device_name=" + encoded;
		}

		if (!TextUtils.isEmpty(path)) {
			String encoded = null;
			try {
				encoded = URLEncoder.encode(path, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			antParamStr += "&path=" + encoded;
		}

		serverUrl += "/files/metadata" + antParamStr;

		SyncJSONResponseHandler syncJSNHandler = new SyncJSONResponseHandler("metadata");
		mSyncHttpClient.get(mContext, serverUrl, syncJSNHandler.jsonSyncHandler);

		if (syncJSNHandler.result) {
			return syncJSNHandler.resultJSON;
		} else
			throw syncJSNHandler.resultException;
	}

	/**
	 * Same failover walk; useServicePost is handed down to choose how the values are sent.
	 */
	public JSONObject createNewFileSync(PCServerInfo serverInfo, String device_name, String path, boolean useServicePost) throws BIUException {
		if (serverInfo == null) {
			throw new BIUException(104);
		}

		int ipTotalCounter = 0;
		int ipCounter = 0;
		String requestUrl = "";
		boolean isFinished = false;
		JSONObject result = null;

		do {
			try {
				requestUrl = getServerURL(serverInfo.mCurrentIP, serverInfo.mPort);
				result = createNewFileSync(requestUrl, device_name, path, useServicePost);
				isFinished = true;
			}

			catch (BIUException bie) {
				ipTotalCounter = serverInfo.mCandidateIPs.size();
				if (ipCounter < ipTotalCounter) {
					String tmp_ip = serverInfo.mCandidateIPs.get(ipCounter);
					if (serverInfo.mCurrentIP.equals(tmp_ip)) {
						ipCounter++;
					}

					if (ipCounter != ipTotalCounter) {
						serverInfo.mCurrentIP = serverInfo.mCandidateIPs.get(ipCounter);
						ipCounter++;
					} else {
						throw bie;
					}
				} else {
					throw bie;
				}
			}
		} while (!isFinished);

		return result;
	}

	/**
	 * With useServicePost the values go in a JSON body posted to "/files/fileops/create_file";
	 * otherwise they go in the query of a POST without a body to "/files/file".
	 */
	private JSONObject createNewFileSync(String serverUrl, String device_name, String path, boolean useServicePost) throws BIUException {
		if (useServicePost)
			return createNewFile_JSONParam(serverUrl, device_name, path);
		else
			return createNewFile_URLParam(serverUrl, device_name, path);
	}

	private JSONObject createNewFile_JSONParam(String serverUrl, String device_name, String path) throws BIUException {
		JSONObject jsonParam = new JSONObject();
		NetworkMonitor.checkNetworkConnection_PC(mContext);
		StringEntity requestEntity = null;
		try {
			if (!TextUtils.isEmpty(device_name)) {
				jsonParam.put("device_name", device_name);
			}

			if (!TextUtils.isEmpty(path)) {
				jsonParam.put("path", path);
			}

			requestEntity = new StringEntity(jsonParam.toString(), DEFAULT_CHARSET);

		} catch (JSONException e) {
			e.printStackTrace();
			throw new BIUException(e);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new BIUException(99, 15036, e.toString());
		}

		SyncJSONResponseHandler syncJSNHandler = new SyncJSONResponseHandler("create_file");
		serverUrl += "/files/fileops/create_file";
		mSyncHttpClient.post(mContext, serverUrl, requestEntity, "application/json", syncJSNHandler.jsonSyncHandler);
		if (syncJSNHandler.result) {
			return syncJSNHandler.resultJSON;
		} else
			throw syncJSNHandler.resultException;
	}

	/**
	 * The request has no entity and is sent without mContext; device "cam" and path "/x" give a
	 * POST to "/files/file?&device_name=cam&path=%2Fx".
	 */
	private JSONObject createNewFile_URLParam(String serverUrl, String device_name, String path) throws BIUException {

		NetworkMonitor.checkNetworkConnection_PC(mContext);

		String antParamStr = "?";
		if (!TextUtils.isEmpty(device_name)) {
			String encoded = null;
			try {
				encoded = URLEncoder.encode(device_name, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			antParamStr += "&device_name=" + encoded;
		}

		if (!TextUtils.isEmpty(path)) {
			String encoded = null;
			try {
				encoded = URLEncoder.encode(path, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			antParamStr += "&path=" + encoded;
		}

		serverUrl += "/files/file" + antParamStr;

		SyncJSONResponseHandler syncJSNHandler = new SyncJSONResponseHandler("create_file");
		mSyncHttpClient.post(serverUrl, syncJSNHandler.jsonSyncHandler);
		if (syncJSNHandler.result) {
			return syncJSNHandler.resultJSON;
		} else
			throw syncJSNHandler.resultException;
	}

	/**
	 * A failed attempt can leave targetFile created on disk, since creation happens inside each
	 * attempt; later candidates then write into that same file.
	 */
	public boolean downloadFileSync(PCServerInfo serverInfo, String device_name, String path, File targetFile, boolean useServicePost) throws BIUException {
		if (serverInfo == null) {
			throw new BIUException(104);
		}

		int ipTotalCounter = 0;
		int ipCounter = 0;
		String requestUrl = "";
		boolean isFinished = false;
		boolean result = false;

		do {
			try {
				requestUrl = getServerURL(serverInfo.mCurrentIP, serverInfo.mPort);
				result = downloadFileSync(requestUrl, device_name, path, targetFile, useServicePost);
				isFinished = true;
			}
			catch (BIUException bie) {
				ipTotalCounter = serverInfo.mCandidateIPs.size();
				if (ipCounter < ipTotalCounter) {
					String tmp_ip = serverInfo.mCandidateIPs.get(ipCounter);
					if (serverInfo.mCurrentIP.equals(tmp_ip)) {
						ipCounter++;
					}

					if (ipCounter != ipTotalCounter) {
						serverInfo.mCurrentIP = serverInfo.mCandidateIPs.get(ipCounter);
						ipCounter++; // move next counter
					} else {
						throw bie;
					}
				} else // the last one
				{
					throw bie;
				}

			}

		} while (!isFinished);

		return result;
	}

	/**
	 * A missing targetFile is created through FileUtils.createNewFile before any network check,
	 * and an IOException there becomes BIUException(303, 20101); an existing file is left for the
	 * file handler to write into.
	 */
	private boolean downloadFileSync(String serverUrl, String device_name, String path, File targetFile, boolean useServicePost) throws BIUException {

		if (!targetFile.exists()) {
			try {
				FileUtils.createNewFile(targetFile.getAbsolutePath(), false);
			} catch (IOException e) {
				e.printStackTrace();
				throw new BIUException(303, 20101, e.toString());
			}
		}

		if( useServicePost )
			return downloadFile_POST(serverUrl, device_name, path, targetFile);
		else
			return downloadFile_GET(serverUrl, device_name, path, targetFile);
	}

	/**
	 * Posts device_name and path to "/download"; the reply body is handed to the file handler
	 * bound to targetFile.
	 */
	private boolean downloadFile_POST(String serverUrl, String device_name, String path, File targetFile) throws BIUException {
		JSONObject jsonParam = new JSONObject();

		NetworkMonitor.checkNetworkConnection_PC(mContext);

		StringEntity requestEntity = null;
		try {
			if (!TextUtils.isEmpty(device_name)) {
				jsonParam.put("device_name", device_name);
			}

			if (!TextUtils.isEmpty(path)) {
				jsonParam.put("path", path);
			}

			requestEntity = new StringEntity(jsonParam.toString(), DEFAULT_CHARSET);

		} catch (JSONException e) {
			e.printStackTrace();
			throw new BIUException(e);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new BIUException(99, 15036, e.toString());
		}

		// The progress listener is null, so onProgress reports are dropped for downloads started
		// here.
		SyncFileResponseHandler syncFL = new SyncFileResponseHandler("file", targetFile, null);
		serverUrl += "/download";

		mSyncHttpClient.post(mContext, serverUrl, requestEntity, "application/json", syncFL.fileSyncHandler);

		if (syncFL.result)
			return syncFL.result;
		else
			throw syncFL.resultException;
	}

	/**
	 * Sends a GET to "/files/file" with the same query encoding as listFilesSync_GET; device "d"
	 * and path "/a b" give "?&device_name=d&path=%2Fa+b".
	 */
	private boolean downloadFile_GET(String serverUrl, String device_name, String path, File targetFile) throws BIUException {
		NetworkMonitor.checkNetworkConnection_PC(mContext);

		String antParamStr = "?";
		if (!TextUtils.isEmpty(device_name)) {
			String encoded = null;
			try {
				encoded = URLEncoder.encode(device_name, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			antParamStr += "&device_name=" + encoded;
		}

		if (!TextUtils.isEmpty(path)) {
			String encoded = null;
			try {
				encoded = URLEncoder.encode(path, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			antParamStr += "&path=" + encoded;
		}

		serverUrl += "/files/file" + antParamStr;

		SyncFileResponseHandler syncFL = new SyncFileResponseHandler("file", targetFile, null);
		mSyncHttpClient.get(mContext, serverUrl, syncFL.fileSyncHandler);

		if (syncFL.result)
			return syncFL.result;
		else
			throw syncFL.resultException;
	}

	/**
	 * A retry reruns the whole upload on the next IP: a new upload ID, every chunk again from
	 * offset 0, and a new commit. An interruption is also a BIUException, so it too moves to the
	 * next candidate, where it fails again at the first chunk while the flag is set.
	 */
	public boolean uploadFileSync(PCServerInfo serverInfo, File uploadFile, String device_name, String path) throws BIUException {
		if (serverInfo == null) {
			throw new BIUException(104);
		}

		int ipTotalCounter = 0;
		int ipCounter = 0;
		String requestUrl = "";
		boolean isFinished = false;
		boolean result = false;

		do {
			try {
				requestUrl = getServerURL(serverInfo.mCurrentIP, serverInfo.mPort);
				result = uploadFileSync(requestUrl, uploadFile, device_name, path);

				isFinished = true;
			}

			catch (BIUException bie) {
				ipTotalCounter = serverInfo.mCandidateIPs.size();
				if (ipCounter < ipTotalCounter) {
					String tmp_ip = serverInfo.mCandidateIPs.get(ipCounter);
					if (serverInfo.mCurrentIP.equals(tmp_ip)) {
						ipCounter++;
					}

					if (ipCounter != ipTotalCounter) {
						serverInfo.mCurrentIP = serverInfo.mCandidateIPs.get(ipCounter);
						ipCounter++;
					} else {
						throw bie;
					}
				} else // the last one
				{
					throw bie;
				}
			}

		} while (!isFinished);

		return result;
	}

	/**
	 * Chunk requests carry only the upload ID and offset; device_name and the target path reach
	 * the server only in the final commit, so the commit has to follow the last chunk.
	 */
	private boolean uploadFileSync(String serverUrl, File uploadFile, String device_name, String target_path) throws BIUException {
		// get upload ID
		String uploadId = getUploadID(serverUrl);
		// A null ID is rejected as BIUException(408, 11000) before the file is opened.
		if (uploadId == null) {
			throw new BIUException(408, 11000);
		}

		// chunked upload
		NetworkMonitor.checkNetworkConnection_PC(mContext);
		// totalCount is the offset of the next chunk and grows by the bytes actually read, so
		// short reads still give exact offsets. Offsets are int values, exact only up to
		// Integer.MAX_VALUE bytes. An empty file sends no chunks and goes straight to the commit.
		int totalCount = 0, bytesRead = 0;
		byte[] buffer = new byte[CHUNK_SIZE];

		FileInputStream fis = null;

		try {
			fis = new FileInputStream(uploadFile);
			while ((bytesRead = fis.read(buffer)) != -1) {
				// The flag is read before each chunk is sent; chunks already sent stay on the
				// server and no commit is made.
				if (isInterrupted())  // user interruption
					throw new BIUException(107, 11000);

				chunkUpload2(serverUrl, uploadId, totalCount, buffer, 0, bytesRead);
				totalCount += bytesRead;
			}
		} catch (BIUException bie) {
			// Rethrown unchanged so chunk failures and interruptions keep their own codes instead
			// of being remapped by the I/O catches below.
			throw bie;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// An upload file that cannot be opened gives BIUException(303, 20102); a read error
			// part way through gives BIUException(408, 11000).
			throw new BIUException(303, 20102, e.toString());
		} catch (IOException e) {
			e.printStackTrace();
			throw new BIUException(408, 11000);
		} finally {
			// The stream is closed on every exit path; a failure while closing is only printed and
			// does not change the outcome.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// final commit
		return commitChunkUpload(serverUrl, device_name, uploadId, target_path);
	}

	/**
	 * Posts with no body to "/files/chunked_upload" with an empty uploadid and offset 0 in the
	 * query. A success without a JSON object or without "upload_id" is BIUException(408, 11000),
	 * an unreadable value is a wrapped JSONException, and a failed request throws the handler's
	 * exception.
	 */
	private String getUploadID(String serverUrl) throws BIUException {
		NetworkMonitor.checkNetworkConnection_PC(mContext);
		serverUrl += "/files/chunked_upload?uploadid=&offset=0";

		SyncJSONResponseHandler syncJSNHandler = new SyncJSONResponseHandler("chunked_upload");
		mSyncHttpClient.post(mContext, serverUrl, null, syncJSNHandler.jsonSyncHandler);

		if (syncJSNHandler.result) {
			if (syncJSNHandler.resultJSON != null) {
				if (syncJSNHandler.resultJSON.has("upload_id")) {
					try {
						return syncJSNHandler.resultJSON.getString("upload_id");
					} catch (JSONException e) {
						e.printStackTrace();
						throw new BIUException(e);
					}
				} else
					throw new BIUException(408, 11000);
			} else
				throw new BIUException(408, 11000);
		} else {
			throw syncJSNHandler.resultException;
		}
	}

	/**
	 * device_name, path and upload_id, each left out when empty, are posted to
	 * "/files/commit_chunked_upload"; success returns true.
	 */
	private boolean commitChunkUpload(String serverUrl, String device_name, String uploadId, String targetPath) throws BIUException {
		JSONObject jsonParam = new JSONObject();

		NetworkMonitor.checkNetworkConnection_PC(mContext);

		StringEntity requestEntity = null;
		try {
			if (!TextUtils.isEmpty(device_name)) {
				jsonParam.put("device_name", device_name);
			}

			if (!TextUtils.isEmpty(targetPath)) {
				jsonParam.put("path", targetPath);
			}

			if (!TextUtils.isEmpty(uploadId)) {
				jsonParam.put("upload_id", uploadId);
			}

			requestEntity = new StringEntity(jsonParam.toString(), DEFAULT_CHARSET);

		} catch (JSONException e) {
			e.printStackTrace();
			throw new BIUException(e);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new BIUException(99, 15036, e.toString());
		}

		serverUrl += "/files/commit_chunked_upload";
		SyncJSONResponseHandler syncJSNHandler = new SyncJSONResponseHandler("commit_chunked_upload");
		mSyncHttpClient.post(mContext, serverUrl, requestEntity, "application/json", syncJSNHandler.jsonSyncHandler);

		if (syncJSNHandler.result) {
			return syncJSNHandler.result;
		} else
			throw syncJSNHandler.resultException;
	}

	// uploads one chunk of the buffer as a raw octet-stream body
	private boolean chunkUpload2(String serverUrl, String uploadId, int offset, byte[] buffer, int bufferOffset, int bufferSize) throws BIUException {

		RequestParams fileUploadParams = new RequestParams();
		fileUploadParams.setHttpEntityIsRepeatable(true);

		if (buffer == null || bufferSize == 0)
			;
		else {
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer, bufferOffset, bufferSize);
			fileUploadParams.put("inputStream", bais);
		}

		// The label only names the action in a PCNetworkException, so a failed chunk is reported
		// as "commit_chunked_upload".
		SyncJSONResponseHandler syncJSNHandler = new SyncJSONResponseHandler("commit_chunked_upload");
		InputStreamEntity entity = null;
		try {

			// The stream spans bufferSize bytes from index 0 of buffer, and available() on a fresh
			// ByteArrayInputStream equals that count. With chunked encoding off, the body is sent
			// with a fixed length of bufferSize bytes.
			InputStream bais = new ByteArrayInputStream(buffer, 0, bufferSize);
			entity = new InputStreamEntity(bais, bais.available());
			entity.setContentEncoding("application/octet-stream");
			entity.setChunked(false);

		} catch (IOException e) {
			// An IOException while sizing the stream becomes BIUException(303, 20103).
			throw new BIUException(303, 20103, e.toString());
		}

		serverUrl += "/files/chunked_upload";
		// Upload ID "u1" at offset 8192 gives "/files/chunked_upload?upload_id=u1&offset=8192";
		// the ID is appended without URL encoding.
		serverUrl += "?upload_id=" + uploadId + "&offset=" + String.valueOf(offset);

		mSyncHttpClient.post(mContext, serverUrl, entity, "application/octet-stream", syncJSNHandler.jsonSyncHandler);

		if (syncJSNHandler.result) {
			return syncJSNHandler.result;
		} else
			throw syncJSNHandler.resultException;
	}

	private String getServerURL(String ip, int port) {
		String serverUrl = "http://" + ip + ":" + String.valueOf(port);
		return serverUrl;
	}

	/*
	 * wrapper for asynchronous JSON response in synchronous environment
	 */
	class SyncJSONResponseHandler {
		/**
		 * Stays false until a success callback runs; every request method branches on this flag
		 * after the client call returns.
		 */
		public boolean result = false;
		public JSONObject resultJSON = null;
		public JSONArray resultJSONArray = null;
		/**
		 * Default failure: if the client returns without running any callback, result stays false
		 * and this BIUException(408, 15000) is what the caller throws.
		 */
		public BIUException resultException = new BIUException(408, 15000);

		/**
		 * Used only as the label passed to PCNetworkException when a request fails with a
		 * throwable.
		 */
		public String httpAction = null;

		public SyncJSONResponseHandler(String httpAction) {
			this.httpAction = httpAction;
		}

		/**
		 * The anonymous handler writes the outer object's fields, so one SyncJSONResponseHandler
		 * serves exactly one request and is created afresh for each.
		 */
		public JsonSyncHttpResponseHandler jsonSyncHandler = new JsonSyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// A null JSON body still counts as success but leaves resultJSON null, so the
				// caller returns null.
				result = true;
				if (response != null) {
					resultJSON = response;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				result = true;

				if (response != null) {
					resultJSONArray = response;
				}
			}

			// A success body that is not JSON sets neither resultJSON nor resultJSONArray, so
			// callers that return JSON get null.
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				result = true;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
				// With no throwable the failure falls back to BIUException(408, 15000); otherwise
				// the throwable is wrapped with the httpAction label.
				result = false;
				if (e == null)
				{
					resultException = new BIUException(408, 15000);
				} else {
					e.printStackTrace();
					resultException = new PCNetworkException(httpAction, (Exception) e);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				// Same mapping as the JSON failure overload, used when the error body is plain
				// text.
				result = false;
				if (error == null)
				{
					resultException = new BIUException(408, 15000);
				} else {
					error.printStackTrace();
					resultException = new PCNetworkException(httpAction, (Exception) error);
				}
			}

			@Override
			public void onCancel() {
				result = false;
				// Cancellation maps to code 107, the same first code uploadFileSync uses for a
				// user interruption.
				resultException = new BIUException(107);
			}
		};
	}

	/*
	 * wrapper for asynchronous File response and progress in synchronous environment.
	 */
	class SyncFileResponseHandler {
		private String httpAction = null;
		public boolean result = false;
		/**
		 * Same default as SyncJSONResponseHandler: if no callback runs, the download caller throws
		 * BIUException(408, 15000).
		 */
		public BIUException resultException = new BIUException(408, 15000);
		public OnProgressListener progressListener;

		public File targetFile;

		public FileAsyncHttpResponseHandler fileSyncHandler;

		public SyncFileResponseHandler(String httpAction, File targetFile, OnProgressListener progressListener) {
			this.httpAction = httpAction;
			this.targetFile = targetFile;
			this.progressListener = progressListener;

			// The handler is built in the constructor, after targetFile is set, because
			// FileAsyncHttpResponseHandler takes the file when it is constructed.
			fileSyncHandler = new FileAsyncHttpResponseHandler(this.targetFile) {

				@Override
				public void onSuccess(int statusCode, Header[] headers, File file) {
					// Only the flag is set; the file argument is not checked against targetFile.
					result = true;
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable e, File file) {
					result = false;
					// Failure mapping matches SyncJSONResponseHandler, with this handler's
					// httpAction as the label.
					if (e == null)
					{
						resultException = new BIUException(408, 15000);
					} else {
						e.printStackTrace();
						resultException = new PCNetworkException(SyncFileResponseHandler.this.httpAction, (Exception) e);
					}
				}

				@Override
				public void onProgress(int bytesWritten, int totalSize) {
					// The int counts are widened to long for the listener; a 3 000-byte download
					// halfway through reports 1500 and 3000.
					long current = bytesWritten;
					long total = totalSize;

					// A null listener, as in both download paths here, means progress is ignored.
					if (SyncFileResponseHandler.this.progressListener != null) {
						SyncFileResponseHandler.this.progressListener.onProgress(current, total);
					}
				}

				@Override
				public void onCancel() {
					result = false;
					// Cancellation ends the download with BIUException(107), as for JSON requests.
					resultException = new BIUException(107);
				}

			};
		}

	}
}
