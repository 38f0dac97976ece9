/*
 * Shared base for sub-controllers, holding the ABController they send JSON commands through.
 */
package com.obtazo.android.biu.backendapi.pcapiwrapper.airlink.control;

import org.json.JSONObject;

public abstract class ControllerBase {

    protected ABController mABController;

    public ControllerBase(ABController abController) {
        if(abController==null){
            throw new IllegalArgumentException();
        }
        mABController = abController;
    }

    protected void sendCommand(int commandId, JSONObject commandData){
        mABController.sendText(commandId,commandData);
    }

    /**
     * Sends only when the server wrapper is non-null and reports connected; otherwise the command
     * is dropped without notice.
     */
    protected void sentCommand(ABServerInfoWrapper serverInfo,int commandId, JSONObject commandData){
        if(serverInfo!=null && serverInfo.getABServerInfo().isConnected()){
            sendCommand(commandId,commandData);
        }
    }

}
