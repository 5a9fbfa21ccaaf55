package com.dalsabex.frp_hospitality;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin component that setOwner names to dpm; lock task packages are set for it.
 */
public class AppDeviceAdminReceiver extends DeviceAdminReceiver {
}
