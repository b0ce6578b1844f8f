package com.telbefen.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: starts MainActivity under Robolectric and calls its plug-ins as the JavaScript bridge does. */
public final class App {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final CordovaWebView webView;
    public final PluginManager plugins;

    public App() {
        this(new Intent());
    }

    public App(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView();
        plugins = webView.getPluginManager();
    }

    /** Calls a plug-in's action with the JSON array text that the bridge passes. */
    public Call exec(String service, String action, String rawArgs) throws Exception {
        Call call = new Call(webView);
        assertTrue(action, plugins.getPlugin(service).execute(action, rawArgs, call));
        return call;
    }

    /** A callback that keeps every result sent to it. */
    public static final class Call extends CallbackContext {
        private final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        Call(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        /** The next result, waiting for the plug-in's thread while the main looper runs. */
        public PluginResult next() throws InterruptedException {
            for (int i = 0; i < 300; i++) {
                ShadowLooper.idleMainLooper();
                PluginResult result = results.poll(100, TimeUnit.MILLISECONDS);
                if (result != null) {
                    return result;
                }
            }
            assertNotNull("no result", null);
            return null;
        }

        public boolean isEmpty() {
            ShadowLooper.idleMainLooper();
            return results.isEmpty();
        }
    }
}
