/*
 * Parses a reply into two length-prefixed byte arrays and a result code. readObject starts from
 * AUTH_FAIL and switches to AUTH_OK only once both arrays are read, so a read error yields a
 * failed response instead of an exception.
 */
package com.obtazo.airborne.client.network;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;

public class AuthResponse {
	public static final int AUTH_OK = 0;
	public static final int AUTH_FAIL = 1;
	public static final int AUTH_MISSING = 2;

	private byte[] mS;
	private byte[] mB;
	private int mR;

	public AuthResponse(byte[] s, byte[] B, int r){
		mS = s;
		mB = B;
		mR = r;
	}
	private AuthResponse(){
		mS = null;
		mB = null;
		mR = AUTH_FAIL;		
	}
	public final byte[] getS(){
		return mS;
	}
	public final byte[] getB(){
		return mB;
	}
	public final int getR(){
		return mR;
	}
	public static AuthResponse readObject(DataInput socketIn){
		AuthResponse response = new AuthResponse();
		try {
			int len = socketIn.readInt();
			response.mS = readBytes(socketIn, len);
			
			len = socketIn.readInt();
			response.mB = readBytes(socketIn, len);
			
			response.mR = AUTH_OK;					
		} catch (IOException e) {
			// a failed read leaves the response marked as AUTH_FAIL
		}			
		return response;
	}
	/**
	 * Reads len bytes in chunks of at most 8192, so a large length claim allocates only as data
	 * arrives. For example, len 20000 reads 8192, then 8192, then 3616. A negative length fails,
	 * and zero returns an empty array.
	 */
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
