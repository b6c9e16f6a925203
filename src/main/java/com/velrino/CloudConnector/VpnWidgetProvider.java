/*
 * App widget that starts the Service on each update and wires its button to a toggle. onUpdate
 * attaches a broadcast PendingIntent addressed back to this provider class with the widgetAction
 * action. When that broadcast arrives, onReceive starts the Service with VPNAction set to toggle.
 * Any other broadcast goes to AppWidgetProvider, which dispatches updates to onUpdate.
 */
package com.velrino.CloudConnector;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

public class VpnWidgetProvider extends AppWidgetProvider
{
    public static String widgetAction = "ActionReceiverWidget";

    /**
     * Subclasses override this to supply another layout; everything else is shared.
     */
    protected RemoteViews createViews(Context context)
    {
        return new RemoteViews(context.getPackageName(),
                R.layout.widget_wordpress);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d("NEMO_WIDGET", "onReceive widget: " + this.getClass().toString());
        if (intent.getAction().equals(widgetAction))
        {
            Log.d("NEMO_WIDGET", "onReceive got click");
            Intent service = new Intent(context, Service.class);
            service.putExtra("VPNAction", "toggle");
            context.startService(service);
        }
        else
        {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        Log.d("NEMO_WIDGET", "onUpdate widget: " + this.getClass().toString() + " ids: " + appWidgetIds.length);
        Intent vpnService = new Intent(context, Service.class);
        context.startService(vpnService);

        // this.getClass() names the runtime class, so a subclass updates its own widgets and
        // receives its own clicks.
        ComponentName thisWidget = new ComponentName(context, this.getClass());
        RemoteViews remoteViews = createViews(context);

        Intent vpnIntent = new Intent(context, this.getClass());
        vpnIntent.setAction(widgetAction);
        vpnIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per provider class and
        // replaces its extras with the current widget ids.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, vpnIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_btn, pendingIntent);
        appWidgetManager.updateAppWidget(thisWidget, remoteViews);
    }
}
