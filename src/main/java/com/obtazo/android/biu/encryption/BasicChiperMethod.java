/*
 * Base for encryption methods that hand out a Cipher for one fixed transformation, keyed by
 * whatever the subclass returns from createKeySpec. The key spec is built on the first getCipher
 * call and reused afterwards, while every call creates and initializes a new Cipher. Provider and
 * key errors become BIUException code 301 with a detail code.
 */
package com.obtazo.android.biu.encryption;

import com.obtazo.android.biu.common.exception.BIUException;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public abstract class BasicChiperMethod implements IEncryptionMethod {

	private SecretKeySpec mKeySpec = null;
	private String transformation = null;
	
	BasicChiperMethod(String transformation) {
		this.transformation = transformation;
	}

	/**
	 * Synchronized so that racing first calls build the key only once; if createKeySpec throws,
	 * mKeySpec stays null and the next call tries again.
	 */
	private synchronized void ensureKeySpecIsPresent() throws BIUException {		
		if(mKeySpec == null) {
			mKeySpec = createKeySpec();
		}
	}
	
	@Override
	public Cipher getCipher(int mode) throws BIUException {
		ensureKeySpecIsPresent();
		Cipher  cipher = null;
		
		try {
			cipher = Cipher.getInstance(transformation);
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
			cipher.init(mode, mKeySpec);
		} 
		catch (InvalidKeyException e) { //Incorrect key
			e.printStackTrace();
			throw new BIUException(301, 20302, e.toString());
		}
		
		return cipher;
	}
	
	abstract SecretKeySpec createKeySpec() throws BIUException;

}
