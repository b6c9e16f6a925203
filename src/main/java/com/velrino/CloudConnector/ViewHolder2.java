package com.velrino.CloudConnector;

import android.widget.TextView;

/**
 * Caches a row's label so recycled rows skip findViewById.
 */
final class ViewHolder2 {
   TextView label;
}
