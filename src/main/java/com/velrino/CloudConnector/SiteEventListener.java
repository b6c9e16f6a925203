package com.velrino.CloudConnector;

/**
 * Must be implemented by the activity hosting CreateSiteFragment so that it
 * is told when the user asks to create a new site.
 */

public interface SiteEventListener {
    /**
     * Called once for each tap on the fragment's create button.
     */
    public void onNewSiteRequested();
}
