/*
 * Starts DorlerioService whenever this receiver gets any broadcast; the received intent's action
 * and extras are ignored.
 */
package com.dorlerio.hostime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver
{
	private static String LOG_TAG = "dorlerio_hostime";

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Log.d(LOG_TAG, "BootReceiver onReceive");
       context.startService(new Intent(context, DorlerioService.class));
	}

}
