/*
 * Holds display details of a certificate in public string fields. One constructor fills them
 * natively from a file and password and throws RuntimeException on a nonzero result. The other
 * reads the first certificate of a KeyChain alias's chain. Both derive user from subject through
 * Utils.getCertUser when subject is set.
 */
package com.velrino.VPN;

import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainException;

import com.velrino.CloudConnector.Utils;

import java.security.cert.X509Certificate;

/**
 * 
 * This class represents a certificate.
 *
 */
public class Certificate 
{
	public String subject = null;
	public String user = null;
	public String issuer = null;
	public String not_before = null;
	public String not_after = null;
	public String serial_number = null;
	public String file_name = null;
	public boolean with_password = false;
	
	public Certificate(String fileName, char[] password)
	{
		int ret = init(fileName, password);
		if (ret != 0) {
			throw new RuntimeException("failed to load certificate details from file (error code="+Integer.toString(ret)+")");
		}
		if (subject != null) {
			user = Utils.getCertUser(subject, ",");
		}
		file_name = fileName;
	}
	public Certificate(Context ctx, String alias) throws KeyChainException, InterruptedException {
		X509Certificate cert = KeyChain.getCertificateChain(ctx, alias)[0];
		issuer    = cert.getIssuerX500Principal().getName();
		// Drops a leading "O=", so an issuer name such as O=Demo CA becomes Demo CA.
		if (issuer.startsWith("O=")) {
			issuer = issuer.substring(2);
		}
		// Dates are stored as milliseconds since the epoch, and the serial number as lowercase
		// hex.
		not_after = Long.toString(cert.getNotAfter().getTime());
		not_before = Long.toString(cert.getNotBefore().getTime());
		subject   = cert.getSubjectX500Principal().getName();
		serial_number = cert.getSerialNumber().toString(16);
		if (subject != null) {
			user = Utils.getCertUser(subject, ",");
		}
	}
	
	private native int init(String fileName, char[] password);
	public static native int recode(String fileName, char []oldPassword, char []newPassword);
}
