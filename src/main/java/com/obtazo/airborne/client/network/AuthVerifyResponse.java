/*
 * Reads a length-prefixed byte array AMK followed by an int port from a DataInput; both
 * constructors are private, so instances come only from readObject.
 */
package com.obtazo.airborne.client.network;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;

public class AuthVerifyResponse {
	private byte[] mAMK;
	private int mPort;
	private AuthVerifyResponse(){
		mAMK = null;
		mPort = 0;
	}
	private AuthVerifyResponse(byte[] amk, int port){
		mAMK = amk;
		mPort = port;
	}
	public final byte[] getAMK(){
		return mAMK;
	}
	public final int getPort(){
		return mPort;
	}
	/**
	 * Returns null when any read fails, including a negative length or a stream that ends early,
	 * so callers must check for null before use.
	 */
	public static AuthVerifyResponse readObject(DataInput socketIn){
		try {
			int len = socketIn.readInt();
			byte[] amk = readBytes(socketIn, len);
			
			int port = socketIn.readInt();					
			return new AuthVerifyResponse(amk, port);
		} catch (IOException e) {
			// a failed read yields no response
		}			
		return null;
	}
	private static byte[] readBytes(DataInput in, int len) throws IOException {
		if (len < 0) throw new IOException("invalid length: " + len);
		byte[] chunk = new byte[Math.min(len, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
		int remaining = len;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
}
