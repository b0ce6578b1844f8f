package org.chromium;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hands its intent extras to BackgroundActivity in the foreground and finishes immediately.
 */
public class BackgroundLauncherActivity extends Activity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // finish() right after the hand-off keeps this trampoline activity off the back stack.
    BackgroundActivity.launchForeground(this, getIntent().getExtras(), true);
    finish();
  }
}
