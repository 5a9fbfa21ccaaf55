/*
 * Each DartSide builds a fresh MainActivity under Robolectric and exchanges method calls with it
 * over CHANNEL. call waits for a reply by idling the main looper. idle also hands queued service
 * starts to one WatchDogService and mirrors whether it runs into ActivityManager.
 */
package com.dalsabex.frp_hospitality;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Dart over the channel, and what Android does that Robolectric leaves to its caller: it
 * gives the app its native library folder, delivers started service intents to WatchDogService and
 * lists the service as running while it runs. System.exit from MainActivity becomes a
 * SecurityException, so a relaunch does not end the JVM.
 */
public class DartSide {
    public static final String CHANNEL = "samples.flutter.dev/frp_hospitality";

    public final MainActivity activity;
    /** What Java invoked on the channel (updateDownload). */
    public final List<MethodCall> fromJava = new ArrayList<>();
    /** The service intents the app started. */
    public final List<Intent> serviceIntents = new ArrayList<>();
    private final BinaryMessenger messenger;
    /**
     * Null while no WatchDogService runs; idle creates it on the first started intent and clears
     * it when the service stops itself.
     */
    private ServiceController<WatchDogService> watchDog;

    public DartSide() {
        if (System.getSecurityManager() == null) {
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission permission) {
                }

                @Override
                public void checkExit(int status) {
                    // Only an exit whose call stack passes through MainActivity or a class named
                    // with its name as prefix, such as a nested or lambda class, is refused; other
                    // exits go through.
                    for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
                        if (element.getClassName().startsWith(MainActivity.class.getName())) {
                            throw new SecurityException("System.exit(" + status + ")");
                        }
                    }
                }
            });
        }
        // An earlier activity's watchdog, whose tick Robolectric dropped, must not fire later.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("AnrWatchDog")) {
                thread.interrupt();
            }
        }
        // Set before the activity is built, so MainActivity sees the JVM's library path as its
        // native folder.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                new File(System.getProperty("java.library.path")).getAbsolutePath();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // Every call Java sends to Dart is recorded instead of answered.
        messenger.dartSide = (channel, call) -> fromJava.add(call);
    }

    /**
     * Calls the method with alternating argument names and values, then idles. Gives the success
     * value, "notImplemented" or "error: MESSAGE".
     */
    public Object call(String method, Object... arguments) {
        // Arguments pair up as name, value, so call("openFolder", "folderPath", p) gives
        // {folderPath: p}; an odd count throws on arguments[i + 1].
        Map<String, Object> argumentMap = new HashMap<>();
        for (int i = 0; i < arguments.length; i += 2) {
            argumentMap.put((String) arguments[i], arguments[i + 1]);
        }
        // One-slot array so the anonymous Result can write the reply; it stays null if the handler
        // has not replied by the end of the idle.
        Object[] reply = new Object[1];
        messenger.send(CHANNEL, new MethodCall(method, argumentMap), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply[0] = "error: " + errorMessage;
            }

            @Override
            public void notImplemented() {
                reply[0] = "notImplemented";
            }
        });
        idle(Duration.ZERO);
        return reply[0];
    }

    /** Runs the main looper for the time given, handing started services to WatchDogService. */
    public void idle(Duration duration) {
        // Advances the clock by duration, running main-looper tasks that fall due, such as
        // WatchDogService's delayed restart.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        Intent intent;
        // Service starts are read only after the looper ran, so a START from this step schedules
        // its restart from the current clock.
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            serviceIntents.add(intent);
            if (watchDog == null) {
                // Later intents go to this same instance, each with the next startId.
                watchDog = Robolectric.buildService(WatchDogService.class, intent).create();
            }
            watchDog.get().onStartCommand(intent, 0, serviceIntents.size());
            // After STOP the service stops itself; it is destroyed, so the next start builds a new
            // one.
            if (shadowOf(watchDog.get()).isStoppedBySelf()) {
                watchDog.destroy();
                watchDog = null;
            }
        }
        // The running-service list is replaced, not appended, so it holds this service exactly
        // while watchDog is set, which is what restarterIsRun sees.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, WatchDogService.class);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(watchDog == null ? Collections.emptyList() : List.of(running));
    }
}
