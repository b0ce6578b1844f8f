package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

/**
 * Stand-in for Google Play services' GoogleAnalytics (not served outside Google's Maven, and its
 * service is Google's): builds trackers from an XML configuration and sends nothing anywhere.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context);
        }
        return instance;
    }

    /** Reads ga_trackingId from the given res/xml configuration; 0 gives a tracker without one. */
    public Tracker newTracker(int configResId) {
        String trackingId = null;
        if (configResId != 0) {
            try (XmlResourceParser parser = context.getResources().getXml(configResId)) {
                while (parser.next() != XmlResourceParser.END_DOCUMENT) {
                    if (parser.getEventType() == XmlResourceParser.START_TAG
                            && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                        trackingId = parser.nextText();
                    }
                }
            } catch (Exception e) {
                trackingId = null;
            }
        }
        return new Tracker(trackingId);
    }
}
