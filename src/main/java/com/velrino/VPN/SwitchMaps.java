package com.velrino.VPN;

import com.velrino.CloudConnector.ServiceStateId;

/**
 * Maps enum ordinals to fixed case numbers starting at 1. Switches then keep working if enum
 * constants are reordered.
 */
final class SwitchMaps {
    /**
     * Sized to the current enum. Constants not listed below stay 0, which matches no case.
     */
    static final int[] $SwitchMap$com$checkpoint$CloudConnector$ServiceStateId = new int[ServiceStateId.values().length];
    static final int[] $SwitchMap$com$checkpoint$VPN$ServiceEvent;
    
    static {
        // A constant that no longer exists throws NoSuchFieldError here. The error is swallowed so
        // class initialization still succeeds and that entry stays 0.
        try {
            // For example, this entry holds 1 at index NO_INTERNET.ordinal(), whatever that
            // ordinal is.
            SwitchMaps.$SwitchMap$com$checkpoint$CloudConnector$ServiceStateId[ServiceStateId.NO_INTERNET.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.$SwitchMap$com$checkpoint$CloudConnector$ServiceStateId[ServiceStateId.DISCONNECTED.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError2) {}
        try {
            SwitchMaps.$SwitchMap$com$checkpoint$CloudConnector$ServiceStateId[ServiceStateId.CONNECTING.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError3) {}
        try {
            SwitchMaps.$SwitchMap$com$checkpoint$CloudConnector$ServiceStateId[ServiceStateId.RECONNECTING.ordinal()] = 4;
        }
        catch (NoSuchFieldError noSuchFieldError4) {}
        try {
            SwitchMaps.$SwitchMap$com$checkpoint$CloudConnector$ServiceStateId[ServiceStateId.RECONNECT_WAIT.ordinal()] = 5;
        }
        catch (NoSuchFieldError noSuchFieldError5) {}
        try {
            SwitchMaps.$SwitchMap$com$checkpoint$CloudConnector$ServiceStateId[ServiceStateId.CONNECTED.ordinal()] = 6;
        }
        catch (NoSuchFieldError noSuchFieldError6) {}
        // Same scheme for ServiceEvent, with case numbers 1 to 14.
        $SwitchMap$com$checkpoint$VPN$ServiceEvent = new int[ServiceEvent.values().length];
        try {
            SwitchMaps.$SwitchMap$com$checkpoint$VPN$ServiceEvent[ServiceEvent.AIRPLANE_MODE_OFF.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError7) {}
        try {
            SwitchMaps.$SwitchMap$com$checkpoint$VPN$ServiceEvent[ServiceEvent.NEW_NETWORK.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError8) {}
        try {
            SwitchMaps.$SwitchMap$com$checkpoint$VPN$ServiceEvent[ServiceEvent.MOVE_TO_WIFI.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError9) {}
        try {
            SwitchMaps.$SwitchMap$com$checkpoint$VPN$ServiceEvent[ServiceEvent.CHANGE_NETWORK.ordinal()] = 4;
        }
        catch (NoSuchFieldError noSuchFieldError10) {}
        try {
            SwitchMaps.$SwitchMap$com$checkpoint$VPN$ServiceEvent[ServiceEvent.DISCONNECT.ordinal()] = 5;
        }
        catch (NoSuchFieldError noSuchFieldError11) {}
        try {
            SwitchMaps.$SwitchMap$com$checkpoint$VPN$ServiceEvent[ServiceEvent.NO_INTERNET_TIMEOUT.ordinal()] = 6;
        }
        catch (NoSuchFieldError noSuchFieldError12) {}
        try {
            SwitchMaps.$SwitchMap$com$checkpoint$VPN$ServiceEvent[ServiceEvent.AUTH_TIMEOUT.ordinal()] = 7;
        }
        catch (NoSuchFieldError noSuchFieldError13) {}
        try {
            SwitchMaps.$SwitchMap$com$checkpoint$VPN$ServiceEvent[ServiceEvent.CONNECT.ordinal()] = 8;
        }
        catch (NoSuchFieldError noSuchFieldError14) {}
        try {
            SwitchMaps.$SwitchMap$com$checkpoint$VPN$ServiceEvent[ServiceEvent.CONNECTED.ordinal()] = 9;
        }
        catch (NoSuchFieldError noSuchFieldError15) {}
        try {
            SwitchMaps.$SwitchMap$com$checkpoint$VPN$ServiceEvent[ServiceEvent.TUNNEL_DISCONNECTED.ordinal()] = 10;
        }
        catch (NoSuchFieldError noSuchFieldError16) {}
        try {
            SwitchMaps.$SwitchMap$com$checkpoint$VPN$ServiceEvent[ServiceEvent.AIRPLANE_MODE_ON.ordinal()] = 11;
        }
        catch (NoSuchFieldError noSuchFieldError17) {}
        try {
            SwitchMaps.$SwitchMap$com$checkpoint$VPN$ServiceEvent[ServiceEvent.NO_NETWORK.ordinal()] = 12;
        }
        catch (NoSuchFieldError noSuchFieldError18) {}
        try {
            SwitchMaps.$SwitchMap$com$checkpoint$VPN$ServiceEvent[ServiceEvent.ERROR.ordinal()] = 13;
        }
        catch (NoSuchFieldError noSuchFieldError19) {}
        try {
            SwitchMaps.$SwitchMap$com$checkpoint$VPN$ServiceEvent[ServiceEvent.RECONNECT_TIMEOUT.ordinal()] = 14;
        }
        catch (NoSuchFieldError noSuchFieldError20) {}
    }
}
