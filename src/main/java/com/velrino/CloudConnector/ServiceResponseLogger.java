/*
 * Builds one log line for a service reply: the action's name, Success or Failure, then either a
 * short done summary or every non-null Bundle entry. The result goes to CloudConnector.log.
 */
package com.velrino.CloudConnector;

import android.os.Bundle;

import java.util.Set;

class ServiceResponseLogger {

    void onReply(int action, boolean status, Bundle reply) {
    }

    void onError(String error, String description) {
    }

    ServiceResponseLogger(CloudConnector connector) {
    }

    static void logReply(int action, boolean status, Bundle resp) {
        boolean doneSummary = true;
        StringBuilder msg = new StringBuilder();
        // The action is used directly as an index into messageTypeNames.
        msg.append(MessageConstants.messageTypeNames[action]);
        if (status) {
            msg.append(" Success: ");
        } else {
            msg.append(" Failure: ");
        }

        // a finished notification is summarized by its "done" flag only
        if ((action == 12) && (resp.getBoolean("done"))) {
            msg.append("done");
            msg.append(": '");
            msg.append("true'");
        } else {
            doneSummary = false;
        }

        if (!doneSummary) {
            Set<String> keys = resp.keySet();
            for (String key : keys) {
                Object val = resp.get(key);
                if (val != null) {
                    msg.append(key);
                    msg.append(": '");
                    msg.append(val.toString());
                    msg.append("', ");
                }
            }
            int mlen = msg.length();
            // Removes the comma of the trailing ", " and keeps the space, so "a: '1', " becomes
            // "a: '1' ". With no entries appended, this removes the colon of " Success: " instead.
            msg.delete(mlen - 2, mlen - 1);
        }
        CloudConnector.log("service says: " + msg);
    }
}
