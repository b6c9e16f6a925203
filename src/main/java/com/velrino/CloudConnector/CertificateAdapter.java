/*
 * List adapter that draws one row per certificate. The count comes from the application manager,
 * but row data is read from the activity's own certificates list at the same position, so the two
 * must hold the same entries. Rows show "certuser" and "issuer", and in choose mode the row at the
 * activity's selected position gets a forward icon.
 */
package com.velrino.CloudConnector;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

final class CertificateAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private CertificateListActivity activity;

	public CertificateAdapter(CertificateListActivity activity, Context context) {
		this.activity = activity;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public final int getCount() {
		return activity.appManager.getCertificateCount();
	}

	@Override
	public final Object getItem(int position) {
		// No item object is offered; getView reads rows straight from activity.certificates.
		return null;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView,
			ViewGroup notUsed) {
		CertificateViewHolder holder;

		Map certificate = (Map) activity.certificates.get(position);

		// Recycled rows reuse the holder stored in the view's tag, so the three view lookups
		// happen once per inflated row.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.certificate_list_item,
					null);

			holder = new CertificateViewHolder();

			holder.userNameView = (TextView) convertView
					.findViewById(R.id.cli_cert_user);
			holder.issuerView = (TextView) convertView
					.findViewById(R.id.cli_cert_issuer);
			holder.iconView = (ImageView) convertView.findViewById(R.id.cli_icon);

			convertView.setTag(holder);
		} else {
			holder = (CertificateViewHolder) convertView.getTag();
		}

		CharSequence userName = (CharSequence) certificate.get("certuser");

		holder.userNameView.setText(userName);

		CharSequence issuer = (CharSequence) certificate.get("issuer");

		holder.issuerView.setText(issuer);
		if (activity.mode == CertListMode.MODE_CHOOSE
				&& position == activity.selectedPosition) {
			Drawable icon = activity.getResources().getDrawable(R.drawable.ic_menu_forward);
			holder.iconView.setImageDrawable(icon);
		} else {
			// Other rows get a transparent image, so a recycled row does not keep an earlier
			// arrow.
			holder.iconView
					.setImageResource(android.R.color.transparent);
		}

		return convertView;
	}
}
