package com.obtazo.android.biu.encryption;

import com.obtazo.android.biu.common.exception.BIUException;

import javax.crypto.Cipher;

public interface IEncryptionMethod {
	
	/**
	 * 
	 *	Use JAVA API directly, provide different transformation. See JAVA manual for further details.
	 *	For example, 					Cipher  cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
	 *	@param mode 					mode is either Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
	 */	
	public Cipher getCipher( int mode ) throws BIUException;
}
