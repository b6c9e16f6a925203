package com.velrino.CloudConnector;

import android.widget.ImageView;
import android.widget.TextView;

final class ViewHolder {
	TextView userNameView;
	TextView issuerView;
	ImageView iconView;

	private ViewHolder(CertificateAdapter adapter) {
	}

	ViewHolder(CertificateAdapter adapter, byte unused) {
		this(adapter);
	}
}
