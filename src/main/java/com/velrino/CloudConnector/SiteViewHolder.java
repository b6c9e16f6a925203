/*
 * Cached row views for SiteListAdapter, stored as the row's tag.
 */
package com.velrino.CloudConnector;

import android.widget.ImageView;
import android.widget.TextView;

final class SiteViewHolder {
	
	TextView name;
	TextView user;
	ImageView icon;
}
