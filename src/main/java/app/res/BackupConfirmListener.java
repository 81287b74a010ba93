/*
 * Confirm-button handler that asks the prompt's song list fragment to add the artist at the
 * prompt's stored position to recent.
 */
package app.res;

import android.content.DialogInterface;

class BackupConfirmListener implements DialogInterface.OnClickListener {
	final BackupPromptListener promptListener;

	BackupConfirmListener(BackupPromptListener promptListener) {
		this.promptListener = promptListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		promptListener.songListFragment.addArtistToRecent(promptListener.position);
	}
}
