/*
 * Shows one button that, when clicked, picks an SD-card base path from string resources according
 * to Build.DEVICE and hands it to MenuCopyTask, which replaces the menu folder there with the
 * files bundled in the app. The task reports back through an anonymous MenuCopyHandler whose
 * onPostCompleted shows a result dialog and disables the button. An unrecognised device gets the
 * same dialog-and-disable treatment without the task being started.
 */
package jp.co.jalrilia.ptab_upd201504;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * Build.DEVICE values that onClick recognises; the second and fourth share one SD path, and
     * the first and third each have their own.
     */
    public static final String DEVICE_TERMINAL1 = "ME173X";
    public static final String DEVICE_TERMINAL2 = "PC-TE307N1W";
    public static final String DEVICE_TERMINAL3 = "rk30sdk";
    public static final String DEVICE_TERMINAL4 = "PC-TE510S1_nec";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Keeps the display awake while this window is shown, so the screen does not sleep during
        // a long copy.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main);

        Button btn = (Button)findViewById(R.id.button1);
        btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.button1:
            String path = "";
            String device = Build.DEVICE;
            if (DEVICE_TERMINAL1.equals(device)) {
                path = getString(R.string.sd_path_1);
            } else if (DEVICE_TERMINAL2.equals(device) || DEVICE_TERMINAL4.equals(device)) {
                path = getString(R.string.sd_path_2);
            } else if (DEVICE_TERMINAL3.equals(device)){
                path = getString(R.string.sd_path_3);
            } else {
                // Unknown device: no path can be chosen, so no task is started and the button is
                // disabled straight away.
                alert(R.string.title, R.string.messageFalseKakikae);
                Button btn = (Button)findViewById(R.id.button1);
                btn.setEnabled(false);
                return;
            }

            copyMenu(path);
            break;
        default:
            break;
        }
    }

    private void copyMenu(String sdPath) {
        // MenuCopyTask.onPostExecute calls this handler directly on the UI thread, so touching the
        // button here is allowed.
        MenuCopyHandler menuCopyHandler = new MenuCopyHandler() {

            @Override
            public void onPostCompleted(int title, int message) {
                alert(title, message);
                Button btn = (Button)findViewById(R.id.button1);
                btn.setEnabled(false);
            }

        };

        MenuCopyTask menuCopyTask = new MenuCopyTask(this, sdPath, menuCopyHandler);
        menuCopyTask.execute();
    }

    protected void alert(int title, int message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // A null listener means the OK button only dismisses the dialog.
        dialog.setPositiveButton(getString(R.string.ok), null);
        AlertDialog ad = dialog.create();
        ad.show();
    }
}
