package com.velrino.CloudConnector;

/**
 * The different actions that can be done to a certificate.
 */
enum CertAction {
	DO_RENEW,
	DO_LOAD,
	DO_IMPORT;
}
