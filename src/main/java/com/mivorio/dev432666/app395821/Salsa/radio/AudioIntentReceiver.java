/*
 * Declares a broadcast receiver whose onReceive takes no action on any intent it receives.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
  }
}
