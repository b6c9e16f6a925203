/*
 * Receives service results keyed by id and action, plus separate error notifications with a code.
 */
package com.velrino.CloudConnector;

import android.os.Bundle;

public interface ServiceResponseListener {
    void onResult(int id, int action, boolean status, Bundle reply);

    void onNotify(int id, String error, String code);
}
