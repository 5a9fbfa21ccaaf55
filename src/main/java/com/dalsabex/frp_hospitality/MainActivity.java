/*
 * Hosts the Flutter UI and answers its platform channel calls for kiosk-style device control, a
 * restart watchdog and the download of seven Play asset packs. Flutter invokes methods by name on
 * one MethodChannel, and most of them forward to Android services such as DevicePolicyManager,
 * ActivityManager and SharedPreferences and reply at once. Asset pack progress flows from
 * updatePackStates and the state listener into the shared assetStatuses map, completed packs are
 * copied into storageDir, and changes are pushed back to Dart through sendDownloadUpdate. Flutter
 * has to send logFileDir and storageAssetsDir over the channel before crash logs or file copies
 * can work. Two restart paths, a local ANR watchdog and a RESTART APP broadcast, write a crash
 * log, relaunch the activity and end the process.
 */
package com.dalsabex.frp_hospitality;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.icu.text.SimpleDateFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import anrwatchdog.AnrError;
import anrwatchdog.AnrWatchDog;

/**
 * Flutter activity that owns the method channel, the asset pack bookkeeping and the restart
 * handling, all running on the activity instance's own fields.
 */
public class MainActivity extends FlutterActivity {
    // Load at startup
    static {
        // Loads the facerec native library when the class is first loaded, before any instance
        // exists; if the library cannot be found, loading throws UnsatisfiedLinkError and the
        // activity cannot start.
        System.loadLibrary("facerec");
    }

    public static String LOG_TAG = "FRP Hospitality: Main Activity";
    /**
     * Gates the verbose diagnostic logs throughout the class; errors and status logs are written
     * regardless of this flag.
     */
    public static boolean debugLogging = false;
    /**
     * Request code passed to startActivityForResult when asking for the overlay permission, so its
     * result can be told apart from the admin settings result.
     */
    public static int OVERLAY_REQUEST_CODE = 2323;
    /**
     * Request code used by openAdminSettings for the device admin settings screen.
     */
    public static int SETTINGS_REQUEST_CODE = 1228;
    public long lastSignalTime = 0;

    public Timer watchTimer;
    public TimerTask watchTimerTask;
    public MethodChannel methodChannel;
    /**
     * Folder for crash logs, supplied by Flutter through the logFileDir channel call; while it is
     * null writeCrashLog only logs an error.
     */
    public String logFileDir = null;
    /**
     * Keeps the cellular data confirmation to one request per activity instance.
     */
    public boolean confirmDialogShown = false;
    public AssetPackManager assetPackManager = null;
    /**
     * Destination root for copied asset files; set by updatePackStates and read by copyAssetFiles
     * and the confirmation callback.
     */
    public String storageDir;
    /**
     * The seven asset pack names, built with an anonymous subclass initializer; updatePackStates
     * requests states for exactly these and onCreate seeds one status entry for each.
     */
    public ArrayList<String> assetPackNames =
        new ArrayList<String>(){{
            add("mainFaceRecognitionComponents");
            add("faceanalysis");
            add("recognizers_1");
            add("recognizers_2");
            add("recognizers_3");
            add("faceattributes");
            add("facedetectors");
        }};

    /**
     * Per-pack progress record kept in assetStatuses: download percentage, the latest Play status
     * and error code, and whether its files were copied into storageDir.
     */
    public class AssetPackStatus {
        public int status;
        public int errorCode;
        public boolean finished;
        public double percent;

        public AssetPackStatus(double percent, int status, int errorCode, boolean finished) {
            this.percent = percent;
            this.status = status;
            this.errorCode = errorCode;
            this.finished = finished;
        }

        public Map<String, Object> toMap() {
            // Converts the record to the map shape Dart receives; all four fields are primitives,
            // so Map.of never meets a null value.
            return Map.of("percent", percent, "status", status, "errorCode", errorCode, "finished", finished);
        }
    }

    /**
     * Shared status table keyed by pack name, written by updatePackStates, the state listener and
     * copyAssetFiles, and sent whole to Flutter on each update.
     */
    public Map<String, AssetPackStatus> assetStatuses = new HashMap<>();

    /**
     * Handles the RESTART APP broadcast by logging the hang, relaunching MainActivity in a fresh
     * task and ending the process.
     */
    public final BroadcastReceiver restartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(LOG_TAG, "GET SIGNAL ON RESTART APP");

            // The log is written before anything else because System.exit below ends the process
            // and nothing after it runs.
            writeCrashLog("The application was not responding at the Flutter level. After 15 seconds of downtime, the auto-starter restarted the application.");
            finish();

