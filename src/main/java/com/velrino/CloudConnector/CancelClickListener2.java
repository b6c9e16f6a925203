package com.velrino.CloudConnector;

import android.view.View;

final class CancelClickListener2 implements View.OnClickListener
{
    private AuthFragment authFragment;
    
    CancelClickListener2(final AuthFragment authFragment)
    {
        super();
        this.authFragment = authFragment;
    }
    
    @Override
    public final void onClick(View v)
    {
        // Dismiss on the suspended view reports onConnectClicked, not onCancel, to the host
        // activity.
        authFragment.authCallback.onConnectClicked();
    }
}
