/*
 * The same widget as VpnWidgetProvider with a smaller layout; updates and clicks run through the
 * inherited code, addressed to this class.
 */
package com.velrino.CloudConnector;

import android.content.Context;
import android.widget.RemoteViews;

public class VpnWidgetProviderSmall extends VpnWidgetProvider
{
    @Override
    protected final RemoteViews createViews(Context context)
    {
        return new RemoteViews(context.getPackageName(),
                R.layout.widget_wordpress_small);
    }
}
