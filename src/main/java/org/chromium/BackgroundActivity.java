package org.chromium;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Starts the app's main activity: in the foreground with the extras it is handed, or, for an event
 * that comes while no page is loaded, behind this activity so that its plug-ins load without showing.
 */
public class BackgroundActivity extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    startActivity(mainActivityIntent(this));
    moveTaskToBack(true);
    finish();
  }

  public static void launchBackground(Context context) {
    Intent intent = new Intent(context, BackgroundActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    context.startActivity(intent);
  }

  public static void launchForeground(Context context, Bundle extras, boolean fromLauncher) {
    Intent intent = mainActivityIntent(context);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    if (fromLauncher) {
      intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }
    if (extras != null) {
      intent.putExtras(extras);
    }
    context.getApplicationContext().startActivity(intent);
  }

  /** The main activity is the app's first activity outside this package. */
  private static Intent mainActivityIntent(Context context) {
    try {
      ActivityInfo[] activities = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
      for (ActivityInfo activity : activities) {
        if (!activity.name.startsWith(BackgroundActivity.class.getPackage().getName() + ".")) {
          return new Intent().setComponent(new ComponentName(context.getPackageName(), activity.name));
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalStateException(e);
    }
    throw new IllegalStateException("No main activity in " + context.getPackageName());
  }
}
