/*
 * Turns a caught exception into a numeric diagnostic code, and holds the table of such codes for
 * network, response, SQLite, vendor and internal failures. The public entry point runs the
 * exception through a fixed series of instanceof checks to pick a family: HTTP, runtime, I/O, URI
 * syntax or date parsing. It then hands the narrowed exception to a private helper that refines
 * the code within that family, and the I/O helper delegates again for socket, interrupted-I/O and
 * SSL errors. Every method is static and keeps no state, so calls need no setup or order. Codes
 * are plain int constants grouped into numeric bands, each family having a base ending in 00 with
 * variants above it.
 */
package com.obtazo.android.biu.common.exception;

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
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.auth.UnsupportedDigestAlgorithmException;
import org.apache.http.impl.client.TunnelRefusedException;
import org.apache.http.impl.cookie.DateParseException;

/**
 * Has only static members, so callers use it without an instance; the constant values are exactly
 * what callers receive, so changing one changes the reported code for that failure everywhere.
 */
public class DetailedErrorCode {

	/**
	 * Sits below the 10000-and-up bands that every other constant here uses, so it cannot collide
	 * with any of them.
	 */
	public static final int DETAILCODE_UNKNOWN = 9999;
	/**
	 * 错误码定义原则:
	 * err err-id:根据异常继承父子类来分，如果家族类型的base类为基，就是基的数+100，逐次递增，1000以内意味着未知，
	 * 排在错误码最后面。 err err-sub-id:在同一个子类下的排序号，是基的数+n(n = 10,20,30...)，每个数代表这个系列下的变体号
	 * （如果是未知，则按照 *1000的规则进行排序）
	 */
	public static int getDetailedErrorCodeFromException(Exception e) {
		// Checks run top to bottom and the first match wins. An exception outside every listed
		// family falls through to NETWORK_UNKNOWN (10000), and so does a null argument, since null
		// fails every instanceof test.
		if (e instanceof HttpException) {
			return getDetailedErrorCodeFromHttpException((HttpException) e);
		} else if (e instanceof RuntimeException) {
			// UnsupportedDigestAlgorithmException is a RuntimeException, so digest-authentication
			// failures from HttpClient reach this branch rather than the HttpException one.
			return getDetailedErrorCodeFromRuntimeException((RuntimeException)e);
		}
		else if(e instanceof IOException) {
			// Java I/O, socket and SSL exceptions all land here, as do HttpClient's
			// ClientProtocolException and connect-timeout types, because they extend IOException.
			return getDetailedErrorCodeFromIOException((IOException) e);
		}
		else if(e instanceof URISyntaxException) {
			// URISyntaxException and DateParseException are checked exceptions outside the I/O
			// family, so each gets one flat code with no further refinement.
			return NETWORK_URISyntaxException_NORMAL;
		}
		else if(e instanceof DateParseException) {
			return NETWORK_DATEPARSEEXCEPTION_NORMAL;
		}
		else {
			return NETWORK_UNKNOWN;
		}
	}

	

	/**
	 * Only a refused proxy tunnel gets its own code (11200); every other HttpException, whatever
	 * its subclass, maps to the family base 11000.
	 */
	private static int getDetailedErrorCodeFromHttpException(HttpException httpErr) {
		if (httpErr instanceof TunnelRefusedException) {
			return NETWORK_HTTP_TUNNELREFUSED;
		} else {
			return NETWORK_HTTP_NORMAL;
		}
	}

	private static int getDetailedErrorCodeFromRuntimeException(RuntimeException runtimeErr) {
		// Tested before IllegalStateException so a digest-algorithm failure always keeps its own
		// code 13200; any other RuntimeException that is not an IllegalStateException, such as a
		// NullPointerException, maps to 13000.
		if(runtimeErr instanceof UnsupportedDigestAlgorithmException) {
			return NETWORK_RUNTIME_ILLEGALSTATE_UNSUPPORTEDDIGESTALGORITHM;
		}
		else if (runtimeErr instanceof IllegalStateException) {
			return NETWORK_RUNTIME_ILLEGALSTATE_NORMAL;
		}
		else {
			return NETWORK_RUNTIME_NORMAL;
		}
	}

