package com.obtazo.android.biu.encryption;

import android.content.Context;

/**
 * Singleton
 */
public class BIUEncryptionService {
	public static final int UNENCRYPTED_MODE = 0;
	
	private static final BIUEncryptionService instance = new BIUEncryptionService();

	public final static String SERVICE_NAME = "com.obtazo.android.biu.encryption.BIUEncryption";
	private Context mContext;
	
	public static BIUEncryptionService getInstance() {
		return instance;
	}
	
	private BIUEncryptionService() {
		
	}
	
	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * @param mode {@link #UNENCRYPTED_MODE} or 1 for the basic encryption method
	 * @return the encryption method, or null for unencrypted or unknown modes
	 */
	public IEncryptionMethod getEncryptionMethod(int mode) {
		IEncryptionMethod result = null;
		switch (mode) {
			case UNENCRYPTED_MODE: {
				break;
			}
			case 1: {
				try {
					result = new BasicEncryptionMethod(mContext);	
				}
				catch(Exception e) {
					result = null;
				}				
				
				break;
			}
			default:
				break;
		}
		
		return result;
	}
	
	/**
	 * @return the encryption mode in use
	 */
	public int getEncryptionMode() {
		return 1;
	}
}
