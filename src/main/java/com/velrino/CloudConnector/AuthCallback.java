package com.velrino.CloudConnector;

/**
 * Interface to get callbacks of the AuthFragment. Has to be implemented
 * by the parent Activity. Allows the fragment to let its parent know
 * which button the user pressed.
 */
public interface AuthCallback
{
    /**
     * Called when user press Connect button 
     * @param siteId - ID of site being authenticated
     * @param username - username provided by user
     * @param password - password provided by user
     */
    void onCredentials(int siteId, String username, char[] password);
    
    /**
     * Called when user presses Cancel button
     */
    void onCancel();
    
    /**
     * Called when user presses the dismiss button of the suspended view
     */
    void onConnectClicked();
}
