/*
 * Robolectric tests drive MainActivity and MenuCopyTask, with a temporary folder standing in for
 * the SD card. Tap tests set the device model, click button1 and run the main looper until the
 * button is disabled, then check the title and message of the latest alert. Menu tests seed old
 * files under menu and bk_menu, run MenuCopyTask through copyMenu, which captures the handler's
 * title and message ids, and then inspect the folder. JUnit builds a new instance for each test
 * method, so each test gets its own activity and folder.
 */
package jp.co.jalrilia.ptab_upd201504;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.view.WindowManager;
import android.widget.Button;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder sd = new TemporaryFolder();

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final Button button = (Button) activity.findViewById(R.id.button1);

    @Test
    public void startShowsTheButtonAndKeepsTheScreenOn() {
        assertTrue(button.isEnabled());
        assertEquals(activity.getString(R.string.btn), button.getText().toString());
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void unknownModelIsRefused() throws Exception {
        // With this model, the tap must end in the messageFalseKakikae alert rather than in a
        // copy.
        assertTapEndsIn("Nexus 7", R.string.messageFalseKakikae);
    }

    @Test
    public void knownModelWithoutSdCardIsReported() throws Exception {
        // Only the model is set here and the activity is given no SD path by this test, so the tap
        // must end in messageNoSd.
        assertTapEndsIn(MainActivity.DEVICE_TERMINAL1, R.string.messageNoSd);
    }

    @Test
    public void menuUpdateReplacesTheMenuWithTheBundledFiles() throws Exception {
        // Two old menu files and an old backup are seeded; afterwards menu must hold exactly the
        // bundled assets, byte for byte, and bk_menu must be gone.
        write("menu/old.csv");
        write("menu/old2.csv");
        write("bk_menu/older.csv");

        assertEquals(R.string.message, copyMenu(activity));

        String[] bundled = activity.getAssets().list("menu");
        String[] copied = new File(sd.getRoot(), "menu").list();
        // Neither the asset list nor File.list promises an order, so both are sorted before
        // comparing.
        Arrays.sort(bundled);
        Arrays.sort(copied);
        assertArrayEquals(bundled, copied);
        for (String name : bundled) {
            try (InputStream asset = activity.getAssets().open("menu/" + name)) {
                assertArrayEquals(asset.readAllBytes(),
                        Files.readAllBytes(new File(sd.getRoot(), "menu/" + name).toPath()));
            }
        }
        assertFalse(new File(sd.getRoot(), "bk_menu").exists());
        // The latest dialog must no longer be showing once the copy has reported.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backupThatCannotBeClearedLeavesTheMenuAsItWas() throws Exception {
        write("menu/old.csv");
        // The backup holds a subfolder; the copy must then report messageFalseKakikae and leave
        // menu with old.csv alone.
        write("bk_menu/folder/older.csv");

        assertEquals(R.string.messageFalseKakikae, copyMenu(activity));

        assertArrayEquals(new String[] {"old.csv"}, new File(sd.getRoot(), "menu").list());
    }

    @Test
    public void failedCopyPutsTheOldMenuBack() throws Exception {
        write("menu/old.csv");
        File menu = new File(sd.getRoot(), "menu");
        File backup = new File(sd.getRoot(), "bk_menu");
        // Once the new menu folder is made, a folder named like a bundled file makes its write fail.
        Context context = new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                // This runs on every getResources call but acts only after the task has made both
                // bk_menu and a new menu folder; a later mkdir on the same path just returns
                // false.
                if (backup.exists() && menu.exists()) {
                    new File(menu, "menu.csv").mkdir();
                }
                return super.getResources();
            }
        };

        assertEquals(R.string.messageFalseKakikae, copyMenu(context));

        assertArrayEquals(new String[] {"old.csv"}, menu.list());
    }

    private void assertTapEndsIn(String device, int message) throws Exception {
        ShadowBuild.setDevice(device);
        button.performClick();
        // Waits at most ten seconds; the button turning disabled marks the tap as finished.
        MainActivityLauncher.idleUntil(() -> !button.isEnabled());

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.title), shadowOf(alert).getTitle().toString());
        assertEquals(activity.getString(message), shadowOf(alert).getMessage().toString());
        assertFalse(button.isEnabled());
    }

    /** Runs MenuCopyTask on the temporary SD folder as MainActivity.copyMenu does. */
    private int copyMenu(Context context) throws Exception {
        // Slot 0 takes the title id and slot 1 the message id; a zero message means the handler
        // has not run yet, since Android resource ids are never zero.
        int[] result = new int[2];
        new MenuCopyTask(context, sd.getRoot().getPath(), new MenuCopyHandler() {
            @Override
            public void onPostCompleted(int title, int message) {
                result[0] = title;
                result[1] = message;
            }
        }).execute();
        MainActivityLauncher.idleUntil(() -> result[1] != 0);
        assertEquals(R.string.title, result[0]);
        return result[1];
    }

    private void write(String path) throws Exception {
        File file = new File(sd.getRoot(), path);
        file.getParentFile().mkdirs();
        // Each seeded file holds its own path as bytes, for example "menu/old.csv".
        Files.write(file.toPath(), path.getBytes());
    }
}
