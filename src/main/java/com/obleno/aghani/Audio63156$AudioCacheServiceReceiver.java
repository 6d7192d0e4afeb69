/*
 * A broadcast receiver holding an Audio63156 reference; its onReceive takes no action on any
 * broadcast.
 */
package com.obleno.aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63156$AudioCacheServiceReceiver
  extends BroadcastReceiver
{
  Audio63156 activity;

  @Override
  public void onReceive(Context context, Intent intent)
  {
  }
}
