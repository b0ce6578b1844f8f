package tx.plugin.txremotenotificationplugin;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobile.util.AbstractApplicationLifeCycleHelper;
import com.amazonaws.mobileconnectors.pinpoint.PinpointConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;

/**
 * Holds one process-wide PinpointManager, created lazily on the first getInstance call and shared
 * by every caller afterwards.
 */
public class AWSPinpointService {

    private static PinpointManager pinpointManager = null;
    private static AbstractApplicationLifeCycleHelper applicationLifeCycleHelper = null;

    private static void initializePinpoint(final Context context) {

        // Get an instance of the AWS configuration so we can read the
        // client configuration.
        AWSConfiguration awsConfiguration = new AWSConfiguration(context);

        // Get an instance of the Android application so we can
        // register the lifecycle listener.
        Application applicationContext = (Application)context.getApplicationContext();

        // Create a credentials provider.
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                context,
                awsConfiguration
        );

        // Create a configuration.
        PinpointConfiguration pinpointConfig = new PinpointConfiguration(
                context,
                credentialsProvider,
                awsConfiguration
        );


        // Create a Pinpoint manager.
        pinpointManager = new PinpointManager(pinpointConfig);


        // Create a helper object to start a session when the app is moved to the
        // foreground, and to stop it and submit events when moved to the background.
        applicationLifeCycleHelper = new AbstractApplicationLifeCycleHelper(applicationContext) {

            @Override
            protected void applicationEnteredForeground() {

                // The helper is built after pinpointManager is assigned, so the field is already
                // set when these callbacks run.
                pinpointManager.getSessionClient().startSession();
            }

            @Override
            protected void applicationEnteredBackground() {
                // The session is stopped before queued analytics events are submitted while the
                // app is in the background.
                pinpointManager.getSessionClient().stopSession();
                pinpointManager.getAnalyticsClient().submitEvents();
            }
        };

        // Forward trim-memory callbacks to the helper object so it can detect
        // when the app goes to the background.
        applicationContext.registerComponentCallbacks(new ComponentCallbacks2() {

            @Override
            public void onConfigurationChanged(Configuration configuration) {

            }

            @Override
            public void onLowMemory() {

            }

            @Override
            public void onTrimMemory(int level) {
                // Trim-memory levels are how the helper notices the app moving to the background;
                // the other two callbacks do nothing.
                applicationLifeCycleHelper.handleOnTrimMemory(level);
            }
        });
    }

    public static PinpointManager getInstance(final Context context) {
        // Initialization happens only while the field is null; later calls return the same manager
        // whatever context they pass.
        if (pinpointManager == null) {

            // Initialize the Pinpoint client if it has not yet been initialized.
            initializePinpoint(context.getApplicationContext());
        }

        return pinpointManager;
    }


}
