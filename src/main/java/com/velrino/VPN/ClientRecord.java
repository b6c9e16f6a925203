/*
 * Holds one client's reply Messenger, a state starting at -1, and status flags.
 */
package com.velrino.VPN;

import android.os.Messenger;

class ClientRecord
{
	public Messenger messenger = null;

	public int state = -1;

	public boolean verified = false;
	public boolean reconnecting = false;
	public boolean tunneled = false;

	ClientRecord()
	{
	}
}
