/*
 * Asks the platform's ConnectivityManager for one network type's info and reports whether that
 * network is connected.
 */
package discovery;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the Wi-Fi ("wifi") or the mobile ("Mobile") network is connected.
 */
public class CSWiFiUtils {

	@SuppressWarnings("deprecation")
	public boolean isNetworkAvailable(Context context, String networkType) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// equalsIgnoreCase is called on the literal, so null or any string but "wifi" (for example
		// "Mobile" or "lte") selects TYPE_MOBILE without throwing.
		int type = "wifi".equalsIgnoreCase(networkType) ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
		NetworkInfo info = manager.getNetworkInfo(type);
		return info != null && info.isConnected();
	}
}
