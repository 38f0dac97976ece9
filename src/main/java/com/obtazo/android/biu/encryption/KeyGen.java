/*
 * Derives a fixed key of the requested byte size from the app's package name. Twice, the package
 * name is folded into an AES key that encrypts a fixed plaintext in ECB mode; the ciphertext bytes
 * are decoded as UTF-8 text and lose their last three characters. The two texts are joined and
 * folded into the final key, so the same package name and size always yield the same bytes.
 */
package com.obtazo.android.biu.encryption;

import android.content.Context;

import com.obtazo.android.biu.common.exception.BIUException;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class KeyGen {
	
	private static final String ALGORITHM = "AES";
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
	private static final String PLEASE_DONT_READ = "Please don't read this.";

	// Placeholder patch values.
	private static final int AUX_LIST[] = { 0 };
		
	public static byte[] createKey(Context context, int size) throws BIUException {
		byte[] key = getKey(context, size);
		return key;
	}
	
	/**
	 * Static and synchronized, so only one thread at a time runs the derivation across the class.
	 * The two calls pass the same two fixed strings in swapped order, so their plaintexts, and
	 * therefore their ciphertexts, differ.
	 */
	private static synchronized byte[] getKey(Context context, int size) throws BIUException {
		String keyStart = null;
		String keyEnd = null;
		
		//keyStart 
		keyStart = preparePreKey(context, context.getPackageName(), PLEASE_DONT_READ, "{49B394BC-7298-467C-919A-02CC147C177D}", size);
		
		//keyEnd
		keyEnd = preparePreKey(context, context.getPackageName(), "{4DDC8EA8-CC45-40E4-90EC-C365D194F717}", PLEASE_DONT_READ, size);
		
		
		//Combine keyStart and keyEnd
		String temp= keyStart + keyEnd;
		
		return stringToKey(temp, size);
	}
	
	/**
	 * Each failure maps to BIUException code 301 with a detail code: 20305 no algorithm, 20301 no
	 * padding, 20302 bad key, 20303 bad block size, 20304 bad padding.
	 */
	private static byte[] encrypt(byte[] plainData, SecretKeySpec key) throws BIUException {
		byte[] encrypted = null;
		
		Cipher cipher = null;
		
		try {
			cipher = Cipher.getInstance(TRANSFORMATION);
		} 
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new BIUException(301, 20305, e.toString());
		} 
		catch (NoSuchPaddingException e) {
			e.printStackTrace();
			throw new BIUException(301, 20301, e.toString());
		}
		
		
		try {
			cipher.init(Cipher.ENCRYPT_MODE, key);
		} 
		catch (InvalidKeyException e) { //Incorrect key
			e.printStackTrace();
			throw new BIUException(301, 20302, e.toString());
		}
		
		try {
			encrypted = cipher.doFinal(plainData);
		} 
		catch (IllegalBlockSizeException e) { //The provided data has the wrong length.
			e.printStackTrace();
			throw new BIUException(301, 20303, e.toString());
		} 
		catch (BadPaddingException e) { //The data does not have a proper padding
			e.printStackTrace();
			throw new BIUException(301, 20304, e.toString());
		}	
		
		return encrypted;	
	}
	
	private static String preparePreKey(Context context, String keyId, String keyPart1, String keyPart2, int keySize) throws BIUException {
		// keySize also sets the length of this AES key, so it must be 16, 24 or 32, or init fails
		// with detail code 20302.
		byte[] KeyData = stringToKey(keyId, keySize);
		
		SecretKeySpec key = new SecretKeySpec(KeyData, ALGORITHM);
		
		String plainKeyData = keyPart1 + keyPart2;
		String preKey;
		try {
			byte[] p = encrypt(plainKeyData.getBytes("UTF-8"), key);					
			preKey = new String(p, "UTF-8");
		} 
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			preKey = null;
		}
		final String result = preKey.substring(0, preKey.length() - 3);

		return result;
	}
	
	private static byte[] stringToKey(String key, int size) {
		byte[] result = new byte[size];
		for(int i = 0; i < size; ++i) {
			result[i] = 0;
		}
		
		// Steps through the string by size characters and XORs each suffix in turn. For a
		// 20-character key and size 16, the passes use the whole string and then its last 4
		// characters, each repeated cyclically over all 16 bytes.
		for(int i = 0; i < key.length(); i = i + size) {
			final String t = key.substring(i);
			stringToKey(t, result);
		}
			
		patchKey(result, AUX_LIST);
		return result;
	}	
	
	private static byte[] stringToKey(String key, byte[] baseKey) {		
		byte[] data = null;
		try {
			data = key.getBytes("UTF-8");
		} 
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}		
		
		for(int i = 0; i < baseKey.length; ++i) {
			byte storage = baseKey[i];
			// The index wraps with modulo, so data shorter than the key repeats, and data longer
			// than the key contributes only its first baseKey.length bytes.
			storage  ^= data[i % data.length];
			baseKey[i] = storage;
		}
		return baseKey;
	}
	
	
	private static byte[] patchKey(byte[] baseKey, int[] patch) {
		for(int i = 0; i < patch.length; ++i) {
			final int index = i % baseKey.length;
			baseKey[index] ^= patch[i];
		}
		return baseKey;
	}	
}
