/*
 * Two lookup tables that map enum constants to small case numbers: each array is indexed by a
 * constant's ordinal and holds a fixed number counting from 1. serviceStateIdCases covers six
 * ServiceStateId constants and serviceEventCases covers fourteen ServiceEvent constants; any
 * constant not listed keeps the default 0. Both arrays are filled once, in the static initializer,
 * when the class is first loaded. Changing a number here changes which case a lookup yields.
 */
package com.velrino.VPN;

import com.velrino.CloudConnector.ServiceStateId;

final class SwitchMaps {
    /**
     * Sized from ServiceStateId.values().length, so every ordinal has a slot, even for a constant
     * that gets no case number.
     */
    static final int[] serviceStateIdCases = new int[ServiceStateId.values().length];
    /**
     * Assigned in the static block after the state table is filled, so it is final but not
     * initialised at its declaration.
     */
    static final int[] serviceEventCases;
    
    static {
        // Each assignment has its own try: a constant missing at run time throws NoSuchFieldError,
        // which skips only that entry and leaves its slot 0 while the rest still load. E.g.
        // serviceStateIdCases[NO_INTERNET.ordinal()] becomes 1.
        try {
            SwitchMaps.serviceStateIdCases[ServiceStateId.NO_INTERNET.ordinal()] = 1;
        }
        catch (NoSuchFieldError ignored) {}
        try {
            SwitchMaps.serviceStateIdCases[ServiceStateId.DISCONNECTED.ordinal()] = 2;
        }
        catch (NoSuchFieldError ignored) {}
        try {
            SwitchMaps.serviceStateIdCases[ServiceStateId.CONNECTING.ordinal()] = 3;
        }
        catch (NoSuchFieldError ignored) {}
        try {
            SwitchMaps.serviceStateIdCases[ServiceStateId.RECONNECTING.ordinal()] = 4;
        }
        catch (NoSuchFieldError ignored) {}
        try {
            SwitchMaps.serviceStateIdCases[ServiceStateId.RECONNECT_WAIT.ordinal()] = 5;
        }
        catch (NoSuchFieldError ignored) {}
        try {
            SwitchMaps.serviceStateIdCases[ServiceStateId.CONNECTED.ordinal()] = 6;
        }
        catch (NoSuchFieldError ignored) {}
        // Event table: e.g. serviceEventCases[CONNECT.ordinal()] becomes 8. Case numbers follow
        // the order listed here and do not depend on the enum's declaration order.
        serviceEventCases = new int[ServiceEvent.values().length];
        try {
            SwitchMaps.serviceEventCases[ServiceEvent.AIRPLANE_MODE_OFF.ordinal()] = 1;
        }
        catch (NoSuchFieldError ignored) {}
        try {
            SwitchMaps.serviceEventCases[ServiceEvent.NEW_NETWORK.ordinal()] = 2;
        }
        catch (NoSuchFieldError ignored) {}
        try {
            SwitchMaps.serviceEventCases[ServiceEvent.MOVE_TO_WIFI.ordinal()] = 3;
        }
        catch (NoSuchFieldError ignored) {}
        try {
            SwitchMaps.serviceEventCases[ServiceEvent.CHANGE_NETWORK.ordinal()] = 4;
        }
        catch (NoSuchFieldError ignored) {}
        try {
            SwitchMaps.serviceEventCases[ServiceEvent.DISCONNECT.ordinal()] = 5;
        }
        catch (NoSuchFieldError ignored) {}
        try {
            SwitchMaps.serviceEventCases[ServiceEvent.NO_INTERNET_TIMEOUT.ordinal()] = 6;
        }
        catch (NoSuchFieldError ignored) {}
        try {
            SwitchMaps.serviceEventCases[ServiceEvent.AUTH_TIMEOUT.ordinal()] = 7;
        }
        catch (NoSuchFieldError ignored) {}
        try {
            SwitchMaps.serviceEventCases[ServiceEvent.CONNECT.ordinal()] = 8;
        }
        catch (NoSuchFieldError ignored) {}
        try {
            SwitchMaps.serviceEventCases[ServiceEvent.CONNECTED.ordinal()] = 9;
        }
        catch (NoSuchFieldError ignored) {}
        try {
            SwitchMaps.serviceEventCases[ServiceEvent.TUNNEL_DISCONNECTED.ordinal()] = 10;
        }
        catch (NoSuchFieldError ignored) {}
        try {
            SwitchMaps.serviceEventCases[ServiceEvent.AIRPLANE_MODE_ON.ordinal()] = 11;
        }
        catch (NoSuchFieldError ignored) {}
        try {
            SwitchMaps.serviceEventCases[ServiceEvent.NO_NETWORK.ordinal()] = 12;
        }
        catch (NoSuchFieldError ignored) {}
        try {
            SwitchMaps.serviceEventCases[ServiceEvent.ERROR.ordinal()] = 13;
        }
        catch (NoSuchFieldError ignored) {}
        try {
            // RECONNECT_TIMEOUT takes the last number, 14; an event added to ServiceEvent reads 0
            // until it is given an entry here.
            SwitchMaps.serviceEventCases[ServiceEvent.RECONNECT_TIMEOUT.ordinal()] = 14;
        }
        catch (NoSuchFieldError ignored) {}
    }
}
