package com.velrino.CloudConnector;

/**
 * RequestCode: request codes used by the cloud connector activities.
 */
enum RequestCode {
	CCC_REQUEST_OS_DISCONNECT, CCC_REQUEST_USER_DISCONNECT, CCC_REQUEST_STATUS;
}// enum RequestCode
