package com.velrino.VPN;

/**
 * Events that drive the service state machine through changeState.
 */
enum ServiceEvent
{
	CONNECT,
	NO_NETWORK,
	CONNECTED,
	NEW_NETWORK,
	TUNNEL_DISCONNECTED,
	AUTH_TIMEOUT,
	RECONNECT_TIMEOUT,
	ERROR,
	DISCONNECT,
	MOVE_TO_WIFI,
	
	NO_INTERNET_TIMEOUT,
	CHANGE_NETWORK, 
	AIRPLANE_MODE_ON, 
	AIRPLANE_MODE_OFF;
}
