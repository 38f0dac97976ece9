/*
 * Decrypts a Base64 string whose decoded bytes hold a 16-byte IV followed by AES-CBC ciphertext,
 * using a fixed key built from the password constant, and returns the plaintext decoded as UTF-8.
 */
package com.obtazo.android.biu.encryption;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class handles the AES decryption.
 *
 */
public class AES {
	
	private static final String charsetName = "utf-8";
    private static final String password = "REPLACE_WITH_AES_KEY_24B";
    private static final String CipherMode = "AES/CBC/PKCS7Padding";
    
    public static String decrypt(String str)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException, UnsupportedEncodingException {
        byte[] buffer = android.util.Base64.decode(str, Base64.DEFAULT);
        // The first 16 bytes are the IV, the rest is the cipher text.
        byte[] initCode = new byte[16];
        // A decoded input shorter than 16 bytes makes this size negative, and the allocation
        // throws NegativeArraySizeException.
        byte[] temp = new byte[buffer.length - 16];
        System.arraycopy(buffer, 0, initCode, 0, 16);  
        System.arraycopy(buffer, 16, temp, 0, temp.length);  
        // The key is the UTF-8 bytes of password; init accepts only 16, 24 or 32 bytes, and any
        // other length throws InvalidKeyException.
        SecretKeySpec key = new SecretKeySpec(password.getBytes(charsetName), "AES");  
        Cipher cipher = Cipher.getInstance(CipherMode);  
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(initCode));  
        // doFinal strips the padding; a wrong key, a wrong IV or damaged data usually surfaces
        // here as BadPaddingException.
        byte[] newtemp = cipher.doFinal(temp);  
        str = new String(newtemp, charsetName); 

        return str; 
    }

}