	private static int getDetailedErrorCodeFromIOException(IOException ioErr) {
		// These first five types are direct, sibling subclasses of IOException, so their order
		// here does not change the result. An IOException matching no branch, for example a
		// FileNotFoundException, yields 12000.
		if (ioErr instanceof HttpRetryException) {
			return NETWORK_IO_HTTPRETRY;
		} 
		else if (ioErr instanceof UnknownHostException) {
			return NETWORK_IO_UNKNOWNHOST;
		}
		else if (ioErr instanceof UnknownServiceException) {
			return NETWORK_IO_UNKNOWNSERVICE;
		}
		else if (ioErr instanceof ProtocolException) {
			return NETWORK_IO_PROTOCOL;
		}
		else if (ioErr instanceof MalformedURLException) {
			return NETWORK_IO_MALFORMEDURL;
		}
		else if(ioErr instanceof ClientProtocolException) {
			return NETWORK_IO_CLIENTPROTOCOL_NORMAL;
		}
		else if(ioErr instanceof SocketException) {
			// Socket, interrupted-I/O and SSL errors are split further by subclass; each helper
			// returns its family base when no listed subclass matches.
			return getDetailedErrorCodeFromSocketException((SocketException)ioErr);
		}
		else if(ioErr instanceof InterruptedIOException) {
			return getDetailedErrorCodeFromInterruptedExcepton((InterruptedIOException)ioErr);
		}
		else if(ioErr instanceof SSLException){
			return getDetailedErrorCodeFromSSLExcepton((SSLException)ioErr);
		}
		else {
			return NETWORK_IO_NORMAL;
		}
	}

	/**
	 * Starts from the family base 12300 and overwrites it as matches are found, so a plain
	 * SocketException that matches no subclass returns 12300.
	 */
	private static int getDetailedErrorCodeFromSocketException(SocketException socketErr) {
		int errCode = NETWORK_IO_SOCKET_NORMAL;
		// BindException, NoRouteToHostException and PortUnreachableException are sibling
		// subclasses of SocketException, so at most one of these branches applies.
		if (socketErr instanceof BindException) {
			errCode = NETWORK_IO_SOCKET_BIND;
		} else if (socketErr instanceof NoRouteToHostException) {
			errCode = NETWORK_IO_SOCKET_NOROUTETOHOST;
		} else if (socketErr instanceof PortUnreachableException) {
			errCode = NETWORK_IO_SOCKET_PORTUNREACHABLE;
		}
		// This check is a separate if, not another else-if, so a ConnectException match replaces
		// whatever code was set above. Example: an HttpHostConnectException, a ConnectException
		// subclass, skips the first chain, enters here and returns 12311; a plain ConnectException
		// returns 12310.
		if (socketErr instanceof ConnectException) {
			// 排在最后优先，防止其它的socket异常是子成员
			if (socketErr instanceof HttpHostConnectException) {
				errCode = NETWORK_IO_SOCKET_CONNECT_HTTPHOSTCONNECTION;
			} else {
				errCode = NETWORK_IO_SOCKET_CONNECT_NORMAL;
			}
		}

		return errCode;
	}
	
	/**
	 * Both timeout kinds tested here are InterruptedIOException subclasses. A socket read timeout
	 * gives 12230, a connect timeout 12210, a connection-pool timeout 12211, and anything else
	 * 12200.
	 */
	private static int getDetailedErrorCodeFromInterruptedExcepton(InterruptedIOException interruptIOErr) {
		int errCode = NETWORK_IO_INTERRUPTEDIO_NORMAL;
		if(interruptIOErr instanceof SocketTimeoutException) {
			errCode = NETWORK_IO_INTERRUPTEDIO_SOCKETTIMEOUT;
		}
		else if(interruptIOErr instanceof ConnectTimeoutException) {
			// ConnectionPoolTimeoutException extends ConnectTimeoutException, so it has to be
			// tested inside this branch; checking only the parent would report every pool timeout
			// as 12210.
			if(interruptIOErr instanceof ConnectionPoolTimeoutException) {
				errCode = NETWORK_IO_INTERRUPTEDIO_CONNECTIONTIMEOUT_CONNECTIONPOOLTIMEOUT;
			}
			else {
				errCode = NETWORK_IO_INTERRUPTEDIO_CONNECTIONTIMEOUT_NORMAL;
			}
		}
		else {
			errCode = NETWORK_IO_INTERRUPTEDIO_NORMAL;
		}
		
		return errCode;
	}
	
