/*
 * Service connection for the billing service. On connect it stores the service on the client, asks
 * for in-app support at API version 3, marks setup done only when the response is 0, and tells the
 * listener. On disconnect it clears the service, so later queries find none.
 */
package com.valnelin.iap.billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Connection to the billing service: once bound, asks whether in-app billing is supported and
 * reports the setup result.
 */
public final class BillingClient$1 implements ServiceConnection {
    private final BillingClient client;
    private final BillingClient.SetupListener listener;

    public BillingClient$1(BillingClient client, BillingClient.SetupListener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // A client disposed before the bind completed ignores the connection and never calls the
        // listener.
        if (client.disposed) {
            return;
        }
        client.logDebug("Billing service connected.");
        // queryLocalInterface gives null unless the binder carries a local object under
        // DESCRIPTOR; that null is then reported as response 3.
        client.service = (BillingService) binder.queryLocalInterface(BillingService.DESCRIPTOR);
        int response;
        try {
            response = client.service == null ? 3
                    : client.service.isBillingSupported(3, client.context.getPackageName(), "inapp");
        } catch (RemoteException e) {
            // -1001 is the client's own code for a remote failure, the same one the inventory and
            // consume paths use.
            response = -1001;
        }
        client.setupDone = response == 0;
        if (listener != null) {
            listener.onSetupFinished(new IabResult(response, "Checking for in-app billing 3 support."));
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        client.logDebug("Billing service disconnected.");
        client.service = null;
    }
}
