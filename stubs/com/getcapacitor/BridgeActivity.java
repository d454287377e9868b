// Stand-in for Capacitor's Android runtime (not served for a Maven build): the activity that
// hosts the web front end in a WebView and loads the registered plugins.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> plugins = new ArrayList<>();

    public void registerPlugin(Class<? extends Plugin> plugin) {
        plugins.add(plugin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        for (Class<? extends Plugin> type : plugins) {
            try {
                Plugin plugin = type.getDeclaredConstructor().newInstance();
                plugin.webView = webView;
                plugin.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + type.getName(), e);
            }
        }
        // This stub loads the page from a file URL; Capacitor serves the assets through its own
        // local server instead.
        webView.loadUrl("file:///android_asset/public/index.html");
    }
}
