/*
 * Lazily builds one process-wide Google Analytics tracker from the application context and returns
 * that same Tracker on every later call; the trackerResId passed on later calls has no effect.
 */
package tx.plugin.txanalyticsplugin;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsHelper
{
	private static GoogleAnalytics sAnalytics      = null;
	private static Tracker         sTracker        = null;

	public static synchronized Tracker getDefaultTracker(Context context, int trackerResId)
	{
		if (sTracker == null)
		{
			if (sAnalytics == null)
			{
				sAnalytics= GoogleAnalytics.getInstance(context.getApplicationContext());
			}

			sTracker = sAnalytics.newTracker(trackerResId);
		}

		return sTracker;
	}
}
