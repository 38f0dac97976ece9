package com.obtazo.airborne.client.network;

import java.io.DataOutput;
import java.io.IOException;
import java.math.BigInteger;

public class AuthRequest {
	private String mI;
	private BigInteger mA;

	AuthRequest(String I, BigInteger A){
		mI = I;
		mA = A;
	}

	public String getI(){
		return mI;
	}
	
	public BigInteger getA(){
		return mA;
	}
	
	public void writeObject(DataOutput socketOut) throws IOException{
		socketOut.writeInt(mI.length());
		// Only the low byte of each char is sent, so the char count written above matches the
		// number of bytes that follow.
		socketOut.writeBytes(mI);
		byte[] ABytes = BigIntegers.asUnsignedByteArray(mA);
		socketOut.writeInt(ABytes.length);
		socketOut.write(ABytes);		
	}
}
