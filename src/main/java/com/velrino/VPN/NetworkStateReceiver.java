/*
 * Broadcast receiver that turns connectivity and airplane-mode broadcasts into network-type
 * updates on the shared Service. It keeps service.connectionState as WIFI, MOBILE or NONE and,
 * when it changes that field, calls changeState with the matching event. It always writes the
 * field before the call, so the handler sees the new type. Broadcasts that leave the recorded type
 * unchanged raise no event, with one exception: turning airplane mode off raises AIRPLANE_MODE_OFF
 * even if the type stays NONE.
 */
package com.velrino.VPN;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velrino.CloudConnector.Logger;

final class NetworkStateReceiver extends BroadcastReceiver
{
    private Service service;
    
    NetworkStateReceiver(final Service service) {
        this.service = service;
    }
    
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // Connectivity broadcasts leave this false; only the airplane branch reads it.
        boolean airplaneModeOn = false;
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
                    // Uses the NetworkInfo carried in the broadcast first, and asks for the
                    // currently active network only when that extra is absent.
                    NetworkInfo activeNetworkInfo = intent.getParcelableExtra("networkInfo");
                    if (activeNetworkInfo == null) {
                        activeNetworkInfo = ((ConnectivityManager)context.getSystemService("connectivity")).getActiveNetworkInfo();
                    }
                    if (activeNetworkInfo == null) {
                        Logger.error("In Service: failed to get network information.");
                    }
                    else {
                        // Wi-Fi connected: from MOBILE this is MOVE_TO_WIFI, from NONE it is
                        // NEW_NETWORK, and from WIFI nothing happens.
                        if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            if (activeNetworkInfo.isConnected()) {
                                if (this.service.connectionState == NetworkType.MOBILE) {
                                    this.service.connectionState = NetworkType.WIFI;
                                    this.service.changeState(ServiceEvent.MOVE_TO_WIFI);
                                }
                                else if (this.service.connectionState == NetworkType.NONE) {
                                    this.service.connectionState = NetworkType.WIFI;
                                    this.service.changeState(ServiceEvent.NEW_NETWORK);
                                }
                            }
                            else if (this.service.connectionState == NetworkType.WIFI) {
                                // Wi-Fi lost while recorded as WIFI: the type falls back to MOBILE
                                // with CHANGE_NETWORK if mobile is online, else to NONE with
                                // NO_NETWORK. A Wi-Fi loss while MOBILE or NONE is ignored.
                                if (this.service.isMobileOnline()) {
                                    this.service.connectionState = NetworkType.MOBILE;
                                    this.service.changeState(ServiceEvent.CHANGE_NETWORK);
                                }
                                else {
                                    this.service.connectionState = NetworkType.NONE;
                                    this.service.changeState(ServiceEvent.NO_NETWORK);
                                }
                            }
                        }
                        // Not an else-if, but getType yields one value, so at most one of the two
                        // blocks acts. A mobile connect matters only from NONE; while on Wi-Fi it
                        // keeps WIFI and raises nothing.
                        if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            if (activeNetworkInfo.isConnected()) {
                                if (this.service.connectionState == NetworkType.NONE) {
                                    this.service.connectionState = NetworkType.MOBILE;
                                    this.service.changeState(ServiceEvent.NEW_NETWORK);
                                }
                            }
                            else if (this.service.connectionState == NetworkType.MOBILE) {
                                // Mobile lost while recorded as MOBILE: Wi-Fi is checked through
                                // isNetworkOnline, mirroring the Wi-Fi-loss branch, which checks
                                // mobile through isMobileOnline.
                                if (this.service.isNetworkOnline(ConnectivityManager.TYPE_WIFI)) {
                                    this.service.connectionState = NetworkType.WIFI;
                                    this.service.changeState(ServiceEvent.CHANGE_NETWORK);
                                }
                                else {
                                    this.service.connectionState = NetworkType.NONE;
                                    this.service.changeState(ServiceEvent.NO_NETWORK);
                                }
                            }
                        }
                    }
                }
                else if ("android.intent.action.AIRPLANE_MODE".equals(action)) {
                    // The state extra may arrive as an int or a boolean. -1 means no int was read,
                    // so the boolean form is tried; e.g. boolean true gives on, int 1 gives on,
                    // and int 0 gives off.
                    final int intExtra = intent.getIntExtra("state", -1);
                    if (intExtra == -1) {
                        airplaneModeOn = intent.getBooleanExtra("state", false);
                    }
                    else if (intExtra == 1) {
                        airplaneModeOn = true;
                    }
                    if (airplaneModeOn) {
                        // Airplane mode on forces NONE, and raises AIRPLANE_MODE_ON only if a
                        // network was recorded.
                        if (this.service.connectionState != NetworkType.NONE) {
                            this.service.connectionState = NetworkType.NONE;
                            this.service.changeState(ServiceEvent.AIRPLANE_MODE_ON);
                        }
                    }
                    else if (this.service.connectionState == NetworkType.NONE) {
                        // Airplane mode off from NONE prefers Wi-Fi over mobile. If neither is
                        // online the type stays NONE, yet the event is still raised.
                        if (this.service.isNetworkOnline(ConnectivityManager.TYPE_WIFI)) {
                            this.service.connectionState = NetworkType.WIFI;
                        }
                        else if (this.service.isMobileOnline()) {
                            this.service.connectionState = NetworkType.MOBILE;
                        }
                        this.service.changeState(ServiceEvent.AIRPLANE_MODE_OFF);
                    }
                }
            }
        }
    }
}
