/*
 * Shows the activity's list of import-candidate file paths in a list view, one row per path,
 * labelled with the file name stripped of its directory and extension. Row views are recycled, and
 * each row's label view is cached in a holder stored as the row's tag.
 */
package com.velrino.CloudConnector;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;

final class CertificateListAdapter extends BaseAdapter {
   private CertificateListActivity activity;
   private final LayoutInflater inflater;
   
   public CertificateListAdapter(CertificateListActivity activity, Context context) {
      this.activity = activity;
      inflater = LayoutInflater.from(context);
   }
   
   @Override
   public final int getCount() {
      // A null candidate list counts as empty, so the list shows no rows instead of failing.
      return ((activity.importCandidates != null) ? activity.importCandidates.size() : 0);
   }

   @Override
   public final Object getItem(int position) {
       // Rows are identified only by position, so no item object is exposed.
       return null;
   }

   @Override
   public final long getItemId(int position) {
       return position;
   }

   @Override
   public final View getView(int position, View convertView, ViewGroup parent) {
      String fileName = (String) activity.importCandidates.get(position);
      ImportFileViewHolder holder;

      if (convertView == null) {
          convertView = inflater.inflate(R.layout.selectable_option, null);

          holder = new ImportFileViewHolder();
          holder.label = (TextView) convertView.findViewById(R.id.label);

          convertView.setTag(holder);
      } else {
          // A recycled row already carries its holder from when it was first inflated, so no view
          // lookup is repeated.
          holder = (ImportFileViewHolder) convertView.getTag();
      }

      int slashIndex = fileName.lastIndexOf(File.separator);
      int dotIndex = fileName.lastIndexOf('.');
      // The label runs from just after the last separator up to the last dot; for
      // "/sdcard/certs/user.p12" slashIndex is 13 and dotIndex 18, giving "user".
      holder.label.setText(fileName.substring(slashIndex+1, dotIndex));

      return convertView;
   }
}
