/*
 * Persists the PC backup server's name, port and candidate IP list in the "PCServerInfo"
 * preference group through the BasePreference helpers, and rebuilds a PCServerInfo from them. The
 * IP list is stored as one semicolon-joined string, so the write and read paths must use the same
 * separator. Writes skip empty or non-positive fields and leave earlier values in place. The clear
 * method resets all three keys to the same defaults the reader treats as absent.
 */
package com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage;

import android.content.Context;
import android.text.TextUtils;

import com.obtazo.android.biu.common.BasePreference;

import java.util.ArrayList;

public class PreferencePCServer extends BasePreference {
    private static final String PREFS_NAME_PC = "PCServerInfo";
    private static final String KEY_PC_NAME = "ServerName";
    private static final String KEY_PC_PORT = "Port";
    private static final String KEY_PC_IPLIST = "IPList";

    /**
     * Returns null unless a non-empty name, a port above zero and at least one IP are all stored;
     * the first stored IP becomes the current address. For example, stored "a;b" with port 8080
     * yields current IP "a" and candidates [a, b].
     */
    public static PCServerInfo getServerInfoFromPreference(Context context){
        PCServerInfo pcServerInfo = null;
        String serverName = getStringFromPreference(context,PREFS_NAME_PC,KEY_PC_NAME,"");
        int port = getIntFromPreference(context,PREFS_NAME_PC,KEY_PC_PORT,0);
        ArrayList<String> candidateIPs = new ArrayList<>();
        String ipListStr = getStringFromPreference(context,PREFS_NAME_PC,KEY_PC_IPLIST,"");
        if(!TextUtils.isEmpty(ipListStr)){
            // String.split drops trailing empty strings, so "a;b;" gives two entries, while "a;;b"
            // keeps an empty middle entry.
            String[] ipArray = ipListStr.split(";");
            if(ipArray != null && ipArray.length > 0){
                for(int i=0;i<ipArray.length;i++){
                    candidateIPs.add(ipArray[i]);
                }
            }
        }
        if(!TextUtils.isEmpty(serverName) && port > 0 && candidateIPs.size() > 0) {
            pcServerInfo = new PCServerInfo(serverName, candidateIPs.get(0), candidateIPs, port);
        }
        return pcServerInfo;
    }

    /**
     * Only non-empty or positive fields overwrite stored values, so a partial PCServerInfo leaves
     * the previous name, port or IP list untouched; a null argument writes nothing.
     */
    public static void writeServerInfoToPreference(Context context, PCServerInfo serverInfo) {
        if(serverInfo != null) {
            if(!TextUtils.isEmpty(serverInfo.mHostName)) {
                saveStringToPreference(context, PREFS_NAME_PC, KEY_PC_NAME, serverInfo.mHostName);
            }

            if(serverInfo.mPort > 0) {
                saveIntToPreference(context, PREFS_NAME_PC, KEY_PC_PORT, serverInfo.mPort);
            }

            int count = serverInfo.mCandidateIPs.size();
            if(count > 0) {
                String ipListStr = "";
                for(int i = 0;i < count; i++){
                    String ipStr = serverInfo.mCandidateIPs.get(i);
                    // The separator goes between entries only, so [a, b, c] becomes "a;b;c", which
                    // the reader splits back into three entries.
                    if(i < count -1){
                        ipStr += ";";
                    }
                    ipListStr +=ipStr;
                }
                saveStringToPreference(context, PREFS_NAME_PC,KEY_PC_IPLIST,ipListStr);
            }
        }
    }

    /**
     * Writes exactly the defaults the reader checks for, so the next getServerInfoFromPreference
     * returns null.
     */
    public static void clearServerInfoToPreference(Context context) {
        saveStringToPreference(context,PREFS_NAME_PC,KEY_PC_NAME,"");
        saveIntToPreference(context,PREFS_NAME_PC,KEY_PC_PORT,0);
        saveStringToPreference(context,PREFS_NAME_PC,KEY_PC_IPLIST,"");
    }
}
