/*
 * Keeps the list of discovered PC servers and routes the client library's discovery, connection
 * and message callbacks to the two sub-controllers. Discovery adds or replaces servers in
 * serverList and broadcasts each change. onConnect records the server and broadcasts a request,
 * which the GenericReceiver built in registerReceiver picks up: it either connects an unconnected
 * server or, once connected, asks that server for its Wi-Fi sync info. Incoming text messages are
 * dispatched by command group. registerReceiver creates and registers the receivers built with
 * this object as listener, and the most recently constructed instance is published statically.
 */
package com.obtazo.android.biu.backendapi.pcapiwrapper.airlink.control;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Parcelable;
import android.util.Log;

import com.obtazo.airborne.client.ABClientException;
import com.obtazo.airborne.client.ABServerInfo;
import com.obtazo.airborne.client.IABClient;
import com.obtazo.android.biu.core.backupcore.receiver.WifiReceiver;
import com.obtazo.airborne.client.util.ABConnectReceiver;
import com.obtazo.airborne.client.util.ABDiscoveryReceiver;
import com.obtazo.airborne.client.util.ABMessageReceiver;
import com.obtazo.airborne.client.util.ClientHolder;
import com.obtazo.airborne.client.util.IABConnectNotify;
import com.obtazo.airborne.client.util.IABDiscoveryNotify;
import com.obtazo.airborne.client.util.IABMessageNotify;
import com.obtazo.android.biu.backendapi.pcapiwrapper.airlink.receiver.GenericReceiver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ABController implements IABMessageNotify,IABConnectNotify,IABDiscoveryNotify,WifiReceiver.WifiStateListener {

    private final String TAG = getClass().getSimpleName();
    /**
     * Value handed to SetHeartBeat each time discovery starts.
     */
    private final int HEATBEAT = 5;

    /**
     * Known servers in discovery order; onServer replaces an equal entry and appends it,
     * onServerLost removes it, and getServerList returns this same list, not a copy.
     */
    ArrayList<ABServerInfoWrapper> serverList = new ArrayList<ABServerInfoWrapper>();
    private ClientHolder mClientHolder;
    private IABClient mClient;
    private int mAppId;
    private Context mContext;
    private ABDiscoveryReceiver mDiscoveryReceiver;
    private ABConnectReceiver mConnectionReceiver;
    private ABMessageReceiver mMsgReceiver;
    private WifiReceiver mWifiReceiver;
    private GenericReceiver mWifiServerReceiver;
    /**
     * Set by the constructor to the newest instance; getInstance returns null until one exists,
     * and the helper methods of ABServerInfoWrapper depend on it.
     */
    private static ABController instance;
    /**
     * Set in onConnect, and disconnected by connectToServer before a new connection is attempted.
     */
    private ABServerInfoWrapper mLastConnectedServer;

    DeviceController mDeviceController;
    WifiSyncController mWifiSyncController;


    /**
     * Rejects a null context; the client comes from ClientHolder for this app id, and both
     * sub-controllers are created with this controller as their sender.
     */
    public ABController(int appId, Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        mContext = context;
        mAppId = appId;
        mClientHolder = ClientHolder.getInstance(mAppId, mContext);
        mClient = mClientHolder.getClient();

        mDeviceController = new DeviceController(this);
        mWifiSyncController = new WifiSyncController(this);

        instance = this;
    }

    public static ABController getInstance(){
        return instance;
    }

    public List<ABServerInfoWrapper> getServerList(){
        return serverList;
    }

    public DeviceController getDeviceController(){
        return mDeviceController;
    }

    public WifiSyncController getWifiSyncController(){
        return mWifiSyncController;
    }


    /**
     * Guards registerReceiver and unregisterReceiver so each receiver is registered at most once
     * between unregistrations.
     */
    boolean isRegistered = false;

    /**
     * Receiver objects are created lazily and kept across unregister calls, so repeated calls
     * reuse them; registration itself happens only when isRegistered is false.
     */
    public void registerReceiver(){
        if(mDiscoveryReceiver==null){
            mDiscoveryReceiver = new ABDiscoveryReceiver(mAppId, this);
        }

        if(mMsgReceiver==null){
            mConnectionReceiver = new ABConnectReceiver(mAppId, this);
        }

        if(mMsgReceiver==null){
            mMsgReceiver = new ABMessageReceiver(this);
        }

        if(mWifiReceiver==null){
            mWifiReceiver = new WifiReceiver(this);
        }

        if(mWifiServerReceiver==null){
            mWifiServerReceiver = new GenericReceiver(new GenericReceiver.GenericReceiverListener() {
                @Override
                public void onReceive(Intent intent) {
                    ABServerInfoWrapper serverInfo = null;
                    // The extra must be a parcelled ABServerInfoWrapper; a missing extra or any
                    // other type is ignored.
                    Parcelable serverInfoData = (Parcelable) intent.getParcelableExtra("ABAction_Server_Info");
                    if (serverInfoData != null && serverInfoData instanceof ABServerInfoWrapper) {
                        serverInfo = (ABServerInfoWrapper) serverInfoData;
                    }
                    if(serverInfo != null){
                        // An unconnected server is connected first, and its onConnect rebroadcasts
                        // this request; on a later pass, if the server reports connected, it is
                        // asked for its Wi-Fi sync info.
                        if(!serverInfo.getABServerInfo().isConnected()){
                            connectToServer(serverInfo.getABServerInfo());
                        }else{
                            mWifiSyncController.getWifiSyncServerInfo(serverInfo);
                        }
                    }
                }
            });
        }


        if(!isRegistered){
            mDiscoveryReceiver.register(mContext);
            mConnectionReceiver.register(mContext);
            mMsgReceiver.register(mContext);
            mWifiReceiver.register(mContext);
            // Registered with the action name that WifiSyncController.requestWifiServerInfo
            // broadcasts.
            mWifiServerReceiver.register(mContext,"ABAction_Action_Request_WIFI_Server_Info");
            isRegistered=true;
        }
    }

    /**
     * Does nothing when not registered; the receivers stay allocated so registerReceiver can reuse
     * them.
     */
    public void unregisterReceiver(){
        if(!isRegistered){
            return ;
        }
        mDiscoveryReceiver.unregister(mContext);
        mConnectionReceiver.unregister(mContext);
        mMsgReceiver.unregister(mContext);
        mWifiReceiver.unregister(mContext);
        mWifiServerReceiver.unregister(mContext);
        isRegistered=false;
    }

    /**
     * The heartbeat is set after discovery starts, using HEATBEAT.
     */
    public void startDiscovery() {
        mClient.StartDiscovery();
        mClient.SetHeartBeat(HEATBEAT);
    }

    public void stopDiscovery() {
        mClient.StopDiscovery();
    }


    @Override
    public void onAuthenticationNeeded(int serverID) {
        setLog(serverID,"onAuthenticationNeeded");
    }


    @Override
    public void onConnect(int serverID) {
        // Only servers already in serverList are tracked; an unknown id leaves
        // mLastConnectedServer unchanged and sends no request.
        ABServerInfoWrapper serverInfo = getServerById(serverID);
        if(serverInfo!=null){
            mLastConnectedServer = serverInfo;
            WifiSyncController.requestWifiServerInfo(mContext,serverInfo);
        }
    }

    /**
     * Linear search by the client's server id; returns the first match or null.
     */
    private ABServerInfoWrapper getServerById(int id){
        for (ABServerInfoWrapper info : serverList) {
            if(info.getABServerInfo().getId()==id){
                return info;
            }
        }
        return null;
    }

    @Override
    public void onDisconnect(int i) {
        setLog(i,"onDisconnect");
    }

    @Override
    public void onConnectError(int i) {
        // A connect error is treated like a lost server, so the entry is dropped from serverList.
        setLog(i,"onConnectError");
        onServerLost(i);
    }

    @Override
    public void onHeartBeatTimeout(int i) {
        setLog(i,"onHeartBeatTimeout");
    }

    /**
     * Logs only for ids still present in serverList; unknown ids produce no output.
     */
    private void setLog(int i, String s){
        ABServerInfoWrapper serverInfo = getServerById(i);
        if(serverInfo!=null){
            Log.i(TAG, String.format("/---- device:%s ,host:%s ,%s  -----/", serverInfo.getABServerInfo().getInstanceName(), serverInfo.getABServerInfo().getHost(),s));
        }
    }


    @Override
    public void onServer(ABServerInfo serverInfo) {
        // Removes the first existing entry equal to the new info, so a rediscovered server is
        // replaced by a fresh wrapper at the end of the list instead of being duplicated.
        for (int i=0;i< serverList.size();i++) {
            if(serverList.get(i).getABServerInfo().equals(serverInfo)){
                serverList.remove(i);
                break;
            }
        }
        Log.i(TAG, String.format("new server:{%s}.{%s} connected", serverInfo.getHost(), serverInfo.getInstanceName()));
        ABServerInfoWrapper newServer = new ABServerInfoWrapper(serverInfo);
        serverList.add(newServer);
        mDeviceController.notifyServerChanged(mContext,newServer);
    }

    /**
     * Null is ignored. Any previously connected server is disconnected first, and an already
     * connected target is not reconnected; client errors are printed and swallowed, so callers get
     * no failure signal.
     */
    public void connectToServer(ABServerInfo serverInfo) {
        if(serverInfo==null){
            return ;
        }
        disconnectServer(mLastConnectedServer);
        if(!serverInfo.isConnected()){
            try {
                mClient.Connect(serverInfo.getId());
            } catch (ABClientException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onServerLost(int serverID) {
        ABServerInfoWrapper serverInfo = getServerById(serverID);
        if(serverInfo!=null){
            disconnectServer(serverInfo);
            serverList.remove(serverInfo);
            // The entry is marked disconnected before the change broadcast, so listeners receive
            // the disconnected state.
            serverInfo.getABServerInfo().setIsConnected(false);
            mDeviceController.notifyServerChanged(mContext,serverInfo);
        }
        setLog(serverID,"onServerLost");
    }

    /**
     * Acts only on a non-null, connected server; the client's Disconnect takes no id, so it drops
     * the client's current connection.
     */
    public void disconnectServer(ABServerInfoWrapper serverInfo) {

        if(serverInfo!=null && serverInfo.getABServerInfo().isConnected()){
            try {
                mClient.Disconnect();
            } catch (ABClientException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onTextMessage(int serverID, int commandId, String commandData) {

        // The command group is encoded in the high bits of the command id
        if((commandId & ABCommand.Cmd_Device) > 0){
            if(commandId == ABCommand.Cmd_Device_Base){
                mDeviceController.sendDeviceInfo(mContext);
            }
        }else if((commandId & ABCommand.Cmd_WifiSync) > 0){
            switch(commandId){
                case ABCommand.Cmd_WifiSync_GetServerInfo:
                    // The command data is the JSON that loadPCServerInfo parses; an empty string
                    // makes it throw IllegalArgumentException.
                    WifiSyncController.loadPCServerInfo(mContext,commandData);
                    break;

            }
        }

    }

    @Override
    public void onProgressMessage(int serverID, int neroAppID, long min, long max, long progress) {
        Log.i(TAG,String.format("/---- ABController.onApplicationStarted,server%s,id:%s,min:%s,max:%s ,progress:%s   ----/",serverID,neroAppID,min,max,progress));
    }

    @Override
    public void onApplicationChecked(int serverID, int neroAppID, boolean isStarted) {
        Log.i(TAG,String.format("/---- ABController.onApplicationStarted,server%s,neroappid:%s,result:%s  ----/",serverID,neroAppID,isStarted));
    }

    @Override
    public void onApplicationStarted(int serverID, int neroAppID, boolean succeed, int resultCode) {
        Log.i(TAG,String.format("/---- ABController.onApplicationStarted,server%s,neroappid:%s,started:%s , resultcode:%s ----/",serverID,neroAppID,succeed,resultCode));
    }

    @Override
    public void onTransferRequest(int serverID, int transferID, String transferName, String contentType, long size) {
        Log.i(TAG,String.format("/---- ABController.onTransferRequest,server%s,tid:%s,path:%s ,mimeType:%s , size:%s ----/",serverID,transferID,transferName,contentType,size));
    }

    @Override
    public void onTransferData(int serverID, int transferID, long offset, int len, byte[] stream) {
        Log.i(TAG,String.format("/---- ABController.onTransferData,server%s,tid:%s,offset:%s , size:%s ----/",serverID,transferID,offset,len));
    }

    /**
     * Server ids of zero or below throw IllegalArgumentException; a null payload is sent as an
     * empty string, and client errors are printed rather than rethrown.
     */
    public void sendText(int serverID, JSONObject commandData) {
        if(serverID<=0){
            throw new IllegalArgumentException();
        }
        try {
            String commandDataStr = commandData==null ? "" : commandData.toString();
            mClient.SendText(serverID,commandDataStr);
        } catch (ABClientException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWifiStateChanged(NetworkInfo.State state) {
        if(state == NetworkInfo.State.CONNECTED){
            if(!isRegistered){
                registerReceiver();
            }
        }else if(state == NetworkInfo.State.DISCONNECTED){
        }
    }
}
