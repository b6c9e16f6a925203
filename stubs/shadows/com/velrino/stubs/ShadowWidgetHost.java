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
 * ShadowAppWidgetManager). As the OS takes each update whole, in the order the calls arrive, each
 * update is applied whole, one at a time: one lock, shared by every caller, is held while it goes
 * to all of the provider's widget ids. Everything else is Robolectric's.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetHost extends ShadowAppWidgetManager {
    private static final Object LOCK = new Object();

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        synchronized (LOCK) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }
}
