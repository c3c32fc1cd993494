/*
 * Dialog button handler that reports a cancelled rename to the page by calling
 * handle_rename_result with an empty string.
 */
package app.update;

import android.content.DialogInterface;

public class RenameCancelListener implements DialogInterface.OnClickListener {
    public RenameCancelListener(WebJsBridge webJsBridge) {
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        WebViewHost.evaluateJs("", "handle_rename_result(\"\")");
    }
}
