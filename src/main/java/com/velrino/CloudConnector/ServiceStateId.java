package com.velrino.CloudConnector;

/**
 * Enumerates different types of internal Service states to be used to reflect the current state of the connection as part of status update messages.
 * The different internal state elements are mapped to the super concrete state object: {@link ConnectionState}.
 * 
 *
 */
public enum ServiceStateId{
	/**
	 * Order matters: statusFromId indexes values() with the service's id, so NO_INTERNET is 0 and
	 * CONNECTED is 5.
	 */
	NO_INTERNET,
	DISCONNECTED,
	CONNECTING,
	RECONNECTING,
	RECONNECT_WAIT,
	CONNECTED
}
