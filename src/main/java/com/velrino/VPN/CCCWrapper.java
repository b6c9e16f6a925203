/*
 * Bridges Java and a native connection library. Native methods start connect, verify, enroll,
 * renew, tunnel and related operations, and the library calls back into the private *_cb methods,
 * which forward results to the registered Service. The constructor opens a native log pipe and
 * starts a dedicated handler thread on which CCCHandler runs requests. Until registerCallbacks
 * runs, callbacks find no Service and only log. Host names are resolved through DnsResolver first,
 * then onResolved sets the address and starts the requested operation. The challenge and policy
 * callbacks block on the Service's syncName until it answers.
 */
package com.velrino.VPN;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;

import com.velrino.CloudConnector.DnsResolver;
import com.velrino.CloudConnector.OnResolvedListener;
import com.velrino.CloudConnector.MessageConstants;
import com.velrino.CloudConnector.Logger;
import com.velrino.CloudConnector.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CCCWrapper implements OnResolvedListener, MessageConstants
{

	/**
	 * Name of the SharedPreferences file used by load and save.
	 */
	private static final String NEMO_CCC = "NemoCCC";
	private static final int CCC_U_MANDATORY = 2; 
	private static final int CCC_U_OPTIONAL = 1; 
	
	private Service	mServiceRef = null;
	/**
	 * Set by setCertAndKey and dropped by clearCertAndKey. The native side reads them through
	 * get_cert and sign_message.
	 */
	private PrivateKey pKey = null;
	private java.security.cert.Certificate cert = null;
	/**
	 * Last secret attribute and value that CCCHandler passed to set(String, char[]). pushAuth
	 * replays them and cleanseAuth hands the array to Utils.wipe.
	 */
	String mAuthAttribute = null;
	char [] mAuthSecret = null;
	/**
	 * Host name from the last resolve request, later used for setCloudNemoKeyPrefix and verify_cb.
	 */
	String mHost;
	public CCCHandler mCCCThread = null;		// The handler running on the CCC thread
	DnsResolver mResolver = null;
	/**
	 * Id of the resolve in flight, or -1 when none is pending. It is volatile so a write from one
	 * thread is seen by the others that read it.
	 */
	volatile int mCurrentRequest = -1;
	
	/**
	 * Wraps the descriptor from initLog. getErrorStream exposes it as mLogStream.
	 */
	private ParcelFileDescriptor mLogFD;
	private InputStream mLogStream;
	
	public CCCWrapper() {
		// initLog fills fds, and only fds[0] is wrapped here, as an input stream.
		int fds[] = new int[2];
		if (0 != initLog(fds)) {
			throw new RuntimeException("failed to initialize globals");
		}
		
		try {
			mLogFD = ParcelFileDescriptor.fromFd(fds[0]);
		} catch (IOException e) {
			Logger.error("IOExeception on ParcelFileDescriptor.fromfd()", e);
		}
		
		mLogStream = new ParcelFileDescriptor.AutoCloseInputStream(mLogFD);
		mResolver = new DnsResolver();
		
		// Messages sent to mCCCThread are handled on this single thread, so the native calls made
		// from CCCHandler run one after another, off the caller's thread.
		HandlerThread t = new HandlerThread("cccThread");
		t.start();
		mCCCThread = new CCCHandler(this, t.getLooper());
	}
	
	/**
	 * callback used by the native library
	 * @param req		A challenge string for authentication
	 * @param is_done	A boolean indicating that this is the last challenge
	 * 
	 * @return The response for the challenge
	 */
	private char[] chal_response_cb(String req, int is_done)
	{
		Logger.info("chal_response_cb called: done=" + Integer.toString(is_done));
		// Blocks the native caller until the service notifies syncName, then reads the answer from
		// takeChallengeResponse. Every other path returns a single NUL char, never null.
		if (mServiceRef != null) {
			mServiceRef.onChallenge(req, is_done);
			// A nonzero is_done is treated as the final challenge and answered without waiting for
			// the Service.
			if (is_done == 0) {
				synchronized (mServiceRef.syncName) {
					try {
						// wait() has no timeout, so this native caller stays blocked until the
						// Service calls notify on syncName.
						mServiceRef.syncName.wait();
					} catch (InterruptedException e) {
						Logger.error("In chal_response_cb(): wait() interrupted", e);
						return new char [] { '\0' };
					}
				}
				char [] chal_resp = mServiceRef.takeChallengeResponse();
				if (chal_resp ==  null) {
					Logger.error("In chal_response_cb(): got a null response");
					return new char [] { '\0' };
				}
				else {
					Logger.info("In chal_response_cb(): got reply");
					return chal_resp;
				}
			} else {
				Logger.info("In chal_response_cb(): done is true, returning empty response");
				return new char [] { '\0' };
			}
		} else {
			Logger.error("In chal_response_cb(): internal error - I don't have a reference to the Service");
		}
		return new char [] { '\0' };
	}
	final native int cancel();

	final native int connect();
	
	/**
	 * callback used by the native library
	 */
	private void connect_cb(int result, String searchDomain, String routes, long expires_in, long officeModeAddress, String peer,
			int tunnelType, long dns1, long dns2, long dns3,
			int mtu, int updated, boolean certPassRequired, boolean certPassAlphanumeric,
			int certPassMinLength, int certPassMinComplexity)
	{
		
		if (mServiceRef != null) {
			Logger.info("connect_cb(): connected = " + Integer.toString(result));
			Logger.info("connect_cb(): reconnect - expiration = " + Long.toString(expires_in));
			mServiceRef.onConnectCallback(result, expires_in, officeModeAddress, peer, tunnelType, 
					dns1, dns2, dns3, searchDomain, routes, mtu, updated, 
					certPassRequired, certPassAlphanumeric, certPassMinLength, certPassMinComplexity);
		} else {
			Logger.error("In connect_cb(): internal error - I don't have a reference to the Service");
		}
	}
	
	/**
	 * Disconnect from CloudConnector
	 */
	final native int disconnect();
	private native int enroll();
	private native void finalizeCCC();
	
	/**
	 * Passes a new Bundle to native status and returns the result only if it is a Bundle,
	 * otherwise null.
	 */
	final Bundle getStatus() {
		Object bundleObj = status(new Bundle());
		if (bundleObj instanceof Bundle) {
			return (Bundle)bundleObj;
		}
		
		return null;
	}
	
	/**
	 * Returns the encoded form of the held certificate, or null when no certificate is set or
	 * encoding fails.
	 */
	private byte[] get_cert() {
		
		byte [] certBytes = null;
		
		if (cert != null) {
			try {
				certBytes = cert.getEncoded();
			} catch (CertificateEncodingException e) {
				Logger.error("In get_cert:", e);
			} 
		} else {
			Logger.error("In get_cert: I have no certificate.");
		}
		return certBytes;
	}
	private native int initLog(int []fds); 
    /**
     * Reads a string from the NemoCCC preferences. Returns null when no Service is registered or
     * the key is absent.
     */
    private String load(String param)
    {
    	String value = null;
		if (mServiceRef == null) {
			Logger.error("load: null service");
		} else {
			SharedPreferences sp = mServiceRef.getSharedPreferences(NEMO_CCC, Context.MODE_PRIVATE);
			value = sp.getString(param, null);
		}
		return value;
    }
    
	/**
	 * callback used by the native library
	 */
	private void new_cert_cb(int result, String challengeMsg, long expires_in)
	{
		if (mServiceRef != null) {
			mServiceRef.onNewCertCallback(result, challengeMsg, expires_in);
		} else {
			Logger.error("In new_cert_cb(): internal error - I don't have a reference to the Service");
		}
	}
	
	/**
	 * Fills the Bundle passed into status(). Null strings become empty strings, so readers always
	 * get a value, and the alg argument is stored under "alg". Returns null when bundleObj is
	 * not a Bundle.
	 */
	private Bundle packStatus(Object bundleObj, String tunMode, String domain, String alg, long expiresIn, 
    		long officeModeAddress, String peer, long dns1, long dns2, long dns3, long pkts_in, 
    		long rx, long pkts_out, long tx, long tunet_time, 
    		int fwcloud_qos)
    {
		
		Bundle ret = null;
		if (bundleObj instanceof Bundle ) {
			ret = (Bundle)bundleObj;

			ret.putLong("expiration", expiresIn);
			ret.putString("peer", peer);
			ret.putLong("om_addr", officeModeAddress);
			if ( tunMode != null) {
				ret.putString("tuntype", tunMode);			
			} else  {
				ret.putString("tuntype", "");
			}
			ret.putLong("dns1", dns1);
			ret.putLong("dns2", dns2);
			ret.putLong("dns3", dns3);
			if (domain != null) {
				ret.putString("search_domain", domain);
			} else {
				ret.putString("search_domain", "");
			}
			ret.putLong("pkts_out", pkts_out);
			ret.putLong("pkts_in", pkts_in);
			ret.putLong("bytes_out", tx);
			ret.putLong("bytes_in", rx);
			ret.putInt("fwcloud_qos", fwcloud_qos);
			ret.putLong("session_start", tunet_time);
			if (alg != null) {
				ret.putString("alg", alg);
			} else {
				ret.putString("alg", ""); 
			}
		}
		return ret;
    }
	
	/**
	 * callback used by the native library
	 * 
	 * @return true to tunnel or false if not
	 */
	private boolean policy_cb(boolean certPassRequired, boolean certPassAlphanumeric, int certPassMinLength, int certPassMinComplexity)
	{
		// Blocks until the service notifies syncName, then answers with takePolicyContinue(). Returns
		// false if interrupted or if no service is registered.
		boolean ret = false;
		if (mServiceRef != null) {
			mServiceRef.onPolicyNotification(certPassRequired, certPassAlphanumeric, certPassMinLength, certPassMinComplexity);
			synchronized (mServiceRef.syncName) {
				try {
					mServiceRef.syncName.wait();
				} catch (InterruptedException e) {
					Logger.error("In policy_cb(): wait() interrupted", e);
					return ret;
				}
			}
			ret = mServiceRef.takePolicyContinue();
		}
		return ret;
	}
	
	private native int preInit();
	
	private native int renew();
	
	final native int reset();
	
	/**
	 * A null param clears every stored entry, and a null value only removes param. commit writes
	 * synchronously before returning.
	 */
	private void save (String param, String value)
	{
		if (mServiceRef == null) {
			Logger.error("save: null service");
		} else {
			SharedPreferences sp = mServiceRef.getSharedPreferences(NEMO_CCC, Context.MODE_PRIVATE);
			SharedPreferences.Editor sp_editor = sp.edit();
			if (param != null) {
				if (sp.contains(param)) {
					sp_editor.remove(param);
				}
				if (value != null ) {
					sp_editor.putString(param, value);
				}
			} else {
				sp_editor.clear();
			}
			sp_editor.commit();
		}
	}
	native int set(String what, String value);
	native int set(String what, char []value);

	private native void setCloudNemoKeyPrefix(String prefix);
	
	final native int setDebugLevel(int logLevel);
	
	private byte[] sign_message(byte[] cert_tbs) {
		
		byte [] signed = null;
		// pKey must be an RSA private key, or this cast throws ClassCastException.
		BigInteger modulus = ((RSAPrivateKey)pKey).getModulus();
		
		if (modulus == null) {
			Logger.error("In sign_message(): couldn't retrieve modulus, bailing out");
			return null;
		}
		
		int modulusLength = modulus.bitLength();
		// Rounds the bit length up to whole bytes: 2048 bits gives (2048+7)>>>3 = 256.
		modulusLength = (modulusLength + 7) >>> 3;

		byte [] padded = new byte[modulusLength];
		
		// Builds 00 01 FF..FF 00 followed by cert_tbs, right-aligned in modulusLength bytes
		// (PKCS#1 v1.5 block type 1). For 256 bytes and a 51-byte input, FF fills indices 2 to
		// 203, index 204 is 0 and the data fills 205 to 255. cert_tbs must be at most
		// modulusLength minus 3 bytes for the header to stay intact.
		Arrays.fill(padded, (byte)-1);
		padded[0] = 0;
		padded[1] = 1;
		padded[modulusLength - cert_tbs.length - 1] = 0;
		System.arraycopy(cert_tbs, 0, padded, modulusLength - cert_tbs.length, cert_tbs.length);

		// try 1st method: raw RSA operation with the private key
		try {
			// Decrypting with the private key under NoPadding applies the raw private-key
			// exponentiation to the already padded block, which produces the signature.
			Cipher c = Cipher.getInstance("RSA/None/NoPadding");
			c.init(Cipher.DECRYPT_MODE, pKey);
			signed = c.doFinal(padded);				
		} catch (NoSuchAlgorithmException e) {
			Logger.error("In sign_message():", e);
		} catch (NoSuchPaddingException e) {
			Logger.error("In sign_message():", e);
		} catch (InvalidKeyException e) {
			Logger.error("In sign_message():", e);
		} catch (IllegalBlockSizeException e) {
			Logger.error("In sign_message():", e);
		} catch (BadPaddingException e) {
			Logger.error("In sign_message():", e);
		} catch (NullPointerException e) {
			// A NullPointerException returns null at once, without trying the second method.
			Logger.error("In sign_message(): couldn't retrieve private exponent, bailing out");
			return null;
		}

		if (signed != null) {
			return signed;
		}
		
		// The 1st method failed, trying 2nd method: getting private exponent and modulus

		BigInteger exponent = ((RSAPrivateKey)pKey).getPrivateExponent();
		// The fallback computes padded^d mod n directly with BigInteger.
		if (exponent == null) {
			Logger.error("In sign_message(): couldn't retrieve private exponent, bailing out");
		} else {
			// padded starts with a zero byte, so the BigInteger is positive.
			BigInteger messageInt = new BigInteger(padded);
			signed = messageInt.modPow(exponent, modulus).toByteArray();
			
			// Reuses padded as the zeroed output buffer, which also overwrites the padded input.
			Arrays.fill(padded, (byte)0);

			// toByteArray can be one byte longer than the modulus (a sign byte) or shorter, so the
			// copy right-aligns the result into modulusLength bytes. With 256 bytes, a 257-byte
			// result skips its first byte, and a 255-byte result lands at offset 1 after a leading
			// zero.
			int toCopy = (signed.length >= modulusLength) ? modulusLength : signed.length;
			System.arraycopy(signed, signed.length - toCopy, padded, modulusLength - toCopy, toCopy);
			return padded;
		}
		return null;
	}
	private native Object status(Object bundle);
	final native int tunnel();
	
	private void tracert(String host) {
		// Approximates a traceroute: pings host with TTL 1, 2, and so on, logs the second output
		// line of each ping, and stops once that line contains the host string. All log lines of
		// one run share the random tag rnd_seq. Any exception only ends the run with a log line.
		int ttl = 1;
		String replyLine;
		String host_check = host;
		boolean reachedHost = false;
		int TO_NUM = 15;
		
		try {		
			Logger.info("tracert to host:" + host);
			Random rgen = new Random(); 
			int rnd_seq = rgen.nextInt(10000); 
			// Send at most 14 pings with increasing TTL to detect the path
			while ((ttl < TO_NUM) && (reachedHost == false)) {
				// -t sets the TTL for this probe, and -c 1 sends a single packet.
				Process process = Runtime.getRuntime().exec("ping -t"+Integer.toString(ttl)+" -"+"c 1 "+ host);
	         	BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	         	bufferedReader.readLine(); // Skip first line
	         	replyLine = bufferedReader.readLine();
	         	process.destroy();
				// A missing or empty second line is logged as a timeout for this hop.
				if ((replyLine == null) || (replyLine.equals(""))) {
					replyLine = "timeout * * *";
					Logger.info("tracert: sequence:"+rnd_seq+" hop:"+ttl+" res: "+replyLine);
				} else  {
					if (replyLine.contains(host_check)) {
						Logger.info("tracert: sequence:"+rnd_seq+" hop:"+ttl+" res-lasthop: " +"'"+replyLine);
						reachedHost = true;
					} else {
						Logger.info("tracert: sequence:"+rnd_seq+" hop:"+ttl+" res: " +"'"+replyLine+"'");
					}
				}
		        ttl++;
			}
		}
		catch(Exception e) {
		  Logger.info("tracert: throws exception:"+e.toString());
		}		
	}
	
	/**
	 * callback used by the native library
	 */
	private void tunnel_cb(int result) 
	{
		if (mServiceRef != null) {
			mServiceRef.onTunnelCallback(result);
		} else {
			Logger.error("In tunnel_cb(): internal error - I don't have a reference to the Service");
		}
	}
	final native int updateConnect(String childOu, String disName);

	/**
	 * callback used by the native library
	 */
	private void upgrade_cb(int package_type, String file_path, String file_name)
	{
		if (mServiceRef != null) {
			mServiceRef.onUpgradeResult(package_type);
		} else {
			Logger.error("In upgrade_cb(): internal error - I don't have a reference to the Service");
		}
	}

	private native int verify();

	private void verify_cb(int result, String fingerprint, String commonName, String caCert)
	{
		// Adds mHost, the name from the last resolve request, to what the native side reports.
		if (mServiceRef != null) {
			mServiceRef.onVerifyCallback(result, mHost, fingerprint, commonName, caCert);
		} else {
			Logger.error("In verify_cb(): internal error - I don't have a reference to the Service");
		}
	}
	
	public void Stop() {
		finalizeCCC();
	}
	
	public void cleanseAuth() {
		// Passes the stored secret to Utils.wipe. Both references stay set, so pushAuth still
		// sends this same array afterwards.
		if (mAuthSecret != null) {
			Utils.wipe(mAuthSecret);
		}
	}

	/**
	 * CCCHandler calls this before disconnect, cancel and reset.
	 */
	public void clearCertAndKey() {
		cert = null;
		pKey = null;
	}
	
	public native String getError();
	
	public InputStream getErrorStream() {
		return mLogStream;
	}
	
	public native int init();
	
	@Override
	public void onResolved(InetAddress ipaddr, Object op) {
		int ret = -1;
		if (op instanceof PendingRequest) {
			PendingRequest pd = (PendingRequest)op;
			mCurrentRequest = -1;
			if (ipaddr != null) {
				setCloudNemoKeyPrefix(mHost);
				ret = set("host", ipaddr.toString().split("/")[1].split("%")[0]); // strip the host name part and the scope id from the address string
				if (ret == 0) {
					switch(pd.what) {
					case 5:
						ret = connect();
						break;
					case 6:
						ret = verify();
						break;
					case 7:
						ret = enroll();
						break;
					case 8:
						ret = renew();
						break;
					default:
						Logger.error("In CCCWrapper: got unexpected request ("+messageTypeNames[pd.what]+")");
						break;
					}
				}
			}
			Service.sendReply((ret == 0), ret, 
					(ret == 0) ? null : getError(), pd.what, 4, null, pd.replyTo);			
		} else {
			Logger.error("In onResolved(): internal error - opaque is not a message");
		}
	}

	public int pushAuth() {
		// Returns -1 when no secret has been captured; otherwise it replays the last secret
		// attribute to the native side.
		return (mAuthAttribute != null && mAuthSecret != null) ? set(mAuthAttribute, mAuthSecret) : -1;
	}
	
	/**
	 * Registers this class's callbacks with the native library
	 * 
	 * Throws a RuntimeException on failure
	 */
	public void registerCallbacks(Service svc)
	{
		// If preInit returns -1, the exception fires before mServiceRef is set, so the callbacks
		// still have no Service.
		if (-1 == preInit()) {
			throw new RuntimeException("Failed to register callbacks");
		}
		mServiceRef = svc;
	}

	public void setCertAndKey(java.security.cert.Certificate newCert, PrivateKey key) {
		cert = newCert;
		pKey = key;
	}
	public native String setError(String error);
	
}
