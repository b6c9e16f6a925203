/*
 * When run, delivers a result string to a ServiceResponseLogger as an error with the description
 * "-1".
 */
package com.velrino.CloudConnector;

final class PostResultRunnable implements Runnable {
    
    private ServiceResponseLogger listener;
    private String result;
    
    PostResultRunnable(final CloudConnector connector, final ServiceResponseLogger listener, final String result) {
        
        this.listener = listener;
        this.result = result;
    }

    @Override
    public final void run() {

        listener.onError(result, "-1");
    }

}