	/**
	 * The four subclasses tested are direct siblings under SSLException, so at most one matches;
	 * they map to 12911 through 12914, and any other SSLException returns the base 12910.
	 */
	private static int getDetailedErrorCodeFromSSLExcepton(SSLException sslErr){
		int errCode = NETWORK_IO_SSL_NORMAL;
		if(sslErr instanceof SSLHandshakeException) {
			errCode = NETWORK_IO_SSL_HANDSHAKE;
		}
		else if(sslErr instanceof SSLKeyException) {
			errCode = NETWORK_IO_SSL_KEY;
		}
		else if(sslErr instanceof SSLPeerUnverifiedException) {
			errCode = NETWORK_IO_SSL_PEERUNVERIFIED;
		}
		else if(sslErr instanceof SSLProtocolException) {
			errCode = NETWORK_IO_SSL_PROTOCOL;
		}
		else {
			errCode = NETWORK_IO_SSL_NORMAL;
		}
		
		return errCode;
	}

	/**
	 * Returned by getDetailedErrorCodeFromException for anything outside the recognised families,
	 * including a null argument.
	 */
	public static final int NETWORK_UNKNOWN = 10000;

	public static final int NETWORK_CANCELED = 10001;

	/**
	 * Band 11xxx is for HttpException: 11000 is the base, 111xx holds protocol variants with the
	 * last digit for sub-variants, and 11200 is the refused tunnel.
	 */
	public static final int NETWORK_HTTP_NORMAL = 11000;

	public static final int NETWORK_HTTP_TUNNELREFUSED = 11200;
	
	public static final int NETWORK_HTTP_PROTOCOL_NORMAL = 11100;
	
	public static final int NETWORK_HTTP_PROTOCOL_AUTHENTICATION_NORMAL = 11110;
	
	public static final int NETWORK_HTTP_PROTOCOL_AUTHENTICATION_INVALIDCREDENTICALS = 11111 ;
	
	public static final int NETWORK_HTTP_PROTOCOL_AUTHENTICATION_NTLMENGINE = 11112 ;
	
	public static final int NETWORK_HTTP_PROTOCOL_MALFORMEDCHALLENGE = 11120 ;
	
	public static final int NETWORK_HTTP_PROTOCOL_MALFORMEDCOOKIE_NORMAL = 11130 ;
	
	public static final int NETWORK_HTTP_PROTOCOL_MALFORMEDCOOKIE_COOKIERESTRICTIONVIOLATION =  11131;
	
	public static final int NETWORK_HTTP_PROTOCOL_NONREPEATABLEREQUEST = 11140 ;
	
	public static final int NETWORK_HTTP_PROTOCOL_REDIRECT_NORMAL = 11150;
	
	public static final int NETWORK_HTTP_PROTOCOL_REDIRECT_CIRCULARREDIRECT = 11151;

	/**
	 * Band 13xxx is for RuntimeException; the runtime mapper above yields 13200, 13100 or 13000.
	 */
	public static final int NETWORK_RUNTIME_NORMAL = 13000;
	
	public static final int  NETWORK_RUNTIME_ILLEGALSTATE_NORMAL = 13100;
	
	public static final int NETWORK_RUNTIME_ILLEGALSTATE_CONNECTIONSHUTDOWN = 13101;
	
	public static final int NETWORK_RUNTIME_ILLEGALSTATE_SSLINITIALIZATION = 13102;
	
	public static final int NETWORK_RUNTIME_ILLEGALSTATE_UNSUPPORTEDDIGESTALGORITHM = 13200;

	/** @ IOException */
	public static final int NETWORK_IO_NORMAL = 12000;

	/**
	 * The IOException band 12xxx is declared out of numeric order. Its sub-bands are 121xx client
	 * protocol, 122xx interrupted I/O and 123xx socket, then single codes from 12400 to 12900,
	 * with SSL at 12910 to 12914.
	 */
	public static final int NETWORK_IO_HTTPRETRY = 12500;

