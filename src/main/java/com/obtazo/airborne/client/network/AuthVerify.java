package com.obtazo.airborne.client.network;

import java.io.DataOutput;
import java.io.IOException;

public class AuthVerify {
	private String mI;
	private byte[] mK;
	private byte[] mM;
	public final String getI(){
		return mI;
	}
	public void setI(String I){
		mI = I;
	}
	public final byte[] getM() {
		return mM;
	}
	public void setM(byte[] m) {
		mM = m;
	}
	public final byte[] getK() {
		return mK;
	}
	public void setK(byte[] k) {
		mK = k;
	}
	public void writeObject(DataOutput socketOut) throws IOException{
		socketOut.writeInt(mI.length());
		socketOut.writeBytes(mI);
		
		socketOut.writeInt(mM.length);
		socketOut.write(mM);;
	}
}
