/*
 * Command ids exchanged with the PC: each group is a single high bit, 65536 or 131072, and each
 * command adds a small offset to its group bit.
 */
package com.obtazo.android.biu.backendapi.pcapiwrapper.airlink.control;

public interface ABCommand {

    public static final int Cmd_Device = 65536;
    public static final int Cmd_Device_Base = Cmd_Device + 1;
    public static final int Cmd_Device_Detail = Cmd_Device + 2;
    public static final int Cmd_WifiSync = 131072;
    public static final int Cmd_WifiSync_Authorize_Request = Cmd_WifiSync+1;
    public static final int Cmd_WifiSync_Authorize_Verify = Cmd_WifiSync+2;
    public static final int Cmd_WifiSync_GetServerInfo = Cmd_WifiSync+16;

}