	// Connection Error
	public static final int NETWORK_IO_UNKNOWNHOST = 12800;

	public static final int NETWORK_IO_UNKNOWNSERVICE = 12900;

	public static final int NETWORK_IO_UNSUPPORTEDSCHEME = 12400;

	public static final int NETWORK_IO_PROTOCOL = 12700;

	public static final int NETWORK_IO_MALFORMEDURL = 12600;

	public static final int NETWORK_IO_CLIENTPROTOCOL_NORMAL = 12100;
	
	public static final int NETWORK_IO_CLIENTPROTOCOL_HTTPRESPONSE_NORMAL = 12110;

	/**
	 * Socket codes follow the +10 variant rule: connect is 12310, its HttpClient subtype is one
	 * above at 12311, then bind, no route and port unreachable are 12320, 12330 and 12340.
	 */
	public static final int NETWORK_IO_SOCKET_NORMAL = 12300;

	public static final int NETWORK_IO_SOCKET_CONNECT_NORMAL = 12310;

	public static final int NETWORK_IO_SOCKET_CONNECT_HTTPHOSTCONNECTION = 12311;

	public static final int NETWORK_IO_SOCKET_BIND = 12320;

	public static final int NETWORK_IO_SOCKET_NOROUTETOHOST = 12330;

	public static final int NETWORK_IO_SOCKET_PORTUNREACHABLE = 12340;
	
	/**
	 * The interrupted-I/O mapper chooses among 12200, 12210, 12211 and 12230.
	 */
	public static final int NETWORK_IO_INTERRUPTEDIO_NORMAL = 12200;
	
	public static final int NETWORK_IO_INTERRUPTEDIO_CONNECTIONTIMEOUT_NORMAL = 12210;
	
	public static final int NETWORK_IO_INTERRUPTEDIO_CONNECTIONTIMEOUT_CONNECTIONPOOLTIMEOUT = 12211;  
	
	public static final int NETWORK_IO_INTERRUPTEDIO_REQUESTABORTED = 12220;
	
	public static final int NETWORK_IO_INTERRUPTEDIO_SOCKETTIMEOUT = 12230;
	
	/**
	 * SSL variants share the 129xx band with NETWORK_IO_UNKNOWNSERVICE (12900), using the last
	 * digit for the SSL subclass.
	 */
	public static final int NETWORK_IO_SSL_NORMAL = 12910;
	
	public static final int NETWORK_IO_SSL_HANDSHAKE = 12911;

	public static final int NETWORK_IO_SSL_KEY = 12912;

	public static final int NETWORK_IO_SSL_PEERUNVERIFIED = 12913;

	public static final int NETWORK_IO_SSL_PROTOCOL = 12914;

	
	// Network Response Code

	public static final int NETWORK_RESP_NORMAL = 15000;// default

	/**
	 * Response codes 15000 to 15038 are not declared in numeric order (15036 to 15038 appear among
	 * the others), so when adding one, find a free value by number rather than by position.
	 */
	public static final int NETWORK_UNSUPPORTEDENCODING = 15036;

	public static final int NETWORK_RESP_NORMAL_SERVICEINMAINTANCE = 15001;

	public static final int NETWORK_RESP_NORMAL_UNSPECFICERVER = 15002;

	public static final int NETWORK_RESP_NORMAL_PARAMETERERROR = 15003;

	public static final int NETWORK_RESP_NORMAL_LISTOUTOFRANGE = 15004;

	public static final int NETWORK_RESP_NORMAL_NOTIMPLEMENTED = 15005;

	public static final int NETWORK_RESP_NORMAL_UNAUTHORIZED = 15006;

	public static final int NETWORK_RESP_NORMAL_TEMPORARYTIMEOUT = 15007;

	public static final int NETWORK_RESP_NORMAL_TEMPORARYFAIL = 15008;

	public static final int NETWORK_RESP_NORMAL_NOSUCHUSER = 15009;

	public static final int NETWORK_RESP_NORMAL_NOSUCHDEVICE = 15010;

	public static final int NETWORK_RESP_NORMAL_NOSUCHSERVICE = 15011;

	public static final int NETWORK_RESP_NORMAL_NOTENOUGHSPACE_POGO = 15012;

