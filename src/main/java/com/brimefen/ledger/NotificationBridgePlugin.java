/*
 * Keeps the loaded plugin instance in a static field, so that the notification service can push
 * items without holding a plugin reference. Items pushed before load runs are dropped silently.
 */
package com.brimefen.ledger;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Hands each payment item parsed by YibiNotificationService to the web front end as a
 * "paymentNotification" event. Before the plugin is loaded there is nobody to hand it to.
 */
@CapacitorPlugin(name = "NotificationBridge")
public class NotificationBridgePlugin extends Plugin {

    private static NotificationBridgePlugin instance;

    @Override
    public void load() {
        instance = this;
    }

    /**
     * Only the most recently loaded instance receives events, because load overwrites the field.
     */
    public static void pushEvent(JSObject item) {
        if (instance != null) instance.notifyListeners("paymentNotification", item);
    }
}
