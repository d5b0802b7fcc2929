/*
 * Callback base for MenuCopyTask: handleMessage unpacks the "title" and "message" resource ids
 * from the Message bundle and forwards them to onPostCompleted.
 */
package jp.co.jalrilia.ptab_upd201504;

import android.os.Handler;
import android.os.Message;

public abstract class MenuCopyHandler extends Handler {
    /**
     * 完了時にコールバックされます。
     */
    public void handleMessage(Message msg) {
        int title = msg.getData().getInt("title");
        int message = msg.getData().getInt("message");
        onPostCompleted(title, message);
    }

    public abstract void onPostCompleted(int title, int message);
}
