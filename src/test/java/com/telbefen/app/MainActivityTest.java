/*
 * Checks that a freshly set-up MainActivity has each of the five TX plug-ins registered under its
 * own class name, and that it has loaded the bundled index page.
 */
package com.telbefen.app;

import static org.junit.Assert.assertEquals;

import org.apache.cordova.CordovaPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithEveryPlugin() {
        App app = new App();
        String[] features = {"TXAnalyticsPlugin", "TXDataCollectionPlugin", "TXFacebookAdsPlugin",
                "TXMonitoringPlugin", "TXRemoteNotificationPlugin"};
        for (String feature : features) {
            // If a plug-in is missing, plugin is null and the next line fails at getClass()
            // instead of at an assertion.
            CordovaPlugin plugin = app.plugins.getPlugin(feature);
            assertEquals(feature, plugin.getClass().getSimpleName());
            System.out.println("Loaded " + feature + ": " + plugin.getClass().getName());
        }
        assertEquals("file:///android_asset/www/index.html", app.webView.getUrl());
    }
}
