/*
 * Routes a click on the authentication-method preference to
 * EditSiteActivity.startAuthMethodSelection.
 */
package com.velrino.CloudConnector;

import android.preference.Preference;

final class AuthMethodClickListener implements Preference.OnPreferenceClickListener {

    private EditSiteActivity activity;
    
    AuthMethodClickListener(final EditSiteActivity activity) {
        
        this.activity = activity;
    }

    @Override
    public final boolean onPreferenceClick(final Preference preference) {

        activity.startAuthMethodSelection();
        // Returning false reports the click as unhandled, so the preference's own default click
        // handling still runs.
        return false;
    }

}
