/*
 * Replaces the menu directory under an SD-card base path with asset files, and keeps the old
 * directory as a backup until the copy succeeds. onPreExecute creates the progress dialog.
 * doInBackground checks that each path listed in path.csv exists, deletes any old backup, renames
 * menu to the backup name, copies the assets into a new menu, then deletes the backup. Failures
 * store a string resource id in messageId. onPostExecute reports that id, or the success message
 * when it is still 0, to the handler.
 */
package jp.co.jalrilia.ptab_upd201504;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MenuCopyTask extends AsyncTask<Void, Bundle, Void> {
    private Context context = null;
    private String sdPath = "";
    /**
     * 0 means no error; a nonzero value is a string resource id that is shown instead of
     * R.string.message.
     */
    private int messageId = 0;
    /**
     * Created in onPreExecute and set to null by closeDialog, so it exists only between those two
     * calls.
     */
    private ProgressDialog progressDialog;

    private MenuCopyHandler handler = null;

    public MenuCopyTask(Context context, String sdPath, MenuCopyHandler handler) {
        this.context = context;
        this.sdPath = sdPath;
        this.handler = handler;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String apk_menu = "";
        String sd_menu = "";
        String bk_menu = "";

        String[] children;
        String[] apk_children;
        File fileSdMenu;
        File fileBkMenu;
        AssetManager pathManager;
        AssetManager menuAssets;
        InputStream fis = null;
        FileOutputStream fos = null;

        // pathの存在チェック
        pathManager = context.getResources().getAssets();
        try {
            // Each line is appended straight to sdPath, so sdPath + line must form a full path;
            // the first missing entry stops the task with messageNoSd before any file is changed.
            InputStream pathStream = pathManager.open("path.csv");
            BufferedReader pathReader = new BufferedReader(new InputStreamReader(pathStream));
            String line;
            while ((line = pathReader.readLine()) != null) {
                if (!new File(sdPath + line).exists()) {
                    messageId = R.string.messageNoSd;
                    pathReader.close();
                    return null;
                }
            }
            pathReader.close();
        } catch (IOException e) {
            // An unreadable path.csv is reported as a rewrite failure, also before anything is
            // touched.
            messageId = R.string.messageFalseKakikae;
            return null;
        }

        sd_menu = sdPath + context.getString(R.string.menu);
        fileSdMenu = new File(sd_menu);

        bk_menu = sdPath + context.getString(R.string.bk_menu);
        fileBkMenu = new File(bk_menu);
        // A backup left by an earlier run is removed first so the rename below has a free target.
        if (fileBkMenu.exists()) {
            children = fileBkMenu.list();
            progressDialog.setMax(children.length);
            progressDialog.setProgress(0);
            // ディレクトリ内のファイルを削除する
            for (int i = 0; i < children.length; i++) {
                // Only entries directly inside bk_menu are deleted; a non-empty subdirectory makes
                // delete return false and aborts the task.
                File file = new File(bk_menu, children[i]);
                if (false == file.delete()) {
                    messageId = R.string.messageFalseKakikae;
                    return null;
                }
                progressDialog.incrementProgressBy(1);
            }
            // ディレクトリを削除する
            if (false == fileBkMenu.delete()) {
                messageId = R.string.messageFalseKakikae;
                return null;
            }
        }
        // menu -> bk_menu
        if (false == fileSdMenu.renameTo(fileBkMenu)) {
            messageId = R.string.messageFalseKakikae;
            return null;
        }

        apk_menu = context.getString(R.string.apk_menu);
        menuAssets = context.getResources().getAssets();

        try {
            // Lists the asset file names under apk_menu; an empty listing aborts and restores the
            // backup rather than leaving an empty menu.
            apk_children = context.getResources().getAssets().list(apk_menu);
            if (apk_children == null || apk_children.length == 0) {
                // bk_menu -> menu
                fileBkMenu.renameTo(fileSdMenu);
                messageId = R.string.messageFalseKakikae;
                return null;
            }
            if (false == fileSdMenu.mkdir()) {
                // bk_menu -> menu
                fileBkMenu.renameTo(fileSdMenu);
                messageId = R.string.messageFalseKakikae;
                return null;
            }
            // Switches the dialog to copy mode; Max equals the asset count, so one increment per
            // file fills the bar.
            Bundle bundle = new Bundle();
            bundle.putString("Message", context.getString(R.string.messageMenuCopy));
            bundle.putInt("Max", apk_children.length);
            bundle.putInt("Progress", 0);
            publishProgress(bundle);

            for (String file : apk_children) {
                fis = menuAssets.open(apk_menu + "/" + file);
                // File + String uses File.toString, which gives the path sd_menu + "/" + name.
                fos = new FileOutputStream(fileSdMenu + "/" + file);
                int sizeTmp;
                int bufferSize = 1024 * 4;
                byte[] buffer = new byte[bufferSize];

                // Copies in 4 KB chunks until read returns -1; write uses sizeTmp because the last
                // chunk is usually shorter, e.g. a 10000-byte asset is written as 4096, 4096 and
                // 1808 bytes.
                for (;;) {
                    sizeTmp = fis.read(buffer);
                    if (-1 == sizeTmp) {
                        break;
                    }
                    fos.write(buffer, 0, sizeTmp);
                }
                fos.close();
                fis.close();
                progressDialog.incrementProgressBy(1);
            }

            // ディレクトリ削除開始
            if (fileBkMenu.exists()) {
                children = fileBkMenu.list();
                bundle = new Bundle();
                bundle.putString("Message", context.getString(R.string.messageMenuDelete));
                bundle.putInt("Max", children.length);
                bundle.putInt("Progress", 0);
                publishProgress(bundle);
                // ディレクトリ内のファイルを削除する
                for (int i = 0; i < children.length; i++) {
                    File file = new File(bk_menu, children[i]);
                    if (false == file.delete()) {
                        messageId = R.string.messageFalseKakikae;
                    }
                    progressDialog.incrementProgressBy(1);
                }
                // ディレクトリを削除する
                if (false == fileBkMenu.delete()) {
                    messageId = R.string.messageFalseKakikae;
                }
            }
        } catch (IOException e) {
            // コピー途中の menu を削除してから bk_menu -> menu
            children = fileSdMenu.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    new File(sd_menu, children[i]).delete();
                }
            }
            fileSdMenu.delete();
            fileBkMenu.renameTo(fileSdMenu);
            messageId = R.string.messageFalseKakikae;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    messageId = R.string.messageFalseKakikae;
                }
            }

            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    messageId = R.string.messageFalseKakikae;
                }
            }
        }
        return null;
    }

    /**
     * After a cancel, onPostExecute does not run, so the handler is not notified; only the dialog
     * is closed.
     */
    protected void onCancelled() {
        closeDialog();
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Void v) {
        closeDialog();
        // The bundle keys match those read by MenuCopyHandler.handleMessage.
        Message msg = new Message();

        Bundle bundle = new Bundle();

        if (messageId != 0) {
            bundle.putInt("title", R.string.title);
            bundle.putInt("message", messageId);
        } else {
            bundle.putInt("title", R.string.title);
            bundle.putInt("message", R.string.message);
        }
        msg.setData(bundle);

        // Called directly instead of being posted, so onPostCompleted runs synchronously on the UI
        // thread.
        handler.handleMessage(msg);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The dialog cannot be dismissed by the user while files are being moved.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(context.getString(R.string.messageCopyStart));
        // 進捗数の表示を削除
        progressDialog.setProgressNumberFormat(null);
        progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Bundle... values) {
        super.onProgressUpdate(values);
        // Only the first bundle is used, because doInBackground publishes one at a time; each key
        // is optional, so a bundle can change just the message or just the range.
        Bundle bundle = values[0];

        if (bundle.containsKey("Message")) {
            progressDialog.setMessage(bundle.getString("Message"));
        }
        if (bundle.containsKey("Max")) {
            progressDialog.setMax(bundle.getInt("Max"));
        }

        if (bundle.containsKey("Progress")) {
            progressDialog.setProgress(bundle.getInt("Progress"));
        }
    }

    private void closeDialog() {
        // The check lets closeDialog run safely when the dialog is already gone or was never
        // created.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
