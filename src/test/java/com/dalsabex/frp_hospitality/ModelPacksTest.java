/*
 * Runs updatePackStates against a temporary store of seven packs and follows the updateDownload
 * calls Java sends to Dart. The store path reaches the app through the assetpacks.store system
 * property, set before each test builds its DartSide. The assetpacks.mobileData property switches
 * on the mobile-data confirmation. Pack files are copied into storageAssetsDir, where the tests
 * check their contents.
 */
package com.dalsabex.frp_hospitality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModelPacksTest {
    private static final List<String> PACKS = List.of("mainFaceRecognitionComponents", "faceanalysis",
            "recognizers_1", "recognizers_2", "recognizers_3", "faceattributes", "facedetectors");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File store;
    private File storage;

    /** A store with every pack: PACK.bin and sub/PACK.txt. */
    @Before
    public void makeStore() throws Exception {
        store = folder.newFolder("store");
        storage = folder.newFolder("storage");
        // For faceanalysis this writes faceanalysis/faceanalysis.bin holding model faceanalysis
        // and faceanalysis/sub/faceanalysis.txt holding text faceanalysis.
        for (String pack : PACKS) {
            new File(store, pack + "/sub").mkdirs();
            Files.writeString(new File(store, pack + "/" + pack + ".bin").toPath(), "model " + pack);
            Files.writeString(new File(store, pack + "/sub/" + pack + ".txt").toPath(), "text " + pack);
        }
        System.setProperty("assetpacks.store", store.getPath());
    }

    @After
    public void clearSettings() {
        // System properties outlive the test, so both are cleared before the next test builds its
        // DartSide.
        System.clearProperty("assetpacks.store");
        System.clearProperty("assetpacks.mobileData");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> packs(MethodCall update) {
        assertEquals("updateDownload", update.method);
        return (Map<String, Map<String, Object>>) update.<Object>argument("assetsStatusData");
    }

    private static boolean allFinished(MethodCall update) {
        // equals(4) and equals(true) match only boxed Integer and Boolean values, so a status sent
        // as a Long would never count as finished.
        return packs(update).values().stream().allMatch(pack -> pack.get("status").equals(4) && pack.get("finished").equals(true));
    }

    private void assertCopied() throws Exception {
        // Pack contents land in storage relative to the pack folder:
        // store/recognizers_1/sub/recognizers_1.txt becomes storage/sub/recognizers_1.txt.
        for (String pack : PACKS) {
            assertEquals("text " + pack, Files.readString(new File(storage, "sub/" + pack + ".txt").toPath()));
        }
    }

    @Test
    public void missingPacksAreFetchedAndCopied() throws Exception {
        // A file already in storage must survive: the test expects kept, not the pack's copy.
        Files.writeString(new File(storage, "faceanalysis.bin").toPath(), "kept");
        DartSide dart = new DartSide();

        assertEquals(true, dart.call("updatePackStates", "storageAssetsDir", storage.getPath()));

        Map<String, Map<String, Object>> first = packs(dart.fromJava.get(0));
        assertEquals(7, first.size());
        // The first update gives status 8 for all seven packs; a later one must show status 2 with
        // a positive percent, and the last all finished.
        assertTrue(first.values().stream().allMatch(pack -> pack.get("status").equals(8)));
        assertTrue(dart.fromJava.stream().anyMatch(update -> packs(update).values().stream()
                .anyMatch(pack -> pack.get("status").equals(2) && (double) pack.get("percent") > 0)));
        assertTrue(allFinished(dart.fromJava.get(dart.fromJava.size() - 1)));
        assertCopied();
        assertEquals("model recognizers_1", Files.readString(new File(storage, "recognizers_1.bin").toPath()));
        assertEquals("kept", Files.readString(new File(storage, "faceanalysis.bin").toPath()));
    }

    @Test
    public void aFailedCopyLeavesThePackUnfinishedAndIsRedoneNextTime() throws Exception {
        DartSide dart = new DartSide();
        dart.call("updatePackStates", "storageAssetsDir", storage.getPath());
        // Deletes one installed .bin and its storage copy, then makes the installed file a link to
        // a file that does not exist yet, so the next copy fails.
        File installed = new File(dart.activity.getAssetPackPath("faceanalysis"), "faceanalysis.bin");
        File copy = new File(storage, "faceanalysis.bin");
        assertTrue(installed.delete() && copy.delete());
        Files.createSymbolicLink(installed.toPath(), new File(folder.getRoot(), "notYetThere.bin").toPath());

        dart.call("updatePackStates", "storageAssetsDir", storage.getPath());
        // The failed copy leaves that pack unfinished and nothing in storage.
        assertEquals(false, packs(dart.fromJava.get(dart.fromJava.size() - 1)).get("faceanalysis").get("finished"));
        assertFalse(copy.exists());

        // Once the link target exists, the next query copies the pack again and every pack
        // finishes.
        Files.writeString(new File(folder.getRoot(), "notYetThere.bin").toPath(), "model faceanalysis");
        dart.call("updatePackStates", "storageAssetsDir", storage.getPath());
        assertTrue(allFinished(dart.fromJava.get(dart.fromJava.size() - 1)));
        assertEquals("model faceanalysis", Files.readString(copy.toPath()));
    }

    @Test
    public void aPackMissingFromTheStoreFailsTheQuery() throws Exception {
        // Moved away before DartSide is built; one absent pack makes the first update report
        // success false, error code -2 and no pack map.
        assertTrue(new File(store, "recognizers_2").renameTo(new File(folder.getRoot(), "gone")));
        DartSide dart = new DartSide();

        dart.call("updatePackStates", "storageAssetsDir", storage.getPath());

        MethodCall update = dart.fromJava.get(0);
        assertEquals(false, update.argument("success"));
        assertEquals(-2, (int) update.argument("errorCode"));
        assertNull(packs(update));
    }

    @Test
    public void onMobileDataTheAppAsksOnceBeforeDownloading() throws Exception {
        // Set before either DartSide, so both runs take the mobile-data path.
        System.setProperty("assetpacks.mobileData", "true");
        DartSide refused = new DartSide();

        refused.call("updatePackStates", "storageAssetsDir", storage.getPath());
        MethodCall waiting = refused.fromJava.get(refused.fromJava.size() - 1);
        // While the answer is awaited, the last update carries error code -12 with status 7 for
        // every pack, and exactly one dialog is shown.
        assertEquals(-12, (int) waiting.argument("errorCode"));
        assertTrue(packs(waiting).values().stream().allMatch(pack -> pack.get("status").equals(7)));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        refused.idle(Duration.ZERO);
        assertEquals("Please Connect to Wifi to begin app files to download", ShadowToast.getTextOfLatestToast());

        // A second DartSide builds a new activity and interrupts the first one's AnrWatchDog
        // thread; the latest dialog is now this activity's.
        DartSide accepted = new DartSide();
        accepted.call("updatePackStates", "storageAssetsDir", storage.getPath());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        accepted.idle(Duration.ZERO);
        assertTrue(allFinished(accepted.fromJava.get(accepted.fromJava.size() - 1)));
        assertCopied();
    }
}
