package com.velrino.CloudConnector;

import android.widget.TextView;

/**
 * Caches one list row's label view, stored as that row's tag.
 */
final class ImportFileViewHolder {
   TextView label;
}
