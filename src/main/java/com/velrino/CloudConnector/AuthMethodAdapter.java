/*
 * Shows authentication method names, taken from each data map's "Name" key, with a fixed icon. The
 * drop-down hides the third entry but keeps it in the data, so the other entries keep their
 * positions.
 */
package com.velrino.CloudConnector;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class AuthMethodAdapter extends SimpleAdapter {

    private SelectAuthMethodActivity activity;

    public AuthMethodAdapter(SelectAuthMethodActivity activity, Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        // Rows are inflated from auth_simpleitem, the same layout getView uses.
        super(context, data, R.layout.auth_simpleitem, from, to);
        this.activity = activity;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        View result = null;
        // the third entry is hidden from the drop-down list
        if (position == 2) {
            // A zero-height view set to GONE fills the slot, so the entry can be neither seen nor
            // tapped.
            result = new TextView(activity.getApplicationContext());
            ((TextView)result).setHeight(0);
            result.setVisibility(View.GONE);
        }
        else {
            // Passing null instead of convertView forces a fresh row, so the hidden TextView is
            // never handed back for reuse.
            result = super.getDropDownView(position, null, parent);
        }
        parent.setVerticalScrollBarEnabled(false);
        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // if it's not recycled, initialize some attributes
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.auth_simpleitem, null);
        }

        // Items must be HashMaps of strings; a missing "Name" key leaves the text empty.
        HashMap<String, String> item = (HashMap<String, String>)getItem(position);

        TextView textView = (TextView)convertView.findViewById(R.id.auth_name);
        String text = item.get("Name");
        textView.setText(text);

        ImageView imageView = (ImageView)convertView.findViewById(R.id.auth_img);
        imageView.setImageResource(R.drawable.no);

        return convertView;
    }
}
