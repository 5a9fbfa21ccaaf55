/*
 * Play's AssetPackManager is an interface with more members, among them cancel, removePack,
 * clearListeners and getAssetLocation; this class imitates only the members shown here.
 */
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Play asset delivery's manager. The store is a local folder, named by the system
 * property assetpacks.store, with one subfolder per pack holding its assets. fetch copies a pack
 * into the app's files (assetpacks/NAME), which is then its location. With the system property
 * assetpacks.mobileData=true the device is on mobile data: fetches wait for Wi-Fi until
 * showCellularDataConfirmation is accepted. Tasks complete and listeners hear on the main thread.
 */
public class AssetPackManager {
    // Play's AssetPackStatus codes.
    static final int PENDING = 1;
    static final int DOWNLOADING = 2;
    static final int TRANSFERRING = 3;
    static final int COMPLETED = 4;
    static final int FAILED = 5;
    static final int WAITING_FOR_WIFI = 7;
    static final int NOT_INSTALLED = 8;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AssetPackStateUpdateListener> listeners = new ArrayList<>();
    private final Set<String> waitingForWifi = new LinkedHashSet<>();
    private final File store = new File(System.getProperty("assetpacks.store", "assetpacks"));
    private final boolean mobileData = Boolean.getBoolean("assetpacks.mobileData");
    private final File installed;
    private boolean cellularAccepted;

    AssetPackManager(Context context) {
        installed = new File(context.getFilesDir(), "assetpacks");
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    /** Fails, as the store does, when the store lacks a requested pack. */
    public Task<AssetPackStates> getPackStates(List<String> packNames) {
        TaskCompletionSource<AssetPackStates> completion = new TaskCompletionSource<>();
        mainHandler.post(() -> {
            Map<String, AssetPackState> states = new HashMap<>();
            for (String name : packNames) {
                File source = new File(store, name);
                if (!source.isDirectory()) {
                    completion.setException(new RuntimeException("Asset Pack Download Error(-2): pack " + name + " is not available"));
                    return;
                }
                long size = sizeOf(source);
                int status = getPackLocation(name) != null ? COMPLETED : waitingForWifi.contains(name) ? WAITING_FOR_WIFI : NOT_INSTALLED;
                states.put(name, new AssetPackState(name, status, 0, status == COMPLETED ? size : 0, size));
            }
            completion.setResult(new AssetPackStates(states));
        });
        return completion.getTask();
    }

    public Task<AssetPackStates> fetch(List<String> packNames) {
        TaskCompletionSource<AssetPackStates> completion = new TaskCompletionSource<>();
        // Unlike Play, which downloads in the background and completes the task later, this stub
        // copies every pack inside one task posted to the main thread. All of its DOWNLOADING and
        // other updates, and the result, therefore come before any other main-thread work runs.
        mainHandler.post(() -> {
            Map<String, AssetPackState> states = new HashMap<>();
            for (String name : packNames) {
                states.put(name, download(name));
            }
            completion.setResult(new AssetPackStates(states));
        });
        return completion.getTask();
    }

    /** Null until the pack is installed. */
    public AssetPackLocation getPackLocation(String packName) {
        File pack = new File(installed, packName);
        return pack.isDirectory() ? new AssetPackLocation(pack.getAbsolutePath()) : null;
    }

    /** Accepting lets the waiting fetches go on; refusing leaves them waiting. */
    public Task<Integer> showCellularDataConfirmation(Activity activity) {
        TaskCompletionSource<Integer> completion = new TaskCompletionSource<>();
        new AlertDialog.Builder(activity)
                .setMessage("Download the app files over mobile data?")
                .setPositiveButton("Download", (dialog, which) -> {
                    cellularAccepted = true;
                    fetch(new ArrayList<>(waitingForWifi));
                    waitingForWifi.clear();
                    completion.setResult(Activity.RESULT_OK);
                })
                .setNegativeButton("Wait for Wi-Fi", (dialog, which) -> completion.setResult(Activity.RESULT_CANCELED))
                .show();
        return completion.getTask();
    }

    private AssetPackState download(String name) {
        File source = new File(store, name);
        if (!source.isDirectory()) {
            return report(name, FAILED, -2, 0, 0);
        }
        long total = sizeOf(source);
        if (getPackLocation(name) == null) {
            if (mobileData && !cellularAccepted) {
                waitingForWifi.add(name);
                return report(name, WAITING_FOR_WIFI, 0, 0, total);
            }
            report(name, PENDING, 0, 0, total);
            File part = new File(installed, name + ".part");
            try {
                copy(source, part, name, 0, total);
            } catch (IOException e) {
                return report(name, FAILED, -6, 0, total);
            }
            report(name, TRANSFERRING, 0, total, total);
            part.renameTo(new File(installed, name));
        }
        return report(name, COMPLETED, 0, total, total);
    }

    /** Copies the folder's files, reporting DOWNLOADING after each; gives the bytes done. */
    private long copy(File from, File to, String name, long done, long total) throws IOException {
        to.mkdirs();
        for (File file : from.listFiles()) {
            File target = new File(to, file.getName());
            if (file.isDirectory()) {
                done = copy(file, target, name, done, total);
            } else {
                Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                done += file.length();
                report(name, DOWNLOADING, 0, done, total);
            }
        }
        return done;
    }

    private AssetPackState report(String name, int status, int errorCode, long bytesDownloaded, long total) {
        AssetPackState state = new AssetPackState(name, status, errorCode, bytesDownloaded, total);
        for (AssetPackStateUpdateListener listener : new ArrayList<>(listeners)) {
            listener.onStateUpdate(state);
        }
        return state;
    }

    private static long sizeOf(File file) {
        File[] files = file.listFiles();
        if (files == null) {
            return file.length();
        }
        long size = 0;
        for (File child : files) {
            size += sizeOf(child);
        }
        return size;
    }
}
