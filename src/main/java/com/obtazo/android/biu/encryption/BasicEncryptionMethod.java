/*
 * Encryption method using AES in ECB mode with PKCS5 padding, whose 16-byte key KeyGen derives
 * from the stored context when the base class first asks for it.
 */
package com.obtazo.android.biu.encryption;

import android.content.Context;

import com.obtazo.android.biu.common.exception.BIUException;

import javax.crypto.spec.SecretKeySpec;

public class BasicEncryptionMethod extends BasicChiperMethod {
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
	private static final String ALGORITHM = "AES";
	SecretKeySpec mKeySpec = null;
	private Context mContext;

	BasicEncryptionMethod(Context context) {
		super(TRANSFORMATION);
		mContext = context;
	}

	@Override
	SecretKeySpec createKeySpec() throws BIUException {
		byte[] key = KeyGen.createKey(mContext, 16);
		return new SecretKeySpec(key, ALGORITHM);
	}
}
