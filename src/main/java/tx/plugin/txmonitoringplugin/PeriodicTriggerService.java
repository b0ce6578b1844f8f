package tx.plugin.txmonitoringplugin;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class PeriodicTriggerService extends JobService {

    @Override
    public boolean onStartJob(JobParameters job) {
        String tag = job.getTag();

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connection = wifiManager.getConnectionInfo();
        // Only a fully associated Wi-Fi connection is checked; otherwise the job finishes without
        // sending an event.
        if (connection.getSupplicantState() == SupplicantState.COMPLETED) {
            String bssid = connection.getBSSID();
            //TODO: Use tags to store metadata, and then use metadata instead of doing contains check
            if (tag.contains(bssid)) {
                Intent intent = new Intent();
                // The random suffix makes every firing's action unique, so pendingIntents keeps
                // one entry per firing instead of overwriting, while the action still contains
                // PERIODIC_TRIGGER_EVENT for the handler checks.
                intent.setAction(TXMonitoringPlugin.PERIODIC_TRIGGER_EVENT + Math.random());
                intent.putExtra("data", bssid);
                TXMonitoringPlugin.getEventHandler().handleBroadcast(getApplicationContext(), intent);
            }
        }


        // Return false; not doing work on background thread.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // Return false to drop the job (don't retry job).
        return false;
    }

}
