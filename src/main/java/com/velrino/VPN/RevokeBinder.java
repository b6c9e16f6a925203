/*
 * Binder that sends only transaction code IBinder.LAST_CALL_TRANSACTION to service.onRevoke and
 * reports it as handled. Every other code returns false without reaching the superclass's
 * onTransact.
 */
package com.velrino.VPN;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

final class RevokeBinder extends Binder
{
    private Service service;
    
    RevokeBinder(final Service service) {
        this.service = service;
    }
    
    @Override
    protected final boolean onTransact(final int n, final Parcel parcel, final Parcel parcel2, final int n2) {
        int handled;
        // 0xFFFFFF (IBinder.LAST_CALL_TRANSACTION) is the code used to revoke the VPN
        if (n == IBinder.LAST_CALL_TRANSACTION) {
            this.service.onRevoke();
            handled = 1;
        }
        else {
            handled = 0;
        }
        return handled != 0;
    }
}
