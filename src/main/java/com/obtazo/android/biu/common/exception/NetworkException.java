/*
 * Abstract base for exceptions from network calls that converts the caught cause into two codes.
 * The constructor first derives a five-digit detailed code by walking the cause's type hierarchy,
 * and hands HTTP response errors to the subclass hook. The prefixes are: 10000 for an unrecognized
 * or null cause, 11xxx for HttpException, 12xxx for IOException, 13xxx for RuntimeException, 14000
 * for URISyntaxException and 16000 for DateParseException. It then maps the detailed code to an
 * ErrorCode value. Listed 15xxx codes become specific login, registration, password, storage or
 * server codes, and everything else becomes the network-failure code for the storage type.
 */
package com.obtazo.android.biu.common.exception;

import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.HttpException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.auth.UnsupportedDigestAlgorithmException;
import org.apache.http.impl.client.TunnelRefusedException;
import org.apache.http.impl.cookie.DateParseException;

/**
 * The Class NetworkException.
 * The class is for network exception in backend api wrapper
 *
 */
public abstract class NetworkException extends BIUException {

	private static final long serialVersionUID = 6137132194253444900L;
	
	
	/**
	 * HTTP action text supplied by the caller and kept with the exception.
	 */
	protected String mHttpAction;
	/**
	 * Must be assigned before the codes are derived, because the default branch of
	 * getErrorCodeFromDetailedCode reads it.
	 */
	protected StorageType mStorageType;

	

	public NetworkException(String httpAction, StorageType storageType, Exception e) {
		mHttpAction = httpAction;
		mStorageType = storageType;
		// This must run before the next line, since the ErrorCode is derived from the detailed
		// code. The call can reach the subclass override of
		// getDetailErrorCodeFromHttpResponseException before the subclass constructor body runs,
		// so overrides may rely only on static data.
		mDetailedErrorCode = getDetailedErrorCodeFromException(e);
		mErrorCode = getErrorCodeFromDetailedCode(mDetailedErrorCode);

        // Only a cloud failure that maps to ERROR_NOT_AUTHORIZED, that is detailed code 15006,
        // removes the current account through the StorageService singleton. Constructing the
        // exception therefore has this side effect.
        if (storageType == StorageType.CLOUD_POGO && mErrorCode == ErrorCode.ERROR_NOT_AUTHORIZED) {
            //User has logout, just remove saved account information
            StorageService.getInstance().getAccountManager().removeCurrentAccount();
        }
	}

	/**
	 * The branches test unrelated top-level types, so their order does not change the result. A
	 * null cause matches none of them and gives 10000.
	 */
	protected int getDetailedErrorCodeFromException(Exception e) {
		/*
		 * Top level classes handled here:
		 * 
		 * 1. HttpException extends Exception
		 * 2. RuntimeException
		 * 3. IOException
		 * 4. URISyntaxException extends Exception
		 * 5. DateParseException extends Exception
		 */
		if (e instanceof HttpException) {
			return getDetailedErrorCodeFromHttpException((HttpException)e);
		} else if (e instanceof RuntimeException) {
			return getDetailedErrorCodeFromRuntimeException((RuntimeException)e);
		} else if (e instanceof IOException) {
			return getDetailedErrorCodeFromIOException((IOException)e);
		} else if (e instanceof URISyntaxException) {
			return 14000;
		} else if (e instanceof DateParseException) {
			return 16000;
		}
		return 10000;
	}
	
	/**
	 * TunnelRefusedException gives 11200, and any other HttpException gives 11000.
	 */
	protected int getDetailedErrorCodeFromHttpException(HttpException e) {
		/*
		 * One level 2 subclass
		 * 1. TunnelRefusedException extends HttpException
		 */
		if (e instanceof TunnelRefusedException) {
			return 11200;
		}
		return 11000;
	}
	
	/**
	 * UnsupportedDigestAlgorithmException gives 13200, IllegalStateException gives 13100, and any
	 * other runtime exception gives 13000.
	 */
	protected int getDetailedErrorCodeFromRuntimeException(RuntimeException e) {
		/*
		 * Two level 2 subclasses
		 * 1. UnsupportedDigestAlgorithmException
		 * 2. IllegalStateException
		 */
		if (e instanceof UnsupportedDigestAlgorithmException) {
			return 13200;
		} else if (e instanceof IllegalStateException) {
			return 13100;
		}
		return 13000;
	}

