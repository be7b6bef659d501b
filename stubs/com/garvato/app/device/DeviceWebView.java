/*
 * Stand-in for the device WebView, which Robolectric lacks: a shadow of WebView that reports an
 * installed WebView package recent enough for Capacitor and keeps every script that the bridge
 * evaluates (its replies to the web layer come that way), where ShadowWebView keeps the last only.
 */
package com.garvato.app.device;

import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {
    private final List<String> scripts = new ArrayList<>();

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.webview";
        info.versionName = "120.0.6099.230";
        return info;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
    }

    /** Every script evaluated so far, oldest first. */
    public List<String> scripts() {
        return scripts;
    }
}
