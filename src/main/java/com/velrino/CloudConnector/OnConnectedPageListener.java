package com.velrino.CloudConnector;

/**
 * Container Activity must implement this interface
 */
public interface OnConnectedPageListener
{
  /**
   * Called when the connect button in the status fragment is pressed.
   */
  public void onConnectClicked();
}