	/**
	 * The checks return on the first match. HttpResponseException, a ClientProtocolException
	 * subtype, goes to the subclass hook. Other ClientProtocolExceptions give 12100, and an
	 * IOException matching nothing here gives 12000.
	 */
	protected int getDetailedErrorCodeFromIOException(IOException e) {
		/*
		 * Level 2 subclasses:
		 * 1. HttpRetryException extends IOException
		 * 2. javax.net.ssl.SSLException extends IOException
		 * 3. UnknownHostException extends IOException
		 * 4. UnknownServiceException extends IOException
		 * 5. ProtocolException extends IOException
		 * 6. MalformedURLException extends IOException
		 * 7. ClientProtocolException extends IOException
		 * 8. InterruptedIOException extends IOException
		 * 9. SocketException extends IOException
		 */
		if (e instanceof HttpRetryException) {
			return 12500;
		} else if (e instanceof UnknownHostException) {
			return 12800;
		} else if (e instanceof UnknownServiceException) {
			return 12900;
		} else if (e instanceof ProtocolException) {
			return 12700;
		} else if (e instanceof MalformedURLException) {
			return 12600;
		} else if (e instanceof ClientProtocolException) {
			if (e instanceof HttpResponseException) {
				return getDetailErrorCodeFromHttpResponseException((HttpResponseException)e);
			}
			return 12100;
		} else if (e instanceof SocketException) {
			return getDetailedErrorCodeFromSocketException((SocketException)e);
		} else if (e instanceof InterruptedIOException) {
			return getDetailedErrorCodeFromInterruptedExcepton((InterruptedIOException)e);
		} else if (e instanceof SSLException) {
			// The SSL codes 12910 to 12914 stay distinct from the 12900 given to
			// UnknownServiceException above.
			return getDetailedErrorCodeFromSSLExcepton((SSLException)e);
		}
		
		return 12000;
	}

	protected int getDetailedErrorCodeFromSocketException(SocketException e) {
		// Base code for a plain SocketException. The subtypes below refine it; for example,
		// NoRouteToHostException gives 12330.
		int left = 12300;
		/*
		 * 1. BindException extends SocketException
		 * 2. NoRouteToHostException extends SocketException
		 * 3. ConnectException extends SocketException
		 * 4. PortUnreachableException extends SocketException
		 */
		if (e instanceof BindException) {
			left = 12320;
		} else if (e instanceof NoRouteToHostException) {
			left = 12330;
		} else if (e instanceof PortUnreachableException) {
			left = 12340;
		}
		
		// Tested separately and returns directly. HttpHostConnectException, a ConnectException
		// subtype, gives 12311, and any other ConnectException gives 12310.
		if (e instanceof ConnectException) {
			if (e instanceof HttpHostConnectException) {
				return 12311;
			}
			return 12310;
		}
		
		return left;
	}
	
	protected int getDetailedErrorCodeFromInterruptedExcepton(InterruptedIOException e) {
		// SocketTimeoutException sets 12230. ConnectTimeoutException returns at once with 12210,
		// or 12211 for its ConnectionPoolTimeoutException subtype. Any other interruption keeps
		// 12200.
		int left = 12200;
		
		/*
		 * 1. SocketTimeoutException extends InterruptedIOException
		 * 2. ConnectTimeoutException extends InterruptedIOException
		 */
		if (e instanceof SocketTimeoutException) {
			left = 12230;
		} else if (e instanceof ConnectTimeoutException) {
			if (e instanceof ConnectionPoolTimeoutException) {
				return 12211;
			}
			return 12210;
		}
		
		return left;
	}

	protected int getDetailedErrorCodeFromSSLExcepton(SSLException e) {
		// An SSLException with no matched subtype keeps 12910. Handshake, key, peer-unverified and
		// protocol failures give 12911 to 12914 in that order.
		int left = 12910;
		
		/*
		 * a few level2 subclasses
		 */
		if (e instanceof SSLHandshakeException) {
			left = 12911;
		} else if (e instanceof SSLKeyException) {
			left = 12912;
		} else if (e instanceof SSLPeerUnverifiedException) {
			left = 12913;
		} else if (e instanceof SSLProtocolException) {
			left = 12914;
		}
		
		return left;
	}
	
