/*
 * Starts the Capacitor bridge activity, registering the downloader plugin and enabling WebView
 * remote debugging only in debuggable builds.
 */
package com.quarivio.downloader;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // Registration must come before super.onCreate, because the bridge is built there from the
        // plugins registered so far.
        registerPlugin(OwlDownloaderPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