            Intent restartIntent = new Intent(MainActivity.this, MainActivity.class);
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            restartIntent.addCategory(Intent.CATEGORY_HOME);
            // CLEAR_TASK together with NEW_TASK discards the current task, so the relaunched
            // activity starts in an empty task instead of on top of the finishing one.
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(restartIntent);

            // Kills the whole process, including the Flutter engine; the start request issued
            // above is what brings the app back.
            System.exit(0);
        }
    };

    private AnrWatchDog mainAnr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Watchdog built with 5000 milliseconds; its listener repeats the restart steps of
        // restartReceiver, with the stack trace as the crash log text.
        mainAnr = new AnrWatchDog(5000);
        mainAnr.setAnrListener(new AnrWatchDog.AnrListener() {
            @Override
            public void onAppNotResponding(AnrError error) {
                Log.i(LOG_TAG, "onAppNotResponding");

                String logString = error.getMessage();
                StackTraceElement[] stackTraceElements = error.getStackTrace();
                // Starts at index 1, so frame 0 of the reported trace is left out of the log; each
                // remaining frame is appended after a tab.
                for (int i = 1; i < stackTraceElements.length; i++) {
                    logString += "\tat " + stackTraceElements[i];
                }
                Log.e(LOG_TAG, logString);

                writeCrashLog(logString);
                finish();

                Intent restartIntent = new Intent(MainActivity.this, MainActivity.class);
                restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                restartIntent.addCategory(Intent.CATEGORY_HOME);
                restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(restartIntent);

                System.exit(0);
            }
        }).start();

        IntentFilter filter = new IntentFilter("RESTART APP");

        // RECEIVER_NOT_EXPORTED limits the RESTART APP action to broadcasts sent from inside this
        // app.
        registerReceiver(restartReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        // Seeds every pack at 0 percent and not finished, so later updates find an entry to mutate
        // and Dart sees all packs from the first update on.
        for(String pack : assetPackNames) {
            assetStatuses.put(pack, new AssetPackStatus(0.0, 0, 0, false));
        }

        assetPackManager = AssetPackManagerFactory.getInstance(getApplicationContext());

        if(assetPackManager != null) {
            // The listener receives state changes for packs of this app and drives
            // assetPackListener; it is removed again in onDestroy.
            assetPackManager.registerListener(assetPackListener);
        } else {
            Log.e(LOG_TAG, "AssetPackManager not initialized!");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the watchdog thread so it does not outlive the activity and fire for a destroyed
        // instance.
        mainAnr.interrupt();

        unregisterReceiver(restartReceiver);

        assetPackManager.unregisterListener(assetPackListener);
    }

    /**
     * Writes the given text to a new file in logFileDir whose name carries the current time in the
     * yyyy.MM.dd HH:mm:ss pattern.
     */
    public void writeCrashLog(String log) {
        if(logFileDir != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

            String currentDateandTime = sdf.format(new Date());

            try {
                // Two logs written within the same second get the same name; FileOutputStream
                // truncates the existing file, so the later text replaces the earlier one.
                File file = new File(logFileDir + File.separator + "crash_log (" + currentDateandTime + ").txt");

                Log.w(LOG_TAG, "File path = " + file.getPath());

                file.createNewFile();
                FileOutputStream stream = new FileOutputStream(file);

                try {
                    // getBytes uses the platform default charset for the text.
                    stream.write(log.getBytes());
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Crash log file write failed!", e);
                } finally {
                    // The stream is closed even when the write fails, but the success message
                    // below is logged in both cases.
                    stream.close();

                    Log.i(LOG_TAG, "Crash log writed!");
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "Crash log file write failed!", e);
            }
        } else {
            Log.e(LOG_TAG, "Crash log folder path is null!");
        }
    }

    /**
     * Returns true when any task listed by getRunningTasks has MainActivity as its base activity,
     * whether or not that task is on top.
     */
    public final boolean isAppInForeground() {
        ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (MainActivity.class.getName().equals(task.baseActivity.getClassName()))
                return true;
        }

        return false;
    }

    public final void bringToForeground() {
        if(isAppInForeground()) {
            Intent intent = new Intent(this, MainActivity.class);
            // REORDER_TO_FRONT moves the existing MainActivity instance to the front instead of
            // creating a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            Toast.makeText(getActivity(), "Bringing the app to the foreground.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Answers the sayThatMainThreadLiving call from Dart by sending RESET_LIVIN_TIMER to
     * WatchDogService; nothing is sent while that service is not running.
     */
    public final void resetLivenessTimer() {
        if(debugLogging) {
            Log.i("Main activity", "isMyServiceRunning = " + isWatchDogRunning());
        }
        if(isWatchDogRunning()) {
            Intent intent = new Intent(MainActivity.this, WatchDogService.class);
            intent.setAction("RESET_LIVIN_TIMER");
            startService(intent);
        }
    }

    public final boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }

    /**
     * Spins forever on the calling thread and never returns, so the lockApp channel case never
     * reaches its result.success call.
     */
    public final void lockApp() {
        while(true) {}
    }

    /**
     * Enabling first tries to open the vendor auto start screen, then stores the flag that
     * isAutoLaunchOnBoot reads back from the RootAppSettings preferences.
     */
    public final void setAutoLaunchOnBoot(boolean enable) {
        if (enable) {
            openAutoStartSettings();
        }

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("RootAppSettings",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("autoLaunchOnBootSystem", enable);
        // apply writes asynchronously, but the in-memory preferences already hold the new value,
        // so the debug read below sees it.
        editor.apply();

        if (debugLogging) {
            Log.d("Main activity", "set -> get autoLaunchOnBootSystem: " + isAutoLaunchOnBoot());
        }
    }

    // Opens the vendor specific auto start settings once
    public final void openAutoStartSettings() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("RootAppSettings",
                Context.MODE_PRIVATE);

        // After one attempt the method returns here, so the vendor screen is offered at most once
        // per installation.
        if (sharedPreferences.getBoolean("autoStartOptionsViewed", false)) {
            return;
        }

        try {
            Intent intent = new Intent();
            String manufacturer = Build.MANUFACTURER;

            if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            } else if ("oppo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.coloros.safecenter",
                        "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
            } else if ("vivo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.vivo.permissionmanager",
                        "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
            } else if ("Letv".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.letv.android.letvsafe",
                        "com.letv.android.letvsafe.AutobootManageActivity"));
            } else if ("Honor".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.huawei.systemmanager",
                        "com.huawei.systemmanager.optimize.process.ProtectActivity"));
            }

            // Starts the screen only when some activity resolves the intent; on other
            // manufacturers no component is set and nothing is started.
            if (getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                startActivity(intent);
            }

            // The viewed flag is stored even when no screen was found or started; an exception
            // skips it, so a later call tries again.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("autoStartOptionsViewed", true);
            editor.apply();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed add to autostartup, exc: " + e);
        }
    }

    /**
     * Reads the flag written by setAutoLaunchOnBoot; false when it was never set.
     */
    public final boolean isAutoLaunchOnBoot() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("RootAppSettings",
                Context.MODE_PRIVATE);

        return sharedPreferences.getBoolean("autoLaunchOnBootSystem", false);
    }

    public final boolean canDrawOverlays() {
        // Below Android Q the check is skipped and true is returned without asking Settings.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Settings.canDrawOverlays(getContext()) : true;
    }

    public final void requestOverlayPermission() {
        // Below Android Q nothing is requested, matching canDrawOverlays returning true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName())), OVERLAY_REQUEST_CODE);
        }
    }

    public final boolean isAdminActive() {
        DevicePolicyManager policyManager = (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);

        ComponentName adminComponent = new ComponentName(this, AppDeviceAdminReceiver.class);

        // True when AppDeviceAdminReceiver is an active device administrator.
        return policyManager.isAdminActive(adminComponent);
    }

    public final boolean isDeviceOwner() {
        DevicePolicyManager policyManager = (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);

        // Device owner status is a stronger grant than an active admin; setLockTaskPackages in the
        // whitelist methods relies on it.
        return policyManager.isDeviceOwnerApp(getContext().getPackageName());
    }

    /**
     * Runs the dpm shell command that makes AppDeviceAdminReceiver the device owner; the outcome
     * only shows in the log, and the setOwner channel case replies true regardless.
     */
    public final void setDeviceOwner() {
        try {
            String command = "dpm set-device-owner com.dalsabex.frp_hospitality/.AppDeviceAdminReceiver";
            Process process = Runtime.getRuntime().exec(command);

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String s;
            // Standard output is read to its end before standard error is read; output lines go to
            // the info log, error lines to the error log.
            while ((s = reader.readLine()) != null) {
                Log.i(LOG_TAG, s);
            }

            reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            while ((s = reader.readLine()) != null) {
                Log.e(LOG_TAG, s);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error call commind", e);
        }
    }

    /**
     * Looks for WatchDogService by class name among the running services the ActivityManager
     * reports.
     */
    public final boolean isWatchDogRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (WatchDogService.class.getName().equals(service.service.getClassName())) {
                Log.i(LOG_TAG, "Watch dog status: Running");

                return true;
            }
        }

        Log.i(LOG_TAG, "Watch dog status: Not running");

        return false;
    }

    /**
     * Sends START only when the service is not already running, so repeated startRestarter calls
     * do not restart it.
     */
    public final void startWatchDog() {
        if(!isWatchDogRunning()) {
            Intent intent = new Intent(MainActivity.this, WatchDogService.class);
            intent.setAction("START");
            startService(intent);
        }
    }

    /**
     * Sends STOP to a running WatchDogService and cancels any local timer; the fields are set to
     * null so a later call does not cancel them again.
     */
    public final void stopRestarter() {
        if(isWatchDogRunning()) {
            Intent intent = new Intent(MainActivity.this, WatchDogService.class);
            intent.setAction("STOP");
            startService(intent);
        }

        if (watchTimer != null) {
            watchTimer.cancel();
            watchTimer = null;
        }

        if (watchTimerTask != null) {
            watchTimerTask.cancel();
            watchTimerTask = null;
        }
    }

    /**
     * Asks Play to show its cellular data confirmation; on acceptance the pack states are checked
     * again with the last storageDir.
     */
    public final void showConfirmDialog() {
        if(!confirmDialogShown) {
            assetPackManager.showCellularDataConfirmation(this).addOnSuccessListener(new OnSuccessListener<Integer>() {
                @Override
                public void onSuccess(Integer resultCode) {
                    if (resultCode == RESULT_OK) {
                        Log.d(LOG_TAG, "Confirmation dialog has been accepted.");

                        updatePackStates(storageDir);
                    } else if (resultCode == RESULT_CANCELED) {
                        Log.d(LOG_TAG, "Confirmation dialog has been denied by the user.");

                        Toast.makeText(getActivity(),
                                "Please Connect to Wifi to begin app files to download",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Set right after the request, before the user answers, so a second waiting status
            // does not open another dialog.
            confirmDialogShown = true;
        }
    }

    /**
     * Channel fallback that answers getNativeLibDir and reports any other method as not
     * implemented.
     */
    private void handleNativeLibCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "getNativeLibDir":
                result.success(getNativeLibDir());

                break;

            default:
                result.notImplemented();
        }
    }

    public final String getNativeLibDir() {
        // Directory of this app's extracted native libraries.
        return getApplicationInfo().nativeLibraryDir;
    }

    /**
     * Queries Play for the state of every pack, copies completed packs into storageAssetsDir,
     * requests a fetch for missing or failed ones and reports the table to Dart.
     */
    public final void updatePackStates(String storageAssetsDir) {
        if(debugLogging) {
            Log.i(LOG_TAG, "Start update pack state");
        }
        // Stored before the null check so a later copy or confirmation callback uses the newest
        // directory even if this call returns early.
        storageDir = storageAssetsDir;
        if (assetPackManager == null) {
            Log.e(LOG_TAG, "Failed update pack status, reason, assetPackManager is not initialize!");

            return;
        }

        // The callback runs when Play answers; the channel call has already replied true by then.
        assetPackManager.getPackStates(assetPackNames).addOnCompleteListener(new OnCompleteListener<AssetPackStates>() {
            @Override
            public void onComplete(Task<AssetPackStates> task) {
                if (debugLogging) {
                    Log.i(LOG_TAG, "updatePackStates: getPackStates -> : onComplete");
                }
                ArrayList<String> redownload = new ArrayList<>();

                try {
                    // getResult throws when the task failed, and the catch block below turns that
                    // into a failure update for Dart.
                    AssetPackStates states = task.getResult();
                    if (states == null) {
                        // No update is sent to Dart when no states are returned.
                        return;
                    }

                    for (String pack : assetPackNames) {
                        if (debugLogging) {
                            Log.i(LOG_TAG, "getPackStates -> onComplete check task: " + pack);
                        }
                        // A pack that Play does not report falls to the else branch below, which
                        // resets it and queues it for fetching.
                        AssetPackState result = states.packStates().get(pack);

                        if (result != null) {
                            if (debugLogging) {
                                Log.i(LOG_TAG, "status: " + result.status() + ", name: " +
                                        result.name() + ", errorCode: " + result.errorCode() +
                                        ", bytesDownloaded: " + result.bytesDownloaded() +
                                        ", totalBytesToDownload: " + result.totalBytesToDownload() +
                                        ", transferProgressPercentage: " + result.transferProgressPercentage());
                            }
                            AssetPackStatus assetPackStatus = assetStatuses.get(pack);

                            if (assetPackStatus == null) {
                                // An entry missing from the table starts at 0 percent with Play's
                                // status and error code.
                                assetPackStatus = new AssetPackStatus(0.0, result.status(), result.errorCode(), false);
                            } else {
                                assetPackStatus.status = result.status();
                                assetPackStatus.errorCode = result.errorCode();
                            }

                            // Worked example: 25,000,000 of 100,000,000 bytes gives 25.0; a pack
                            // with 0 total bytes gives NaN because 0 * 100.0 / 0 is a double
                            // division.
                            assetPackStatus.percent = (result.bytesDownloaded() * 100.0) / result.totalBytesToDownload();

                            assetStatuses.put(pack, assetPackStatus);

                            // Status 4: download completed
                            if (result.status() == 4) {
                                if (debugLogging) {
                                    Log.i(LOG_TAG, "COMPLETED!! Start check files: " + pack);
                                }
                                // No event is sent here because a single update for all packs
                                // follows the loop.
                                boolean copied = copyAssetFiles(pack, false);

                                assetPackStatus.finished = copied;

                                assetStatuses.put(pack, assetPackStatus);
                            } else {
                                assetStatuses.put(pack, assetPackStatus);

                                // Statuses 0, 5, 6 and 8 put the pack on the list passed to fetch
                                // after the loop.
                                if (result.status() == 0
                                        || result.status() == 5
                                        || result.status() == 6
                                        || result.status() == 8) {
                                    if (debugLogging) {
                                        Log.i(LOG_TAG, "Add to redownload: " + pack);
                                    }
                                    //Add to redownload
                                    redownload.add(pack);
                                } else if (result.status() == 7) {
                                    // Status 7: waiting for Wi-Fi
                                    showConfirmDialog();
                                }
                            }
                        } else {
                            if (debugLogging) {
                                Log.i(LOG_TAG, "getPackStates -> onComplete, not found task " + pack);
                            }
                            assetStatuses.put(pack, new AssetPackStatus(0.0, 0, 0, false));

                            //Add to redownload
                            redownload.add(pack);
                        }
                    }

                    // One update with every pack's status, sent before any fetch is requested.
                    sendDownloadUpdate(true, 0, assetStatuses);

                    if (redownload.size() != 0) {
                        if (debugLogging) {
                            Log.i(LOG_TAG, "Need download assets count: " + redownload.size());
                        }
                        // Request assets files.
                        assetPackManager.fetch(redownload);
                    } else {
                        if (debugLogging) {
                            Log.i(LOG_TAG, "All downloaded!!!");
                        }
                    }
                } catch (Exception e) {
                    String reason = e.getMessage();

                    Log.d("MainActivity", "updatePackStates exception (AssetPackException): " + e.getMessage());

                    // Matches text such as Asset Pack Download Error(-6) in the exception message;
                    // String.valueOf turns a null message into the text null, which does not
                    // match.
                    String regex = "Asset Pack Download Error\\([-]?\\d+\\)";
                    Pattern pattern = Pattern.compile(regex);
                    Matcher matcher = pattern.matcher(String.valueOf(reason));

                    if (matcher.find()) {
                        // Extract the exception code from the matched string
                        String exceptionCodeStr = matcher.group(0).replace("Asset Pack Download Error(",
                                "").replace(")", "").replace(" ", "");

                        // Convert the exception code string to an integer
                        try {
                            int exceptionCode = Integer.parseInt(exceptionCodeStr);

                            Log.d("MainActivity", "updatePackStates: Find pattern exception string (code: " + exceptionCodeStr + ")");

                            sendDownloadUpdate(false, exceptionCode, null);
                        } catch (Exception ee) {
                            Log.d("MainActivity", "updatePackStates parse exception: " + ee.getMessage());
                            // -100 is the code sent when no numeric code can be parsed from the
                            // message.
                            sendDownloadUpdate(false, -100, null);
                        }
                    } else {
                        Log.d("MainActivity", "updatePackStates exception (Exception): " + e.getMessage());
                        // Any other failure is also reported with -100 and without a status table.
                        sendDownloadUpdate(false, -100, null);
                    }
                }
            }
        });
    }

    /**
     * Receives live state changes for this app's packs and mirrors them into assetStatuses, with
     * one update to Dart per change.
     */
    public AssetPackStateUpdateListener assetPackListener = new AssetPackStateUpdateListener() {
        @Override
        public void onStateUpdate(AssetPackState state) {
            if (state == null) {
                return;
            }

            String packName = state.name();
            AssetPackStatus assetPackStatus = assetStatuses.get(packName);

            if (assetPackStatus == null) {
                // Unknown packs get a new entry; known ones are mutated in place, so the table
                // sees the new status even for statuses the switch does not handle.
                assetPackStatus = new AssetPackStatus(0.0, state.status(), 0, false);
            } else {
                assetPackStatus.status = state.status();
            }

            if (debugLogging) {
                Log.i(LOG_TAG, "Asset (" + packName + ") pack status: " + state.status());
            }

            switch (state.status()) {
                case 0:
                case 1:
                case 3:
                case 6:
                case 8:
                    assetStatuses.put(packName, assetPackStatus);

                    sendDownloadUpdate(true, 0, assetStatuses);
                    break;

                case 2:
                    // Downloading: percentage of bytes downloaded.
                    double downloadProgress = state.bytesDownloaded() * 100.0 / state.totalBytesToDownload();

                    assetPackStatus.percent = downloadProgress;

                    assetStatuses.put(packName, assetPackStatus);

                    sendDownloadUpdate(true, 0, assetStatuses);

                    if (debugLogging) {
                        Log.i(LOG_TAG, "PercentDone (" + packName + ") ="
                                + String.format("%.2f", downloadProgress));
                    }
                    break;

                case 5:
                    // Failed
                    assetStatuses.put(packName, assetPackStatus);

                    // Sends success false with Play's error code and the full table.
                    sendDownloadUpdate(false, state.errorCode(), assetStatuses);
                    break;

                case 4:
                    Log.i(LOG_TAG, "COMPLETED: " + packName);

                    assetStatuses.put(packName, assetPackStatus);

                    // Sent before copying, so Dart first sees the pack complete but not yet
                    // finished; copyAssetFiles then sends a second update with the copy result.
                    sendDownloadUpdate(true, 0, assetStatuses);

                    // Files have been downloaded, copy them to the storage directory.
                    copyAssetFiles(packName, true);
                    break;

                case 7:
                    // Waiting for Wi-Fi
                    showConfirmDialog();

                    assetStatuses.put(packName, assetPackStatus);

                    // Reports -12 with success true together with the table while the pack waits
                    // for Wi-Fi.
                    sendDownloadUpdate(true, -12, assetStatuses);
                    break;
            }
        }
    };

    /**
     * Passes an empty list to setLockTaskPackages, so no package stays allowed to enter lock task
     * mode; DevicePolicyManager rejects this call unless the app is the device owner or a profile
     * owner.
     */
    public final void clearWhiteList() {
        DevicePolicyManager dpm = (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);

        String[] packages = {};

        dpm.setLockTaskPackages(new ComponentName(getApplicationContext(),  AppDeviceAdminReceiver.class), packages);
    }

    /**
     * Allows only this app's package to enter lock task mode, under the same device owner
     * requirement as clearWhiteList.
     */
    public final void addToWhiteList() {
        Context context = getContext();

        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        String[] packages = {context.getPackageName()};

        dpm.setLockTaskPackages(new ComponentName(getApplicationContext(), AppDeviceAdminReceiver.class), packages);
    }

    /**
     * Tries to open the path in an app that handles folders, falling back to any viewer for any
     * type; returns whether an activity was started.
     */
    public final boolean openFolder(String folderPath){
        Uri selectedUri = Uri.parse(folderPath);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(selectedUri, "resource/folder");

        if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
            startActivity(intent);

            return true;
        } else {
            intent.setDataAndType(selectedUri, "*/*");

            if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
                startActivity(intent);

                return true;
            } else {
                Log.i(LOG_TAG, "Can not find file manager app");
            }
        }

        return false;
    }

    /**
     * Opens the system device admin settings screen with this app's receiver named in
     * EXTRA_DEVICE_ADMIN.
     */
    public final void openAdminSettings() {
        ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.DeviceAdminSettings");
        Intent intent = new Intent().setComponent(cn);

        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this, AppDeviceAdminReceiver.class));

        startActivityForResult(intent, SETTINGS_REQUEST_CODE);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        // Dart must use the same channel name string for its calls and for receiving
        // updateDownload events.
        methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "samples.flutter.dev/frp_hospitality");

        methodChannel.setMethodCallHandler(
                (call, result) -> handleNativeLibCall(call, result)
        );

        // Main dispatcher: each case runs a native action and replies; methods without a case fall
        // to handleNativeLibCall, which answers getNativeLibDir.
        methodChannel.setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "getAutoStartOnBoot":
                    result.success(isAutoLaunchOnBoot());
                    break;

                case "setAutoStartOnBoot":
                    // The val argument is unboxed to a boolean, so Dart must send a non-null bool.
                    setAutoLaunchOnBoot(call.argument("val"));
                    result.success(true);
                    break;

                case "getCanOverlays":
                    result.success(canDrawOverlays());
                    break;

                case "requestOverlay":
                    requestOverlayPermission();
                    result.success(true);
                    break;

                case "isDeviceOwnerApp":
                    result.success(isDeviceOwner());
                    break;

                case "setOwner":
                    setDeviceOwner();
                    result.success(true);
                    break;

                case "isAdminApp":
                    result.success(isAdminActive());
                    break;

                case "openAdminAppSettings":
                    openAdminSettings();

                    result.success(true);
                    break;

                case "setToForeground":
                    bringToForeground();

                    result.success(true);
                    break;

                case "screenIsOn":
                    result.success(isScreenOn());
                    break;

                case "startRestarter":
                    startWatchDog();
                    result.success(true);
                    break;

                case "stopRestarter":
                    stopRestarter();
                    // Replies false, unlike the other action cases, which reply true.
                    result.success(false);
                    break;

                case "restarterIsRun":
                    result.success(isWatchDogRunning());

                    break;

                case "updatePackStates":
                    // Replies true right away; the pack results arrive later through
                    // updateDownload events.
                    updatePackStates(call.argument("storageAssetsDir"));
                    result.success(true);

                    break;

                case "logFileDir":
                    // Stores the crash log folder used by writeCrashLog; until this call crash
                    // logs are not written.
                    logFileDir = call.argument("logFileDir");
                    result.success(true);
                    break;

                case "sayThatMainThreadLiving":
                    resetLivenessTimer();
                    result.success(true);
                    break;

                case "lockApp":
                    lockApp();
                    result.success(true);
                    break;

                case "addToWhiteList":
                    addToWhiteList();

                    result.success(true);

                    break;

                case "clearWhiteList":
                    clearWhiteList();

                    result.success(true);
                    break;

                case "openFolder":
                    result.success(openFolder(call.argument("folderPath")));
                    break;
                default:
                    handleNativeLibCall(call, result);
            }
        });
    }

    /**
     * Mirrors files under dirPath into newBasePath, keeping their path relative to oldBasePath.
     * Example: "/a/pack/x/y.bin" with old "/a/pack" and new "/s" becomes "/s/x/y.bin". replace
     * removes every occurrence of oldBasePath, not only the prefix. An unreadable or missing
     * directory makes listFiles return null, and that branch is skipped. Gives false when a file
     * could not be created or copied.
     */
    public final boolean copyFilesRecursive(String dirPath, String oldBasePath, String newBasePath) {
        if(debugLogging) {
            Log.i(LOG_TAG, "Check path: " + dirPath);
        }
        File directory = new File(dirPath);
        File[] fList = directory.listFiles();

        if (fList == null) {
            return true;
        }

        boolean copied = true;
        for (File file: fList) {
            if (file.isDirectory()) {
                // &= keeps a failure from any subdirectory in the overall result.
                copied &= copyFilesRecursive(file.getAbsolutePath(), oldBasePath, newBasePath);
            } else {
                if(debugLogging) {
                    Log.i(LOG_TAG, "Check origin file: " + file.getAbsolutePath());
                }
                // Worked example: file /a/pack/x/y.bin with old base /a/pack and new base /s
                // becomes /s/x/y.bin.
                String newFilePath = newBasePath + file.getAbsolutePath().replace(oldBasePath, "");

                if(debugLogging) {
                    Log.i(LOG_TAG, "Check file to: " + newFilePath);
                }

                File newFile = new File(newFilePath);

                // Existing files are never overwritten. A failed copy deletes its file, so a later
                // run copies it again.
                if(newFile.exists()) {
                    if (debugLogging) {
                        Log.i(LOG_TAG, "--------------> File exist!!!!");
                    }
                } else {
                    if(debugLogging) {
                        Log.i(LOG_TAG, "--------------> File NOT exist!!!!");
                    }
                    //Create parent directories
                    File parentDir = newFile.getParentFile();

                    if (!parentDir.exists()) {
                        if(debugLogging) {
                            Log.i(LOG_TAG, "--------> CREATE DIR: " + parentDir.getAbsolutePath());
                        }
                        // The mkdirs result is not checked; a failure shows up as an IOException
                        // from createNewFile below.
                        parentDir.mkdirs();
                    }

                    // When createNewFile returns false without throwing, the copy is skipped and
                    // copied keeps its value.
                    boolean createdResult = false;

                    try {
                        createdResult = newFile.createNewFile();
                    } catch (IOException e) {
                        Log.i(LOG_TAG, "FAILED CREATE FILE: " + newFile.getAbsolutePath() + " ex: " + e);
                        copied = false;
                    }

                    if(createdResult) {
                        try {
                            copyFile(file, newFile);
                        } catch (IOException e) {
                            Log.i(LOG_TAG, "FAILED COPY FILE: " + newFile.getAbsolutePath() + " ex: " + e);
                            // The partial file is removed so the exists check above does not treat
                            // it as complete on the next run.
                            newFile.delete();
                            copied = false;
                        }
                    }
                }
            }
        }
        return copied;
    }

    /**
     * Copies the whole source into destFile, truncating any existing content; try-with-resources
     * closes both streams, and their channels with them, even on failure.
     */
    public void copyFile(File sourceFile, File destFile) throws IOException {
        try (FileInputStream inStream = new FileInputStream(sourceFile);
             FileOutputStream outStream = new FileOutputStream(destFile)) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();

            // Transfers from position 0 for the source's full size in a single call.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
    }

    /**
     * Gives the assets folder of a pack on the device, or null when the manager is missing or Play
     * has no location for the pack.
     */
    public final String getAssetPackPath(String packName) {
        if (assetPackManager == null) {
            return null;
        }
        AssetPackLocation location = assetPackManager.getPackLocation(packName);
        // Null if location would not exist.
        if (location == null) {
            return null;
        }
        return location.assetsPath();
    }

    /**
     * Marks the pack finished, and gives true, when every file was copied. A pack without an entry
     * is recorded as status 4 at 100 percent.
     */
    public final boolean copyAssetFiles(String pack, boolean sendEvent) {
        if(debugLogging) {
            Log.i(LOG_TAG, "copyFiles add: " + pack);
        }
        String packDir = getAssetPackPath(pack);

        // The pack folder is both the start and the base path, so files keep their layout relative
        // to it under storageDir; for example P/models/a.bin lands at storageDir/models/a.bin.
        boolean copied = copyFilesRecursive(packDir, packDir, storageDir);

        AssetPackStatus assetPackStatus = assetStatuses.get(pack);

        if(assetPackStatus == null) {
            assetPackStatus = new AssetPackStatus(100.0, 4, 0, copied);
        } else {
            // An existing entry keeps its status and percent; only the finished flag changes.
            assetPackStatus.finished = copied;
        }

        assetStatuses.put(pack, assetPackStatus);

        if(sendEvent) {
            sendDownloadUpdate(true, 0, assetStatuses);
        }
        return copied;
    }

    /**
     * Sends an updateDownload call to Dart with success, errorCode and assetsStatusData, where
     * each pack maps to its toMap result.
     */
    public final void sendDownloadUpdate(boolean success, int errorCode, Map<String, AssetPackStatus> statuses) {
        if (methodChannel == null) {
            // Before configureFlutterEngine has created the channel, the update is logged and
            // dropped.
            Log.e(LOG_TAG, "Calling channel is NULL");
            return;
        }

        Map<String, Object> methodChannelArgs = new HashMap<>();

        methodChannelArgs.put("success", success);
        methodChannelArgs.put("errorCode", errorCode);

        Map<String, Map<String, Object>> assetsStatusData = null;

        // A null statuses argument, used for failures in updatePackStates, sends assetsStatusData
        // as null.
        if (statuses != null) {
            assetsStatusData = new HashMap<>();

            for (Map.Entry<String, AssetPackStatus> assetStatus : statuses.entrySet()) {
                assetsStatusData.put(assetStatus.getKey(), assetStatus.getValue().toMap());
            }
        }

        methodChannelArgs.put("assetsStatusData", assetsStatusData);

        methodChannel.invokeMethod("updateDownload", methodChannelArgs);
    }
}
