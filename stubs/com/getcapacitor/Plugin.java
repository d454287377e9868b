// Stand-in for Capacitor's Android runtime (not served for a Maven build): the base of a native
// plugin, loaded by BridgeActivity, which hands it the WebView of the page.
package com.getcapacitor;

import android.webkit.WebView;

public class Plugin {
    WebView webView;

    public void load() {
    }

    /** Dispatches the event, with the data as its detail, on the page's window. */
    protected void notifyListeners(String eventName, JSObject data) {
        // Capacitor delivers to the plugin's addListener callbacks, not window events.
        webView.evaluateJavascript("window.dispatchEvent(new CustomEvent(" + JSObject.quote(eventName)
            + ", {detail: " + data + "}))", null);
    }
}