	/**
	 * Subclasses map an HTTP response status to a detailed code. A returned value that matches a
	 * case in getErrorCodeFromDetailedCode becomes that specific ErrorCode; any other value
	 * becomes the network-failure code. It runs during this class's constructor.
	 */
	protected abstract int getDetailErrorCodeFromHttpResponseException(HttpResponseException e);
	
	/**
	 * Several detailed codes can share one ErrorCode. For example, 15012 and 15026 both give
	 * ERROR_CLOUD_OUTOFSPACE, and 15102, 15104, 15105, 15400 and 15401 all give ERROR_UNKNOWN.
	 */
	private int getErrorCodeFromDetailedCode(int detailedErrorCode) {
		switch (detailedErrorCode) {
		case 15001:
			return ErrorCode.ERROR_SERVER_IN_MAINTENANCE;
		case 15006:
			return ErrorCode.ERROR_NOT_AUTHORIZED;
		case 15012:
		case 15026:
			return ErrorCode.ERROR_CLOUD_OUTOFSPACE;
		case 15013:
			return ErrorCode.ERROR_SDCARD_OUTOFSPACE;
		case 15014:
			return ErrorCode.ERROR_PC_OUTOFSPACE;
		case 15015:
		case 15020:
			return ErrorCode.ERROR_SERVER_NOSUCHFILE;

		case 15101:
			return ErrorCode.ERROR_LOGIN_PWDMISSING;
		case 15102:
		case 15104:
		case 15105:
			return ErrorCode.ERROR_UNKNOWN;
		case 15103:
			return ErrorCode.ERROR_LOGIN_EMAILPWDDISMATCHED;
		case 15106:
			return ErrorCode.ERROR_REGISTER_ACTIVEFAILED;
		case 15107:
			return ErrorCode.ERROR_LOGIN_USERNOTFOUND;
		case 15108:
			return ErrorCode.ERROR_LOGIN_EMAILMISSING;

		case 15201:
			return ErrorCode.ERROR_REGISTER_NICKNAMEMISSING;
		case 15202:
		case 15206:
			return ErrorCode.ERROR_REGISTER_PWDMISSING;
		case 15203:
			return ErrorCode.ERROR_REGISTER_EMAILMISSING;
		case 15204:
			return ErrorCode.ERROR_REGISTER_COUNTRYMISSING;
		case 15205:
			return ErrorCode.ERROR_REGISTER_SECURITYCODEMISSING;
		case 15207:
			return ErrorCode.ERROR_REGISTER_ACTIVEFAILED;
		case 15208:
			return ErrorCode.ERROR_REGISTER_DUPLICATEDEMAIL;
		case 15209:
			return ErrorCode.ERROR_REGISTER_PWDINVALID;

		case 15301:
			return ErrorCode.ERROR_CHANGEPWD_OLDPWDMISSING;
		case 15302:
			return ErrorCode.ERROR_CHANGEPWD_NEWPWDMISSING;
		case 15304:
		case 15305:
			return ErrorCode.ERROR_CHANGEPWD_NEWPWDINVALID;
		case 15306:
			return ErrorCode.ERORR_CHANGEPWD_OLDPWDINVALID;

		case 15400:
		case 15401:
			return ErrorCode.ERROR_UNKNOWN;

		case 15601:
			return ErrorCode.ERROR_RENEWPWD_EMAILMISSING;
		case 15602:
			return ErrorCode.ERROR_RENEWPWD_USERNOTFOUND;
		case 15603:
			return ErrorCode.ERROR_RENEWPWD_NOTENOUGHTIME;

		// Exception-derived and all other codes count as a network failure
		default:
			// For example, 12310 from a ConnectException becomes ERROR_NETWORK_FAILED_PC for PC
			// storage, ERROR_NETWORK_FAILED_CLOUD for cloud storage, and ERROR_UNKNOWN for any
			// other storage type.
			return getNetworkFailedCodeByStorageType(mStorageType);
		}
	}
	
	/**
	 * Compares with ==, so a null storage type reaches the last branch and yields ERROR_UNKNOWN
	 * instead of throwing.
	 */
	private int getNetworkFailedCodeByStorageType(StorageType storageType) {
		if (mStorageType == StorageType.CLOUD_POGO) {
			return ErrorCode.ERROR_NETWORK_FAILED_CLOUD;
		} else if (mStorageType == StorageType.PC) {
			return ErrorCode.ERROR_NETWORK_FAILED_PC;
		} else {
			return ErrorCode.ERROR_UNKNOWN;
		}
	}
}
