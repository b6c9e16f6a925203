package com.velrino.CloudConnector;

public interface MessageConstants {

    /**
     * Pattern for certificate and session dates shown to the user or parsed back; month names
     * depend on the locale given with it.
     */
    final static String DATE_FORMAT = "dd MMM yyyy HH:mm:ss";
    /**
     * Indexed by Message.what, so each name's position is its message id: for example, 9 is STATUS
     * and 17 is REGISTER_STATUS_NOTIFICATIONS. Index 0 has no name.
     */
    final static String[] messageTypeNames = {
    	"", "REQUEST", "REPLY", "SET", "SET_DEBUG", "CONNECT", "VERIFY",
    	"ENROLL", "RENEW", "STATUS", "DISCONNECT", "CANCEL",
    	"CHL_RESPONSE", "SET_DEBUG_STATUS", "TUNNEL", "RESET", "RECONNECT",
    	"REGISTER_STATUS_NOTIFICATIONS" , "UNREGISTER_STATUS_NOTIFICATIONS", "POLICY_COMPLIANCE",
    	"INVALID_SERVER_CREDS_ERR", "INVALID_SERVER_CREDS_USR", "UPDATE_CONNECT"
    };

}
