/*
 * Modal loading dialog that shows a single message. The constructor requires an Activity context
 * and turns off cancelling by Back or outside touch, and DialogKeyListener also swallows all keys.
 * setMessage stores the text, so a message set before onCreate is applied once the view is
 * inflated.
 */
package app.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.soltavex.vcc.R;

public class LoadingDialog extends AlertDialog {
	public TextView messageView;
	public CharSequence message;
	public int total = 0;
	public boolean progressMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.load_dialog);
		// WRAP_CONTENT sizes the window to the layout instead of the theme's default width.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(params);
		messageView = (TextView) findViewById(R.id.tv_load_dialog);
		messageView.setText(message);
		setOnKeyListener(new DialogKeyListener(this));
	}

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
		this.setOwnerActivity((Activity) context);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	@Override
	public void setMessage(CharSequence message) {
		this.message = message;
		if (messageView != null) {
			messageView.setText(message);
		}
	}

	@Override
	public void show() {
		super.show();
	}
}
