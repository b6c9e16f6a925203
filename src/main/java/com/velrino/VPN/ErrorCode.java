/*
 * Error kinds, each carrying a readable message that CCCHandler puts into replies.
 */
package com.velrino.VPN;

public enum ErrorCode {
	ERR_GENERAL("General error"),
	ERR_CCC_LIB("CCC lib error"),
	ERR_NO_HOST("No host name has been set");

	final String message;
	
	private ErrorCode(String msg) {
		message = msg;
	}
	
}
