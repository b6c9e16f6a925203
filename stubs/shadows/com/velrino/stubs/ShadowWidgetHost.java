package com.velrino.stubs;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Stands in for the home screen's widget service behind AppWidgetManager.updateAppWidget(
 * ComponentName, RemoteViews), which Robolectric leaves undone: as the OS does, the views go to
 * every widget id bound to that provider (applied onto each widget's view by Robolectric's
 * ShadowAppWidgetManager). Everything else is Robolectric's.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetHost extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