	public static final int NETWORK_RESP_NORMAL_NOTENOUGHSPACE_SDCARD = 15013;

	public static final int NETWORK_RESP_NORMAL_NOTENOUGHSPACE_PC = 15014;

	public static final int NETWORK_RESP_NORMAL_NOSUCHFILE = 15015;

	public static final int NETWORK_RESP_NORMAL_INSUFFICIENTPERMISSION = 15016;

	public static final int NETWORK_RESP_NORMAL_NOTAVAILABLE = 15017;

	public static final int NETWORK_RESP_NORMAL_STORAGEOFFLINE = 15018;

	public static final int NETWORK_RESP_NORMAL_FILEEXIST = 15019;

	public static final int NETWORK_RESP_NORMAL_NOSUCHFILENAME = 15020;

	public static final int NETWORK_RESP_NORMAL_USEREXIST = 15021;

	public static final int NETWORK_RESP_NORMAL_USERINVALID = 15022;

	public static final int NETWORK_RESP_NORMAL_NAMETOOLONG = 15023;

	public static final int NETWORK_RESP_NORMAL_PASSWORDNOTSET = 15024;

	public static final int NETWORK_RESP_NORMAL_SERVICEEXPIRES = 15025;

	public static final int NETWORK_RESP_NORMAL_INSUFFICIENTSPACE = 15026;

	public static final int NETWORK_RESP_NORMAL_UNSUPPOERTD = 15027;

	public static final int NETWORK_RESP_NORMAL_PROVISIONFAIL = 15028;

	public static final int NETWORK_RESP_NOPROVISION = 15029;

	public static final int NETWORK_RESP_NORMAL_INVALIDNAME = 15030;

	public static final int NETWORK_RESP_NORMAL_LIMITREACHED = 15031;

	public static final int NETWORK_RESP_NORMAL_INVALIDTOKEN = 15032;

	public static final int NETWORK_RESP_NORMAL_TRIALNOTALLOWED = 15033;

	public static final int NETWORK_RESP_NORMAL_COPYRIGHTDENIED = 15034;
	
	public static final int NETWORK_RESP_NORMAL_PARSE_JSON_ERROR = 15035;

	/**
	 * Login codes use the 151xx band: 15100 is the base, and each missing or invalid field counts
	 * up by one from there, to 15115.
	 */
	public static final int NETWORK_RESP_LOGIN_NORMAL = 15100;

	public static final int NETWORK_RESP_LOGIN_PWDMISSING = 15101;

	public static final int NETWORK_RESP_LOGIN_INVALID = 15102;

	public static final int NETWORK_RESP_LOGIN_EMAILPWDDISMATCHED = 15103;

	public static final int NETWORK_RESP_LOGIN_ACCEPTNEWTOS = 15104;

	public static final int NETWORK_RESP_LOGIN_NICKNAMEMISSING = 15105;

	public static final int NETWORK_RESP_LOGIN_NOTACTIVEFAILED = 15106;

	public static final int NETWORK_RESP_LOGIN_USERNOTFOUND = 15107;

	public static final int NETWORK_RESP_LOGIN_EMAILMISSING = 15108;

	public static final int NETWORK_RESP_LOGIN_CLIENTIDMISSING = 15109;

	public static final int NETWORK_RESP_LOGIN_CLIENTSECRETMISSING = 15110;

	public static final int NETWORK_RESP_LOGIN_CLIENTNAMEMISSING = 15111;

	public static final int NETWORK_RESP_LOGIN_GRANTTYPEMISSING = 15112;

	public static final int NETWORK_RESP_LOGIN_GRANTTYPEINVALID = 15113;

	public static final int NETWORK_RESP_LOGIN_CLIENTIDINVALID = 15114;

	public static final int NETWORK_RESP_LOGIN_CLIENTSECRETINVALID = 15115;

	/**
	 * Registration codes take 152xx, password change 153xx, terms acceptance 154xx and password
	 * renewal 156xx, each with a base ending in 00.
	 */
	public static final int NETWORK_RESP_REGISTER_NORMAL = 15200;

	public static final int NETWORK_RESP_REGISTER_NICKNAMEMISSING = 15201;

	public static final int NETWORK_RESP_REGISTER_PWDMISSING = 15202;

