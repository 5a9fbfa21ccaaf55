/*
 * Starts MainActivity in a new task for any broadcast it receives when autoLaunchOnBootSystem in
 * the private RootAppSettings preferences is true; a missing flag counts as false, and the
 * intent's action is not checked.
 */
package com.dalsabex.frp_hospitality;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * On BOOT_COMPLETED starts MainActivity in a new task when setAutoStartOnBoot turned it on.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context.getSharedPreferences("RootAppSettings", Context.MODE_PRIVATE)
                .getBoolean("autoLaunchOnBootSystem", false)) {
            context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
