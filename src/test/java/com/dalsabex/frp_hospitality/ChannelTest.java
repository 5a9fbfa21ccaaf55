/*
 * Drives MainActivity's method channel through a new DartSide per test and checks each reply
 * against what the Robolectric shadows recorded: started activities, requests for a result, toasts
 * and settings.
 */
package com.dalsabex.frp_hospitality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    @Test
    public void startAnswersOnTheChannel() {
        DartSide dart = new DartSide();

        // A fresh preference store answers false, and a method name the handler does not know
        // comes back as notImplemented.
        assertEquals(false, dart.call("getAutoStartOnBoot"));
        assertEquals("notImplemented", dart.call("noSuchMethod"));
        // DartSide copies the java.library.path property into nativeLibraryDir, so this holds only
        // when that property names target/native.
        assertEquals(new File("target/native").getAbsolutePath(), dart.call("getNativeLibDir"));
    }

    @Test
    public void screenIsOnFollowsThePowerManager() {
        DartSide dart = new DartSide();
        PowerManager powerManager = (PowerManager) dart.activity.getSystemService(Context.POWER_SERVICE);

        // The reply follows the shadow's interactive flag on every call, not a value read once.
        shadowOf(powerManager).setIsInteractive(true);
        assertEquals(true, dart.call("screenIsOn"));
        shadowOf(powerManager).setIsInteractive(false);
        assertEquals(false, dart.call("screenIsOn"));
    }

    @Test
    public void setToForegroundReordersOnlyAnExistingTask() {
        DartSide dart = new DartSide();
        ShadowActivity activity = shadowOf(dart.activity);

        // With no running task listed the call still answers true but starts nothing.
        assertEquals(true, dart.call("setToForeground"));
        assertNull(activity.getNextStartedActivity());

        // A task whose base activity is MainActivity is what makes the call start MainActivity
        // again.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(dart.activity, MainActivity.class);
        shadowOf((ActivityManager) dart.activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        assertEquals(true, dart.call("setToForeground"));

        Intent intent = activity.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Whole flags are compared, so REORDER_TO_FRONT must be the only flag on the intent.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, intent.getFlags());
        assertEquals("Bringing the app to the foreground.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void overlayPermissionIsAnsweredAndRequested() {
        DartSide dart = new DartSide();

        assertEquals(false, dart.call("getCanOverlays"));
        // The reply is read from Settings on each call, so flipping the shadow turns it from false
        // to true.
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(true, dart.call("getCanOverlays"));

        assertEquals(true, dart.call("requestOverlay"));
        // The permission screen is started for a result, with the app's package URI and
        // OVERLAY_REQUEST_CODE.
        ShadowActivity.IntentForResult request = shadowOf(dart.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals(Uri.parse("package:com.dalsabex.frp_hospitality"), request.intent.getData());
        assertEquals(MainActivity.OVERLAY_REQUEST_CODE, request.requestCode);
    }

    @Test
    public void openFolderAnswersWhetherAnAppShowsIt() {
        DartSide dart = new DartSide();
        String folder = "file:///sdcard/FRP";

        // With no app able to view the folder the call answers false and starts nothing.
        assertEquals(false, dart.call("openFolder", "folderPath", folder));
        assertNull(shadowOf(dart.activity).getNextStartedActivity());

        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.files";
        viewer.activityInfo.name = "Viewer";
        // The viewer is registered for exactly ACTION_VIEW with this URI and type resource/folder,
        // so it is found only if the app builds an equal intent.
        shadowOf(dart.activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(folder), "resource/folder"), viewer);

        assertEquals(true, dart.call("openFolder", "folderPath", folder));
        assertEquals(Uri.parse(folder), shadowOf(dart.activity).getNextStartedActivity().getData());
    }
}