	public static final int NETWORK_RESP_REGISTER_EMAILMISSING = 15203;

	public static final int NETWORK_RESP_REGISTER_COUNTRYMISSING = 15204;

	public static final int NETWORK_RESP_REGISTER_SECURITYCODEMISSING = 15205;

	public static final int NETWORK_RESP_REGISTER_CHECKSUMMISSING = 15206;

	public static final int NETWORK_RESP_REGISTER_ACTIVEFAILED = 15207;

	public static final int NETWORK_RESP_REGISTER_DUPLICATEDEMAIL = 15208;

	public static final int NETWORK_RESP_REGISTER_PWDINVALID = 15209;
	
	
	public static final int NETWORK_RESP_CHANGEPWD_NORMAL = 15300;	
	
	public static final int NETWORK_RESP_CHANGEPWD_OLDPWDMISSING = 15301;
	
	public static final int NETWORK_RESP_CHANGEPWD_NEWPWDMISSING = 15302;
	
	public static final int NETWORK_RESP_CHANGEPWD_NEWPWDTOOSHORT = 15304;
	
	public static final int NETWORK_RESP_CHANGEPWD_NEWPWDINVALID = 15305;
	
	public static final int NETWORK_RESP_CHANGEPWD_OLDPWDINVALID = 15306;
	
	public static final int NETWORK_RESP_ACCEPTTOS_NORMAL = 15400;
	
	public static final int NETWORK_CONNECTION_CLOSED = 15038;
	
	public static final int NETWORK_CONTENT_LENGTH_ZERO = 15037;
	
	public static final int NETWORK_RESP_ACCEPTTOS_EMAILNOTFOUND = 15401;
	
	public static final int NETWORK_RESP_RENEWPWD_NORMAL = 15600;
	
	public static final int NETWORK_RESP_RENEWPWD_EMAILMISSING = 15601;
	
	public static final int NETWORK_RESP_RENEWPWD_USERNOTFOUND = 15602;
	
	public static final int NETWORK_RESP_RENEWPWD_NOTENOUGHTIME = 15603;

	
	// Date parse exception, normal
	public static final int NETWORK_DATEPARSEEXCEPTION_NORMAL = 16000;
	
	// URISyntaxException,
	public static final int NETWORK_URISyntaxException_NORMAL = 14000;
	
	
	
	// SQLite Exception, normal
	public static final int SQLITE_EXCEPTION = 30000;
	
	/**
	 * SQLite codes count up by one per condition from the base 30000 to 30016, while SQL_EXCEPTION
	 * stands apart at 30099.
	 */
	public static final int SQLITE_ABORT= 30001;
	
	public static final int SQLITE_ACCESS_PERM= 30002;
	
	public static final int SQLITE_BINDORCOLUMN_INDEXOUTOFRANGE= 30003;
	
	public static final int SQLITE_BLOB_TOOBIG= 30004;
	
	public static final int SQLITE_CANT_OPEN_DATABASE=30005;
	
	public static final int SQLITE_CONSTRAINT= 30006;
	
	public static final int SQLITE_DATABASE_CORRUPT= 30007;
	
	public static final int SQLITE_DATABASE_LOCKED= 30008;
	
	public static final int SQLITE_DATATYPE_MISMATCH= 30009;
	
	public static final int SQLITE_DISK_IO = 30010;
	
	public static final int SQLITE_DONE = 30011; // does not mean anything is wrong, just statement to done
	
	public static final int SQLITE_FULL=30012;
	
	public static final int SQLITE_MISUSE= 30013;
	
	public static final int SQLITE_OUTOFMEMORY= 30014;
	
	public static final int SQLITE_READONLY_DATABASE=30015;
	
	public static final int SQLITE_TABLE_LOCKED=30016;
	
	
	// is not android sqlite exception, but happens during sqlite operation
	public static final int SQL_EXCEPTION=30099;
	
	
	// reserved for vendor innovation exception.
	public static final int VENDOR_CLASSNOTFOUND = 40001;
	
	/**
	 * Vendor codes occupy the 400xx band, numbered from 40001 with no base value at 40000.
	 */
	public static final int VENDOR_NOSUCHFIELD = 40002;
	
