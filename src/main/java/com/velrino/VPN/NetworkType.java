package com.velrino.VPN;

/**
 * 
 * An enum to describe the phone network types
 */
enum NetworkType
{
	/**
	 * NONE stands for no usable network, next to WIFI and MOBILE.
	 */
	NONE,
	WIFI,
	MOBILE;
}
