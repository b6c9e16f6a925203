/*
 * Forwards a click on the connect button to the fragment's OnConnectedPageListener, which is the
 * containing activity.
 */
package com.velrino.CloudConnector;

import android.view.View;

final class ConnectClickListener implements View.OnClickListener
{
  private ConnectedStatusFragment fragment;

  ConnectClickListener(ConnectedStatusFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public final void onClick(View v)
  {
    fragment.listener.onConnectClicked();
  }
}
