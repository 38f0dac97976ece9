/*
 * Builds this device's description and sends it to the PC, and broadcasts server list changes
 * locally. sendDeviceInfo answers Cmd_Device_Base by putting the Bluetooth name, app version name,
 * Wi-Fi address, netmask and build description into JSON. notifyServerChanged sends a local
 * ABAction_Action_Server_Changed intent carrying the server wrapper.
 */
package com.obtazo.android.biu.backendapi.pcapiwrapper.airlink.control;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.obtazo.android.biu.backendapi.pcapiwrapper.airlink.receiver.GenericReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceController extends ControllerBase{

    public DeviceController(ABController abController) {
        super(abController);
    }

    /**
     * Rejects null, then delegates to ABController.connectToServer, which first disconnects the
     * last connected server.
     */
    public void connectServer(ABServerInfoWrapper serverInfo) {
        if(serverInfo == null){
            throw new IllegalArgumentException();
        }
        mABController.connectToServer(serverInfo.getABServerInfo());
    }

    public void sendDeviceInfo(Context context){
        sendCommand(ABCommand.Cmd_Device_Base,getDeviceInfo(context));
    }

    public void notifyServerChanged(Context context, ABServerInfoWrapper serverInfo){

        // Both arguments are required; null throws IllegalArgumentException before any broadcast.
        if(context == null || serverInfo == null){
            throw new IllegalArgumentException();
        }

        Intent intent = new Intent("ABAction_Action_Server_Changed");
        intent.putExtra("ABAction_Server_Info", serverInfo);
        GenericReceiver.sendLocalBroadcast(context, intent);
    }



    private JSONObject getDeviceInfo(Context context){

        JSONObject json = new JSONObject();

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Devices without a Bluetooth adapter report a null name.
        String deviceName = mBluetoothAdapter != null ? mBluetoothAdapter.getName() : null;

        // The %S conversion upper-cases its argument; for the numeric SDK level the digits stay
        // unchanged.
        String desc = String.format("Manu:%s ,  Prod:%s ,SDK:%S",Build.MANUFACTURER,Build.PRODUCT,Build.VERSION.SDK_INT);

        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String deviceCode = pInfo.versionName;


        String deviceIP = null;
        String deviceMask = null;

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // The address and mask stay null when no Wi-Fi service is available.
        if (wifiManager != null) {

            int ip = wifiManager.getConnectionInfo().getIpAddress();
            deviceIP =  int2Ip(ip);

            int mask =(wifiManager.getDhcpInfo().netmask);
            deviceMask=int2Ip(mask);
        }

        try {
            // With org.json, putting a null value removes the key, so a missing name, ip or
            // netmask is left out of the JSON rather than sent as null.
            json.put("result", CommandResult.Succeed.getValue());
            json.put("name", deviceName);
            json.put("code", deviceCode);

            json.put("ip", deviceIP);
            json.put("netmask", deviceMask);
            json.put("description", desc);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    // Converts a little-endian packed IPv4 address to dotted notation
    private String int2Ip(int ip){

        StringBuffer sb = new StringBuffer();
        int i=0;
        for (i=0;i<4;i++) {
            int a = ip>>i*8 & 0xFF;
            if (i==3) {
                sb.append(a);
            }else {
                sb.append(a+".");
            }
        }
        return sb.toString();
    }

}
