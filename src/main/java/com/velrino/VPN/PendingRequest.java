/*
 * Remembers whom to answer and which request a pending DNS lookup serves.
 */
package com.velrino.VPN;

import android.os.Messenger;

final class PendingRequest {
	Messenger replyTo;
	int what;
}
