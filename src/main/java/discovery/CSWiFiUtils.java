package discovery;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network of a given type ("wifi", "Mobile") is connected.
 */
public class CSWiFiUtils {

	@SuppressWarnings("deprecation")
	public boolean isNetworkAvailable(Context context, String networkType) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : manager.getAllNetworkInfo()) {
			if (info.getTypeName().equalsIgnoreCase(networkType) && info.isConnected()) {
				return true;
			}
		}
		return false;
	}
}
