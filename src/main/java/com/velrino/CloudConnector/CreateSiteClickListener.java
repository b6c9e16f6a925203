/*
 * Forwards a button click to the fragment's SiteEventListener; the listener is read at click time,
 * so onAttach must already have set it.
 */
package com.velrino.CloudConnector;

import android.view.View;

final class CreateSiteClickListener implements View.OnClickListener {

    private CreateSiteFragment fragment;

    CreateSiteClickListener(final CreateSiteFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        
        fragment.listener.onNewSiteRequested();
    }

}
