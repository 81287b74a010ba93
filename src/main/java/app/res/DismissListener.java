/*
 * Cancel-button handler for the confirmation dialog: it only dismisses the dialog and leaves the
 * song list as it was.
 */
package app.res;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
	final BackupPromptListener promptListener;

	DismissListener(BackupPromptListener promptListener) {
		this.promptListener = promptListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
