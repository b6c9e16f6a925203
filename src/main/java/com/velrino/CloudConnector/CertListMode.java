package com.velrino.CloudConnector;

/**
 * The mode in which the activity lists certificates (choosing for
 * certificate-based authentication, editing, or managing the certificates in
 * the app).
 */
enum CertListMode {
	MODE_CHOOSE,
	MODE_EDIT,
	MODE_MANAGE;
}
