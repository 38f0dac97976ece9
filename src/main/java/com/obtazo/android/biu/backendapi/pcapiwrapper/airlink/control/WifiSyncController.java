/*
 * Sends the Wi-Fi sync authorization and server-info commands to a connected PC and turns the PC's
 * reply into a PCServerInfo broadcast. The local broadcast from requestWifiServerInfo is handled
 * by ABController's receiver, which calls getWifiSyncServerInfo. The reply arrives in
 * ABController.onTextMessage, which hands it to loadPCServerInfo, and that method publishes the
 * result as ABAction_Action_Connected_Wifi_Server.
 */
package com.obtazo.android.biu.backendapi.pcapiwrapper.airlink.control;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.PCServerInfo;
import com.obtazo.android.biu.backendapi.pcapiwrapper.airlink.receiver.GenericReceiver;
import com.obtazo.android.biu.common.LongObject;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiSyncController extends ControllerBase {

    private final String VERIFYNUM = "verifynum";

    public WifiSyncController(ABController abController) {
        super(abController);
    }

    /**
     * The code is sent under the verifynum key; if the server is not connected, nothing is sent.
     */
    public void verifyWifiSyncAuthorize(ABServerInfoWrapper serverInfo,String verifyNum) {

        JSONObject commandData = new JSONObject();
        try {
            commandData.put(VERIFYNUM,verifyNum);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sentCommand(serverInfo,ABCommand.Cmd_WifiSync_Authorize_Verify, commandData);
    }

    public void requestWifiAuthorize(ABServerInfoWrapper serverInfo) {
        // No payload; sendText transmits a null payload as an empty string.
        sentCommand(serverInfo,ABCommand.Cmd_WifiSync_Authorize_Request, null);
    }

    public void getWifiSyncServerInfo(ABServerInfoWrapper serverInfo) {
        sentCommand(serverInfo, ABCommand.Cmd_WifiSync_GetServerInfo, null);
    }


    public static void requestWifiServerInfo(Context context,ABServerInfoWrapper serverInfo) {

        // Null arguments throw IllegalArgumentException.
        if(context == null || serverInfo == null){
            throw new IllegalArgumentException();
        }

        Intent intent = new Intent("ABAction_Action_Request_WIFI_Server_Info");
        intent.putExtra("ABAction_Server_Info", serverInfo);
        GenericReceiver.sendLocalBroadcast(context, intent);
    }


    public static void loadPCServerInfo(Context context,String serverConnectionStr) {

        // An empty reply throws IllegalArgumentException instead of broadcasting.
        if(context == null || TextUtils.isEmpty(serverConnectionStr)){
            throw new IllegalArgumentException();
        }

        PCServerInfo pcServerInfo = getPCServerInfo(context,serverConnectionStr);

        Intent intent = new Intent("ABAction_Action_Connected_Wifi_Server");
        intent.putExtra("ABAction_Server_Info", pcServerInfo);
        GenericReceiver.sendLocalBroadcast(context, intent);
    }


    final static String ConnectionStr = "connectionStr";
    private static PCServerInfo getPCServerInfo(Context context, String strServerInfo) {
        JSONObject json = null;

        PCServerInfo serverInfo = null;

        if(TextUtils.isEmpty(strServerInfo)){
            throw new IllegalArgumentException();
        }

        try {
            // Malformed JSON is printed and leaves json null, so a null connection string is
            // passed on.
            json = new JSONObject(strServerInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String connectionStr = null;
        if(json!=null){
            // optString yields an empty string when the key is absent.
            connectionStr = json.optString(ConnectionStr);
        }

        LongObject serverId = new LongObject();
        serverInfo = PCServerInfo.getServerInfo(context,connectionStr,serverId);
        return serverInfo;
    }
}
