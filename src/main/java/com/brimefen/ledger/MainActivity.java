/*
 * Starts the Capacitor web app with the notification bridge plugin registered before
 * super.onCreate, because Capacitor loads registered plugins there.
 */
package com.brimefen.ledger;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(NotificationBridgePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
