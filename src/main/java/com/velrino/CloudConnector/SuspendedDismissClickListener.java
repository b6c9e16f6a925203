/*
 * Passes a click on the suspended view's dismiss button to the fragment's AuthCallback as
 * onConnectClicked.
 */
package com.velrino.CloudConnector;

import android.view.View;

final class SuspendedDismissClickListener implements View.OnClickListener
{
    private AuthFragment authFragment;
    
    SuspendedDismissClickListener(final AuthFragment authFragment)
    {
        this.authFragment = authFragment;
    }
    
    @Override
    public final void onClick(View v)
    {
        authFragment.authCallback.onConnectClicked();
    }
}
