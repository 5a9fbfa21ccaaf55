/*
 * Checks the device-policy calls and the boot start through one DartSide per test. JUnit builds a
 * new DeviceTest for each test method, so the fields below are fresh each time. The policy shadow
 * decides admin and owner state, and sendBroadcast plus idle deliver the boot broadcast to
 * BootReceiver.
 */
package com.dalsabex.frp_hospitality;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * Built first, because admin and devicePolicy below need its activity and field initializers
     * run in order.
     */
    private final DartSide dart = new DartSide();
    private final ComponentName admin = new ComponentName(dart.activity, AppDeviceAdminReceiver.class);
    private final DevicePolicyManager devicePolicy =
            (DevicePolicyManager) dart.activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
    private final ShadowDevicePolicyManager policyManager = shadowOf(devicePolicy);

    @Test
    public void autoStartIsStoredAndStartsTheAppOnBoot() {
        // The manufacturer and an installed vendor auto-start screen are what make enabling
        // auto-start open that screen.
        ShadowBuild.setManufacturer("Xiaomi");
        ComponentName vendor = new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity");
        shadowOf(dart.activity.getPackageManager()).addActivityIfNotPresent(vendor);

        assertEquals(true, dart.call("setAutoStartOnBoot", "val", true));
        assertEquals(true, dart.call("getAutoStartOnBoot"));
        // Enabling opens the vendor screen; asking for true again starts nothing more.
        assertEquals(vendor, shadowOf(dart.activity).getNextStartedActivity().getComponent());
        dart.call("setAutoStartOnBoot", "val", true);
        assertNull(shadowOf(dart.activity).getNextStartedActivity());

        // With the flag on, the boot broadcast leads to MainActivity started in a new task.
        dart.activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        dart.idle(Duration.ZERO);
        Intent start = shadowOf(dart.activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Turning the flag off is stored too, and the next boot starts nothing.
        assertEquals(true, dart.call("setAutoStartOnBoot", "val", false));
        assertEquals(false, dart.call("getAutoStartOnBoot"));
        dart.activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        dart.idle(Duration.ZERO);
        assertNull(shadowOf(dart.activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void adminStateAndSettings() {
        assertEquals(false, dart.call("isAdminApp"));
        // Admin state is the shadow's active-admin set for the AppDeviceAdminReceiver component.
        policyManager.setActiveAdmin(admin);
        assertEquals(true, dart.call("isAdminApp"));

        // The system DeviceAdminSettings screen is started for a result, naming the admin and
        // carrying SETTINGS_REQUEST_CODE.
        assertEquals(true, dart.call("openAdminAppSettings"));
        ShadowActivity.IntentForResult request = shadowOf(dart.activity).getNextStartedActivityForResult();
        assertEquals("com.android.settings.DeviceAdminSettings", request.intent.getComponent().getClassName());
        assertEquals(admin, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(MainActivity.SETTINGS_REQUEST_CODE, request.requestCode);
    }

    @Test
    public void ownerStateAndSetOwnerRunsDpm() {
        assertEquals(false, dart.call("isDeviceOwnerApp"));
        policyManager.setDeviceOwner(admin);
        assertEquals(true, dart.call("isDeviceOwnerApp"));

        // setOwner answers true, and the test expects dpm's success line logged at INFO under
        // LOG_TAG, naming the admin component.
        assertEquals(true, dart.call("setOwner"));
        assertTrue(ShadowLog.getLogsForTag(MainActivity.LOG_TAG).stream().anyMatch(item -> item.type == Log.INFO
                && item.msg.equals("Success: Device owner set to package com.dalsabex.frp_hospitality/.AppDeviceAdminReceiver")));
    }

    @Test
    public void allowListNeedsDeviceOwner() {
        // Without device ownership the call fails through the channel's error reply, which
        // DartSide turns into a string beginning error: .
        assertTrue(((String) dart.call("addToWhiteList")).startsWith("error: "));

        policyManager.setDeviceOwner(admin);
        // As owner, the lock-task list becomes exactly this app's package, and clearWhiteList
        // leaves it empty.
        assertEquals(true, dart.call("addToWhiteList"));
        assertArrayEquals(new String[] {"com.dalsabex.frp_hospitality"}, devicePolicy.getLockTaskPackages(admin));
        assertEquals(true, dart.call("clearWhiteList"));
        assertArrayEquals(new String[0], devicePolicy.getLockTaskPackages(admin));
    }
}
