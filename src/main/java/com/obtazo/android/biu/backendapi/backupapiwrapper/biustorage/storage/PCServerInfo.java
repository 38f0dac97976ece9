/*
 * Turns an encrypted scanned code into the address of a PC server. The text is decrypted with
 * AES.decrypt and parsed as JSON for host name, service port and an address list, and only
 * addresses on the device's Wi-Fi subnet are kept, the first becoming the current IP. Both
 * getServerInfo overloads share this logic, differing in where the scan text comes from, and
 * report failure by returning null after setting a code in the caller's LongObject. Instances
 * implement Parcelable, so they can travel in a Parcel and be rebuilt by CREATOR.
 */
package com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.obtazo.android.biu.common.LongObject;
import com.obtazo.android.biu.encryption.AES;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PCServerInfo implements Parcelable {
    /**
     * mCandidateIPs holds the same-subnet addresses in the order the JSON listed them, and
     * mCurrentIP is the first of them.
     */
    public String mHostName;
    public ArrayList<String> mCandidateIPs;
    public String mCurrentIP;
    public int mPort = 0;

    private static final String SERVER_HOSTNAME_KEY = "HostName";
    private static final String SERVER_ADDRESS_KEY = "Addresses";
    private static final String SERVER_PORT_KEY = "ServicePort";

    private static final String SCAN_RESULT_KEY = "SCAN_RESULT";
    private static final String SCAN_ESULT_ORMAT_KEY = "SCAN_RESULT_FORMAT";
    private static final String QR_CODE_VALUE = "QR_CODE";

    public static final Parcelable.Creator<PCServerInfo> CREATOR = new Parcelable.Creator<PCServerInfo>() {
        @Override
        public PCServerInfo createFromParcel(Parcel in) {
            return new PCServerInfo(in);
        }

        @Override
        public PCServerInfo[] newArray(int size) {
            return new PCServerInfo[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes: host, port, candidate list, current IP.
     * Changing one without the other misaligns every later field.
     */
    protected PCServerInfo(Parcel in) {
        mHostName = in.readString();
        this.mPort = in.readInt();
        mCandidateIPs = in.createStringArrayList();
        mCurrentIP = in.readString();
    }

    /**
     * Requires non-null extra and error. Only a scan whose format extra equals the QR code value
     * is parsed; any other format returns null with code 122. With no same-subnet address the code
     * is 121 even if host or port are also missing. Only after an address is found does a missing
     * host, or a port of 0 or less, give 122.
     */
    public static PCServerInfo getServerInfo(Context context, Bundle extra, LongObject error) {
        PCServerInfo info = null;
        String format = extra.getString(SCAN_ESULT_ORMAT_KEY);
        if (!TextUtils.isEmpty(format) && format.equals(QR_CODE_VALUE)) {
            String result = extra.getString(SCAN_RESULT_KEY);
            String decryptedResult = null;
            String hostName = null;
            String currentIP = null;
            ArrayList<String> pcIPs = new ArrayList<String>();
            int port = 0;
            try {
                // Any exception from decryption, JSON parsing, a non-numeric port or address, or
                // the subnet check lands in the catch below and becomes code 122.
                decryptedResult = AES.decrypt(result);

                JSONObject jsonObject = new JSONObject(decryptedResult);

                // Get all the getHostName, this is compulsory.
                if (jsonObject.has(SERVER_HOSTNAME_KEY)) {
                    hostName = jsonObject.getString(SERVER_HOSTNAME_KEY);
                }
                else {
                    hostName = "";
                }

                // Get Service Port, this is compulsory.
                if (jsonObject.has(SERVER_PORT_KEY)) {
                    port = jsonObject.getInt(SERVER_PORT_KEY);
                } else {
                    port = 0;
                }

                // Get all the address, this is compulsory.
                if (jsonObject.has(SERVER_ADDRESS_KEY)) {
                    JSONArray jsonArray = jsonObject.getJSONArray(SERVER_ADDRESS_KEY);
                    if (jsonArray != null && jsonArray.length() > 0) {
                        // Choose one IP to connect.
                        int total = jsonArray.length();
                        for (int i = 0; i < total; i++) {
                            String ip = jsonArray.getString(i);

                            // Check if the ip same sub network with local
                            if (isSameSubNetwork(context, ip)) {
                                pcIPs.add(ip);
                            }
                        }
                    }
                }

                if (pcIPs.size() == 0) {
                    error.setValue(121L);
                    return null;
                } else {
                    // The first matching address in JSON order becomes the current IP, and the
                    // full list is kept alongside it.
                    currentIP = pcIPs.get(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                error.setValue(122L);
                return null;
            }
            if (TextUtils.isEmpty(hostName) || TextUtils.isEmpty(currentIP) || port <= 0) {
                error.setValue(122L);
                return null;
            }
            info = new PCServerInfo(hostName, currentIP, pcIPs, port);
        } else {
            error.setValue(122L);
        }
        return info;
    }

    /**
     * Same parsing and codes as the Bundle variant, but it takes the scan text directly; null or
     * empty text returns null with 122 before any decryption.
     */
    public static PCServerInfo getServerInfo(Context context, String scanResult, LongObject errorCode) {
        PCServerInfo info = null;
        ArrayList<String> candidateIPs = new ArrayList<String>();
        if (TextUtils.isEmpty(scanResult)) {
            errorCode.setValue(122L);
            return info;
        }
        try {
            String decryptedResult = AES.decrypt(scanResult);
            JSONObject jsonObject = new JSONObject(decryptedResult);
            String hostName = "";
            int port = 0;

            // Get all the getHostName, this is compulsory.
            if (jsonObject.has(SERVER_HOSTNAME_KEY)) {
                hostName = jsonObject.getString(SERVER_HOSTNAME_KEY);
            }
            else {
                hostName = "";
            }

            // Get Service Port, this is compulsory.
            if (jsonObject.has(SERVER_PORT_KEY)) {
                port = jsonObject.getInt(SERVER_PORT_KEY);
            } else {
                port = 0;
            }

            // Get all the address, this is compulsory.
            if (jsonObject.has(SERVER_ADDRESS_KEY)) {
                JSONArray jsonArray = jsonObject.getJSONArray(SERVER_ADDRESS_KEY);
                if (jsonArray != null && jsonArray.length() > 0) {
                    // Choose one IP to connect.
                    int total = jsonArray.length();
                    for (int i = 0; i < total; i++) {
                        String ip = jsonArray.getString(i);

                        // Check if the ip same sub network with local
                        if (isSameSubNetwork(context, ip)) {
                            candidateIPs.add(ip);
                        }
                    }
                }
            }

            String currentIP = "";

            if (candidateIPs.size() == 0) {
                errorCode.setValue(121L);
                return info;
            } else {
                currentIP = candidateIPs.get(0);
            }
            if (TextUtils.isEmpty(hostName) || TextUtils.isEmpty(currentIP) || port <= 0) {
                errorCode.setValue(122L);
                return null;
            }
            info = new PCServerInfo(hostName, currentIP, candidateIPs, port);
        } catch (Exception e) {
            e.printStackTrace();
            errorCode.setValue(122L);
            return info;
        }

        return info;
    }

    /**
     * Stores the given list reference, not a copy, so later changes by the caller show through
     * mCandidateIPs.
     */
    public PCServerInfo(String hostName, String currentIP, ArrayList<String> candidateIPs, int port) {
        mHostName = hostName;
        mCurrentIP = currentIP;
        mCandidateIPs = candidateIPs;
        mPort = port;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mHostName);
        dest.writeInt(mPort);
        dest.writeStringList(mCandidateIPs);
        dest.writeString(mCurrentIP);
    }

    private static boolean isSameSubNetwork(Context context, String serverIP) {
        if (TextUtils.isEmpty(serverIP)) {
            return false;
        }

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpinfo = wifiManager.getDhcpInfo();
        if (dhcpinfo.netmask > 0) {
            int localNetwork = wifiManager.getDhcpInfo().ipAddress & dhcpinfo.netmask;
            return (convertIpAddress(serverIP) & dhcpinfo.netmask) == localNetwork;
        } else {
            // Compares the first three octets of the server IP with those of the DHCP server
            // address. An IP with fewer than three parts throws here, which the callers turn into
            // code 122.
            String pcFirstSegment = Formatter.formatIpAddress(dhcpinfo.serverAddress);
            String pcSplit[] = pcFirstSegment.split("\\.");

            String localSplit[] = serverIP.split("\\.");
            return (pcSplit[0].equals(localSplit[0]) && pcSplit[1].equals(localSplit[1]) && pcSplit[2].equals(localSplit[2]));
        }
    }

    private static int convertIpAddress(String ip) {
        int headIp = 0;
        String[] split = ip.split("\\.");
        for (int i = split.length - 1; i >= 0; i--) {
            int ip_segment = Integer.parseInt(split[i]);
            headIp = headIp << 8 | ip_segment;
        }
        return headIp;
    }
}