	public static final int VENDOR_ILLEGALACCESS = 40003;
	
	public static final int VENDOR_ILLEFALARGUMENT = 40004;
	
	
	// Internal error codes
	public static final int INTERNAL_UNKNOWN= 20000;

	/** invalid parameter passed to the function */
	public static final int INTERNAL_INVALIDPARAMETER = 20001;

	// File IO exception, normal
	public static final int INTERNAL_FILEIO_UNKNOWN = 20100;

	/**
	 * Internal codes use band 20xxx: 201xx file I/O, 202xx database, 203xx encryption, 204xx JSON
	 * and 205xx system, each family starting at its 00 base.
	 */
	public static final int INTERNAL_FILEIO_CREATENEWFILE = 20101;

	public static final int INTERNAL_FILEIO_FILENOTFOUND = 20102;

	public static final int INTERNAL_FILEIO_STREAMREADWRITE = 20103;

	public static final int INTERNAL_FILEIO_CREATETEMPFILE = 20104;
	
	public static final int INTERNAL_FILEIO_CREATETEFOLDER = 20105;
	
	/**
	 * Database codes count up by one from 20200 to 20223 with no gaps, so the next free value in
	 * this family is 20224.
	 */
	public static final int INTERNAL_DATABASE_UNKNOWN = 20200;

    public static final int INTERNAL_DATABASE_SECURITY = 20201;

    public static final int INTERNAL_DATABASE_NOSUCHFILE = 20202;

    public static final int INTERNAL_DATABASE_ILLEGALARGUMENT = 20203;

    public static final int INTERNAL_DATABASE_ILLEGALACCESS = 20204;

    public static final int INTERNAL_DATABASE_REMOTEEXCEPTION = 20205;

    public static final int INTERNAL_DATABASE_SQLITE = 20206;

    public static final int INTERNAL_DATABASE_UNSUPPORTEDOPERATION = 20207;

    public static final int INTERNAL_DATABASE_NULLPOINTER = 20208;

    public static final int INTERNAL_DATABASE_NULLURI = 20209;

    public static final int INTERNAL_DATABASE_STRATEGY = 20210;

    public static final int INTERNAL_DATABASE_MISSURI = 20211;

    public static final int INTERNAL_DATABASE_UNSUPPORTEDURI = 20212;

    public static final int INTERNAL_DATABASE_NULLCURSOR = 20213;

    public static final int INTERNAL_DATABASE_READFAILED = 20214;

    public static final int INTERNAL_DATABASE_WRITEFAILED = 20215;

    public static final int INTERNAL_DATABASE_DECRYPTION_FAILED = 20216;

    public static final int INTERNAL_DATABASE_OPERATIONAPPLICATION = 20217;

    public static final int INTERNAL_DATABASE_CLASSCAST = 20218;

    public static final int INTERNAL_DATABASE_NOSUCHALGORITHM = 20219;

    public static final int INTERNAL_DATABASE_NOSUCHMETHOD = 20220;

    public static final int INTERNAL_DATABASE_INVOCATIONTARGET = 20221;

    public static final int INTERNAL_DATABASE_INDEXCOLUMNSLOST = 20222;

    public static final int INTERNAL_DATABASE_INDEXVALUESLOST = 20223;

    //encryption exception
	public static final int INTERNAL_ENCRYPTION_NORMAL = 20300;
	
	/**
	 * Encryption variants count up by one from the base 20300, to 20305.
	 */
	public static final int INTERNAL_ENCRYPTION_NOSUCHPADDING = 20301;
	
	public static final int INTERNAL_ENCRYPTION_INVALIDKEY = 20302;
	
	public static final int INTERNAL_ENCRYPTION_ILLEGALBLOCKSIZE = 20303;
	
	public static final int INTERNAL_ENCRYPTION_BADPADDING = 20304;
	
	public static final int INTERNAL_ENCRYPTION_NOSUCHALGORITHM = 20305;
	
	// json exception
	public static final int INTERNAL_JSON_UNKNOWN = 20400;
	
	// system 
	public static final int INTERNAL_SYSTEM_SECURITY = 20500;

	public static final int INTERNAL_UNKNOWN_RESTOREFOLDER = 20500;


}
