/*
 * Last error record shared across the app: code 0 means none, and describe then returns "";
 * otherwise it gives text such as "type:8, no:107, JSONException ".
 */
package app.update;

import java.util.Locale;

public class ErrorInfo {
    public int type = 0;
    public int code = 0;
    public String detail = "";

    public String describe() {
        if (this.code != 0) {
            return String.format(Locale.getDefault(), "type:%d, no:%d, %s ", this.type, this.code, this.detail);
        }
        return "";
    }
}
