/*
 * Wraps a non-null ABServerInfo so it can travel in intents, parcelling it with Java
 * serialization, and offers per-server shortcuts for authorization and disconnect that go through
 * ABController.getInstance().
 */
package com.obtazo.android.biu.backendapi.pcapiwrapper.airlink.control;

import android.os.Parcel;
import android.os.Parcelable;

import com.obtazo.airborne.client.ABServerInfo;

public class ABServerInfoWrapper implements Parcelable {

    private ABServerInfo mServerInfo;

    public ABServerInfoWrapper(ABServerInfo serverInfo){

        if(serverInfo!=null){
            mServerInfo=serverInfo;
        }else{
            throw new IllegalArgumentException();
        }
    }


    /**
     * Returns the static instance, so the shortcuts below require that an ABController has already
     * been constructed.
     */
    private ABController getABController(){
        return ABController.getInstance();
    }

    public ABServerInfo getABServerInfo() {
        return mServerInfo;
    }

    public void requestAuthorize(){
        getABController().getWifiSyncController().requestWifiAuthorize(this);
    }

    public void verifyAuthorize(String num){
        getABController().getWifiSyncController().verifyWifiSyncAuthorize(this,num);
    }

    public void disconnect(){
        getABController().disconnectServer(this);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The whole server info is written as one Serializable, and the Parcel constructor reads
        // it back the same way.
        dest.writeSerializable(mServerInfo);
    }

    public static final Parcelable.Creator<ABServerInfoWrapper> CREATOR = new Parcelable.Creator<ABServerInfoWrapper>() {
        public ABServerInfoWrapper createFromParcel(Parcel in) {
            return new ABServerInfoWrapper(in);
        }

        public ABServerInfoWrapper[] newArray(int size) {
            return new ABServerInfoWrapper[size];
        }
    };

    /**
     * Unlike the public constructor, this path does not check for null.
     */
    protected ABServerInfoWrapper(Parcel in) {
        mServerInfo = (ABServerInfo) in.readSerializable();
    }
}
