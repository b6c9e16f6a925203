/*
 * Posted by DetailsFragment; each run calls requestSession on the fragment's connector and passes
 * the fragment along.
 */
package com.velrino.CloudConnector;

final class DetailsRefresher implements Runnable {
    
    private DetailsFragment fragment;
    
    DetailsRefresher(final DetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.connector.requestSession(fragment);
    }

}
