/*
 * Holds the user name, issuer and icon views of one certificate row.
 */
package com.velrino.CloudConnector;

import android.widget.ImageView;
import android.widget.TextView;

final class CertificateViewHolder {
	TextView userNameView;
	TextView issuerView;
	ImageView iconView;
}
