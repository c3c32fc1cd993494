/*
 * Dialog button handler that passes the EditText's current text to the page's handle_rename_result
 * function, quoted as a JavaScript string literal.
 */
package app.update;

import android.content.DialogInterface;
import android.widget.EditText;

public class RenameConfirmListener implements DialogInterface.OnClickListener {
    public final EditText input;

    public RenameConfirmListener(WebJsBridge webJsBridge, EditText editText) {
        input = editText;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        WebViewHost.evaluateJs("", "handle_rename_result(" + toJsString(input.getText().toString()) + ")");
    }

    // quotes a value as a double-quoted JavaScript string literal
    private static String toJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 2);
        sb.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\' || c == '\'' || c < 0x20 || c == '\u2028' || c == '\u2029' || c == '<' || c == '>') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
        return sb.toString();
    }
}
