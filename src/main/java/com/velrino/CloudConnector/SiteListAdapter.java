/*
 * Provides one row per site for a list in SiteListActivity. Row text comes from the "name" and
 * "user" keys of the maps in activity.sites, and only the row equal to activity.selectedSite shows
 * the icon. Views are recycled through SiteViewHolder, and every row's remove button reports to
 * the same deleteClickListener.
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

/**
 * The row count comes from appManager but row data comes from activity.sites, so the two must
 * stay the same length.
 */
final class SiteListAdapter extends BaseAdapter {

	private SiteListActivity activity;
	/**
	 * Receives clicks from every row's remove button.
	 */
	private final SiteListActivity deleteClickListener;
	private final LayoutInflater inflater;
	
	public SiteListAdapter(SiteListActivity activity, Context context, SiteListActivity deleteClickListener) {
		this.activity = activity;
	    this.deleteClickListener = deleteClickListener;
	    inflater = LayoutInflater.from(context);
    }

    @Override
    public final int getCount() {
        return activity.appManager.getSiteCount();
    }

    @Override
    public final Object getItem(final int position) {
        // Returns null for every position, so code that needs a site must read activity.sites.
        return null;
    }

    @Override
    public final long getItemId(final int position) {
        // Ids equal positions, so they shift when a site is removed.
        return position;
    }

    @Override
    public final View getView(final int position, View convertView, final ViewGroup parent) {
        SiteViewHolder holder;
        final Map<String, String> map = (Map<String, String>)activity.sites.get(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.site, null);
            holder = new SiteViewHolder();
            holder.name = (TextView)convertView.findViewById(R.id.site_name);
            holder.user = (TextView)convertView.findViewById(R.id.site_user);
            holder.icon = (ImageView) convertView.findViewById(R.id.site_icon);
            // The listener is attached only when a row is inflated; recycled rows keep it.
            convertView.findViewById(R.id.site_remove_btn).setOnClickListener(deleteClickListener);
            convertView.setTag(holder);
        }
        else {
            holder = (SiteViewHolder) convertView.getTag();
        }

        holder.name.setText(map.get("name"));
        // A site with no user shows a blank line rather than "null".
        String user = map.get("user") == null ? "" : map.get("user");
        holder.user.setText(user);

        Drawable iconDrawable = activity.getResources().getDrawable(R.drawable.vpn_site_list_icon);
        // Visibility depends on selectedSite, so the list has to be refreshed after the selection
        // changes.
        if (activity.selectedSite == position)
            holder.icon.setVisibility(View.VISIBLE);
        else {
            iconDrawable.mutate().setAlpha(70);
            holder.icon.setVisibility(View.GONE);
        }

        return convertView;
    }
}
