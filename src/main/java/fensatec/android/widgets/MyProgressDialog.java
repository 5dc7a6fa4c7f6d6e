/*
 * Builds and shows a progress dialog in one call, with title, message, an indeterminate bar and no
 * cancelling by the back key; callers keep the returned dialog to dismiss it.
 */
package fensatec.android.widgets;

import android.app.ProgressDialog;
import android.content.Context;

/** The progress dialog that a task shows while it runs. */
public class MyProgressDialog extends ProgressDialog {
	private MyProgressDialog(Context context) {
		super(context);
	}

	public static MyProgressDialog show(Context context, CharSequence title, CharSequence message) {
		MyProgressDialog dialog = new MyProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}
}
