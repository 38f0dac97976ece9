/*
 * Supplies a NullCipher, which returns its input unchanged, so callers can use the Cipher API
 * without encryption; mode is ignored.
 */
package com.obtazo.android.biu.encryption;

import com.obtazo.android.biu.common.exception.BIUException;

import javax.crypto.Cipher;
import javax.crypto.NullCipher;

public class NopEncryptionMethod implements IEncryptionMethod {

	@Override
	public Cipher getCipher(int mode) throws BIUException {
		return new NullCipher();
	}

}
