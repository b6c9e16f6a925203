/*
 * Plain Handler bound to a given Looper, adding no message handling.
 */
package com.velrino.VPN;

import android.os.Handler;
import android.os.Looper;

final class LooperHandler extends Handler {

    LooperHandler(Looper looper) {
		super(looper);
	}
}
