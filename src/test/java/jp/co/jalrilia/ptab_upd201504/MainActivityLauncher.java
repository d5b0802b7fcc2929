package jp.co.jalrilia.ptab_upd201504;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

/**
 * The start: Robolectric stands in for the tablet. Sets Build.DEVICE from -Ddevice, starts the
 * launch activity as the tablet's launcher does, taps button1 and prints the result alert.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityLauncher {

    @Test
    public void launch() throws Exception {
        ShadowBuild.setDevice(System.getProperty("device", ""));
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        Button button = (Button) activity.findViewById(R.id.button1);
        button.performClick();
        idleUntil(() -> !button.isEnabled());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println(shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage());
    }

    /** Runs the main looper until the condition holds, for ten seconds at the most. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
