/*
 * Consumes every key event on the dialog, including Back, by returning true after logging it, so
 * keys cannot dismiss the dialog; the constructor ignores its argument.
 */
package app.update;

import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;

public class DialogKeyListener implements DialogInterface.OnKeyListener {

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        Log.v("IRIS_DEBUG", "TaskManage: showDlg[keyCode==" + keyCode + ", event:" + event + "]");
        return true;
    }

    public DialogKeyListener(LoadingDialog dlg) {
    }
}
