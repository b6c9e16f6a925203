/*
 * Numbers the dialogs that activities open with showDialog; code is the int id that showDialog,
 * onCreateDialog and onPrepareDialog receive.
 */
package com.velrino.CloudConnector;

enum DialogId
{
    ERROR(0), VERIFY(1), DELETE_SITE(2), CONFIRM_IMPORT(3), CONFIRM_DISCONNECT(4),
    DELETE_CERTIFICATE(5), CERTIFICATE_INFO(6), CERTIFICATE_PASSWORD(7), SET_PASSWORD(8), 
    CUSTOM_PROGRESS(9), CANCEL_CONNECT(10), SITE_ERROR(11), REMOTE_ERROR(12);
	
	final int code;
	
	DialogId(final int code)
	{
		this.code = code;
	}

	final int code()
	{
		return code;
	}
}
