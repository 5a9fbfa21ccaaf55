/*
 * Each step is run, then only what is new is printed. Java-to-Dart calls and service intents are
 * cleared after printing, and started activities are consumed. Logs, broadcasts, dialogs and
 * toasts are tracked by counters because their shadow lists keep growing. A System.exit from
 * MainActivity is caught and printed as the reply.
 */
package com.dalsabex.frp_hospitality;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: launches MainActivity under Robolectric and plays Dart, sending the calls
 * in the system property "calls" ("method name=value ...; method ..."); "press TEXT" presses the
 * dialog's button with that text. After each step it prints the reply, what Java sent to Dart, the
 * log, the intents the app handed to the system, dialogs and toasts. The test command leaves it
 * out; the README runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * How many entries of each growing shadow list were already printed.
     */
    private int logsShown;
    private int broadcastsShown;
    private int dialogsShown;
    private int toastsShown;

    @Test
    public void start() {
        DartSide dart = new DartSide();
        ShadowApplication application = shadowOf(dart.activity.getApplication());
        System.out.println("MainActivity started");
        // Steps are split on semicolons and trimmed, so calls="getAutoStartOnBoot;
        // setAutoStartOnBoot val=true" gives two steps; empty ones are skipped.
        for (String line : System.getProperty("calls", "").split(";")) {
            String step = line.trim();
            if (step.isEmpty()) {
                continue;
            }
            System.out.println("> " + step);
            if (step.startsWith("press ")) {
                // A person answers the dialog on the screen.
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // BUTTON_NEUTRAL to BUTTON_POSITIVE runs -3 to -1, so all three buttons are
                // compared with the text after press .
                for (int which = AlertDialog.BUTTON_NEUTRAL; which <= AlertDialog.BUTTON_POSITIVE; which++) {
                    if (dialog.getButton(which).getText().toString().equals(step.substring(6))) {
                        dialog.getButton(which).performClick();
                    }
                }
                // Runs what the click posted and hands on any services it started.
                dart.idle(Duration.ZERO);
            } else {
                // The first word is the method; each later word is a name=value pair.
                String[] words = step.split("\\s+");
                List<Object> arguments = new ArrayList<>();
                for (int i = 1; i < words.length; i++) {
                    // Splits at the first = only, so a value may contain =; a word with no = fails
                    // on pair[1].
                    String[] pair = words[i].split("=", 2);
                    arguments.add(pair[0]);
                    // Exactly true or false become Booleans; anything else, numbers included,
                    // stays a String.
                    arguments.add(pair[1].matches("true|false") ? (Object) Boolean.valueOf(pair[1]) : pair[1]);
                }
                try {
                    System.out.println("< " + dart.call(words[0], arguments.toArray()));
                } catch (SecurityException exit) {
                    System.out.println("< the app called " + exit.getMessage());
                }
            }
            for (MethodCall call : dart.fromJava) {
                System.out.println("  to Dart: " + call);
            }
            dart.fromJava.clear();
            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            for (ShadowLog.LogItem item : logs.subList(logsShown, logs.size())) {
                // Android log priorities run from VERBOSE 2 to ASSERT 7, so type - 2 indexes the
                // letter: ERROR, 6, prints E.
                System.out.println("  log " + "VDIWEA".charAt(item.type - 2) + "/" + item.tag + ": " + item.msg);
            }
            logsShown = logs.size();
            Intent intent;
            // Each call removes the intent it returns, so every started activity prints once.
            while ((intent = application.getNextStartedActivity()) != null) {
                System.out.println("  activity: " + intent + " " + intent.getExtras());
            }
            for (Intent service : dart.serviceIntents) {
                System.out.println("  service: " + service);
            }
            dart.serviceIntents.clear();
            List<Intent> broadcasts = application.getBroadcastIntents();
            for (Intent broadcast : broadcasts.subList(broadcastsShown, broadcasts.size())) {
                System.out.println("  broadcast: " + broadcast);
            }
            broadcastsShown = broadcasts.size();
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (Dialog dialog : dialogs.subList(dialogsShown, dialogs.size())) {
                System.out.println("  dialog: " + shadowOf((AlertDialog) dialog).getMessage());
            }
            dialogsShown = dialogs.size();
            // Catches up from the count already shown to the total shown so far.
            for (; toastsShown < ShadowToast.shownToastCount(); toastsShown++) {
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }
}
