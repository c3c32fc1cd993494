/*
 * Builds and immediately shows a single-choice alert dialog whose current row is tracked by an
 * inner listener; the caller's action runs only when the positive button is pressed and receives
 * that row, not the button code. A static flag marks the dialog as on screen from creation until
 * dismissal.
 */
package app.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.soltavex.vcc.R;

public class ChoiceDialog {
    /**
     * Shared by all instances; set just before showing and cleared by the dismiss listener.
     */
    public static boolean showing = false;
    public final Context context;
    public AlertDialog dialog = null;
    public final int selectedIndex;

    public ChoiceDialog(Context context, String[] itemsData, String title, int checkedIndex, DialogInterface.OnClickListener action) {
        this.context = context;
        this.selectedIndex = checkedIndex;
        // One listener serves both the list and the OK button, so the row chosen survives until
        // OK.
        ChoiceClickListener clickListener = new ChoiceClickListener(checkedIndex);
        clickListener.action = action;
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(title);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setSingleChoiceItems(itemsData, checkedIndex, clickListener);
        builder.setPositiveButton(this.context.getString(R.string.ok), clickListener);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override // android.content.DialogInterface.OnDismissListener
            public void onDismiss(DialogInterface dialog) {
                ChoiceDialog.showing = false;
            }
        });
        showing = true;
        this.dialog = builder.create();
        this.dialog.show();
    }

    public class ChoiceClickListener implements DialogInterface.OnClickListener {
        public DialogInterface.OnClickListener action = null;
        public int index;

        public ChoiceClickListener(int def_index) {
            this.index = def_index;
            Log.v("APP_DEBUG", "SelectDialogOnClickListener: default index=" + def_index);
        }

        @Override // android.content.DialogInterface.OnClickListener
        public void onClick(DialogInterface dialog, int which) {
            // Rows give which >= 0, while BUTTON_POSITIVE is -1; tapping row 2 then OK calls
            // action.onClick(dialog, 2).
            if (which >= 0) {
                this.index = which;
                Log.v("APP_DEBUG", "SelectDialogOnClickListener: cur index=" + this.index);
            } else if (which == -1 && this.action != null) {
                this.action.onClick(dialog, this.index);
            }
        }
    }
}
