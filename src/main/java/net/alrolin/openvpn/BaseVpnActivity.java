/*
 * bindVpnService only starts an asynchronous bind. service stays null until onServiceConnected
 * delivers the LocalBinder, so every use must check it first. releaseService undoes the bind and
 * can be called more than once.
 */
package net.alrolin.openvpn;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

/** An activity that binds OpenVPNService and holds it in service while bound. */
public abstract class BaseVpnActivity extends AppCompatActivity implements ServiceConnection {
	public OpenVPNService service;
	public boolean bound;

	public void bindVpnService() {
		// bindService returns false when the bind fails, and bound records whether unbindService
		// is needed later.
		bound = bindService(new Intent(this, OpenVPNService.class), this, BIND_AUTO_CREATE);
	}

	public void releaseService() {
		if (bound) {
			unbindService(this);
			bound = false;
		}
		// Cleared even when no bind happened, so no reference to a service is kept.
		service = null;
	}

	@Override
	public void onServiceConnected(final ComponentName name, final IBinder binder) {
		// The cast holds only for the in-process binder, which onBind returns for any action other
		// than the system's VPN bind.
		service = ((OpenVPNService.LocalBinder) binder).getService();
	}

	@Override
	public void onServiceDisconnected(final ComponentName name) {
		service = null;
	}
}
