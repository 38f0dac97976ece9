package com.obtazo.airborne.client.network;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

public class SecurityProvider
{
	private static final String _N = "30817315993488094950063876611235224995197015486777838966039582184466989601737137785061150319729619861304023701874943954720410365155449212378509728297079378161875051028799177659132903881263214197958240731547326531423454481362477841674050050915185206506619708099215010108502376591014173871205694210918500927079807342355799375661000520374063019571782387361197808323622083769298736910284318017757455603510572185239046633686272701011272606841336216587476945751457343136023480297100196085405628980635988198354477091187313063439790470202359125187362725727097509333399354569332837280881731107660517239937731269477580686853163";
	private final static String _g = "07"; 
    private final static BigInteger N = new BigInteger(_N);
    private final static BigInteger g = new BigInteger(_g);
	private Context mContext;
	private String mClientId;
	private String mPasscode = null;
	private BigInteger ma;
	private BigInteger mA;
	private BigInteger mS;
	private static final String DEBUG_PASSCODE = "DEBUG_PASSCODE_PLACEHOLDER";
	
	public final String getClientId()
	{
		return mClientId;
	}
	
	public SecurityProvider(Context ctx)
	{
		mContext = ctx;
        String androidId = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID); 
		
		try
		{
			MessageDigest m = MessageDigest.getInstance("SHA-1");
			m.update( androidId.getBytes());
		    byte sha1hash[] = m.digest();
		    mClientId = bytesToHex(sha1hash); 
		}
		catch (final NoSuchAlgorithmException e)
		{
			mClientId = androidId;
		}
	}

	/**
	 * Stores the passcode in memory.
	 * 
	 * @param keyId	Unused.
	 * @param passcode	Passcode to keep. 
	 */
	public void setPasscode(int keyId, String passcode)
	{
		mPasscode = passcode;
	}
	
	public void savePasscode(int keyId)
	{
		FileOutputStream fout = null;
		try
		{
			// e.g. auth-dc586a3f.log
			String fileName = "auth-" + Integer.toHexString(keyId) + ".log";  
			fout = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
			BufferedWriter fileOut=new BufferedWriter( new OutputStreamWriter(fout) );

			// first entry is the passcode.
			fileOut.write(mPasscode);
			fileOut.newLine();

			fileOut.flush ();
			fout.flush();

			fileOut.close ();
			fout.close ();
			
			Log.d("SRP", "mPasscode saved with file " + fileName);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (fout != null)
			{
				try
				{
					fout.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	public AuthRequest CreateAuthRequest()
	{
		/*
		 * The first step of user authentication from the client is the secure
		 * remote password protocol authentication request. It carries the
		 * client identifier along with the A value.
		 */

		// secret random a, public A = g**a % N
		Random rand = new SecureRandom();
		ma = new BigInteger(1024, rand);
		mA = g.modPow(ma, N);
    
		return new AuthRequest(mClientId, mA);
	}

	/*
	 * 
	U =  H(A,B)
	v =  g**x % N 					x is calculated from s and password
	S =  (B - k*v) ** (a + U * x) % N
	 */	   

	/* Convert an arbitrarily large integer to an hexadecimal string */
	static public String bigToHex(BigInteger big) 
	{
		return big.toString(16).toUpperCase();
	}
	
	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

	/* Convert an arbitrary sized byte array to a hex string */
	public static String bytesToHex(byte[] bytes) 
	{
	    char[] hexChars = new char[bytes.length * 2];
	    int v;
	    for ( int j = 0; j < bytes.length; j++ ) 
	    {
	        v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}

	public AuthVerify CreateAuthVerify(final int keyId, final AuthResponse authResponse)
	{
		/*
		 * Computes the client's proof from the server's AuthResponse:
		 * 
		 * u = H(A, B), k = H(N, g)
		 * x = H(s, p), v = g**x % N
		 * S = (B - k*v) ** (a + u * x) % N, K = H(S)
		 * M = H(H(N) xor H(g), H(I), s, A, B, K)
		 *
		 * Returns null if u or B % N is zero.
		 */
        
        BigInteger u = null, k = null;
        try
		{
			final MessageDigest dg = MessageDigest.getInstance("SHA-1");
			dg.update(BigIntegers.asUnsignedByteArray(mA));
			dg.update(authResponse.getB());
			u = BigIntegers.asUnsignedBigInteger(dg.digest());

			dg.update(BigIntegers.asUnsignedByteArray(N));
			dg.update(BigIntegers.asUnsignedByteArray(g));
			k = BigIntegers.asUnsignedBigInteger(dg.digest());
		} catch (final NoSuchAlgorithmException e) {
			// will not happen ever!
		}
		
        final BigInteger B = BigIntegers.asUnsignedBigInteger(authResponse.getB());
		if ( u != null && u.signum() != 0 )
		{
			if (B.mod(N).signum() != 0)
			{
				if ( mPasscode == null )
					return null;

				byte[] xb = null;
				try
				{
					byte[] s = authResponse.getS();
					byte[] p = mPasscode.getBytes();
					final MessageDigest dg = MessageDigest.getInstance("SHA-1");
					dg.reset();
					dg.update(s);
					dg.update(p);
					xb = dg.digest();
					Log.d("SRP", "s = "  + bytesToHex(s));
				}
				catch (final NoSuchAlgorithmException e1)
				{
				}
				
				BigInteger x = BigIntegers.asUnsignedBigInteger(xb);
				BigInteger v = g.modPow(x, N);
				v = v.multiply(k).mod(N);
				BigInteger _B = B.subtract(v);
				mS = _B.modPow(ma.add(u.multiply(x).mod(N)).mod(N), N);
				try {
					final AuthVerify verify = new AuthVerify();

					verify.setI(mClientId);
					{
						final MessageDigest dg = MessageDigest.getInstance("SHA-1");
						dg.update(BigIntegers.asUnsignedByteArray(mS));
						verify.setK(dg.digest());

						dg.update(BigIntegers.asUnsignedByteArray(N));
						final byte[] nb = dg.digest();
						dg.update(BigIntegers.asUnsignedByteArray(g));
						final byte[] gb = dg.digest();

						for (int i = 0; i < nb.length; i++)
							nb[i] = (byte) (nb[i] ^ gb[i]);

						dg.update(mClientId.getBytes());
						final byte[] cb = dg.digest();

						dg.update(nb);
						dg.update(cb);
						dg.update(authResponse.getS());
						dg.update(BigIntegers.asUnsignedByteArray(mA));
						dg.update(authResponse.getB());
						dg.update(verify.getK());
						
						verify.setM(dg.digest());
					}

					return verify;
				} catch (final NoSuchAlgorithmException e) {
				}
			}
		}
		
		return null;
	}

	boolean VerifyAuth(AuthVerify authv, AuthVerifyResponse authvr)
	{
		/*
		 * The last message in the client's authentication is the AuthVerifyResponse
		 * message from the server. It carries a value called AMK.
		 *
		 * The client calculates AMK = H(A, M, K) from its own A, M and K values;
		 * the result should match the one that was received from the server.
		 */
		try
		{
            final MessageDigest dg = MessageDigest.getInstance("SHA-1");
            final byte[] buffer = BigIntegers.asUnsignedByteArray(mA);
    
			dg.update(buffer);
			dg.update(authv.getM());
			dg.update(authv.getK());
			byte[] localV = dg.digest();
			return Arrays.equals(localV, authvr.getAMK());
		} catch (final NoSuchAlgorithmException e)
		{
			return false;
		}
	}
}
