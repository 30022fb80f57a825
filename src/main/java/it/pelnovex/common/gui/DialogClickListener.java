/*
 * Dismisses the dialog, then passes the clicked button's index, boxed as an Integer, to the
 * callback; the callback's return value is ignored.
 */
package it.pelnovex.common.gui;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
	final UiHelper.ButtonCallback callback;

	DialogClickListener(final UiHelper.ButtonCallback buttonCallback) {
		callback = buttonCallback;
	}

	@Override
	public final void onClick(final DialogInterface dialogInterface, final int which) {
		dialogInterface.dismiss();
		callback.onResult(Integer.valueOf(which));
	}
}
