/*
 * Handles a pick from a first dialog. It dismisses that dialog and opens a confirmation dialog
 * that can't be cancelled, whose positive button depends on the pick: 0 adds the artist to recent,
 * 1 turns on selection mode, and 2 runs a cache update over the selected items. The fragment and
 * position stored here are read later by those button listeners.
 */
package app.res;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.core.CifraUtils;

class BackupPromptListener implements DialogInterface.OnClickListener {
	final int position;
	final SongListFragment songListFragment;

	BackupPromptListener(SongListFragment songListFragment, int position) {
		this.songListFragment = songListFragment;
		this.position = position;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			dialog.dismiss();
			AlertDialog.Builder builder = new AlertDialog.Builder(songListFragment.activity);
			builder.setIcon(R.drawable.restore);
			builder.setTitle(songListFragment.getString(R.string.confirm_title));
			builder.setMessage(songListFragment.getString(R.string.confirm_message));
			builder.setCancelable(false);

			builder.setNegativeButton(songListFragment.getString(R.string.cancel),
					new DismissListener(this));

			// Any other index leaves the confirmation dialog with only the cancel button.
			switch (which) {
			case 0:
				builder.setPositiveButton(songListFragment.getString(R.string.confirm),
						new BackupConfirmListener(this));
				break;
			case 1:
				builder.setPositiveButton(songListFragment.getString(R.string.confirm),
						new EnableSyncListener(this));
				break;
			case 2:
				builder.setPositiveButton(songListFragment.getString(R.string.confirm),
						new RestoreListener(this));
				break;
			}
			builder.show();
		} catch (Exception e) {
			// A failure while building or showing the dialog is logged and reported with an error
			// toast rather than thrown.
			SongListFragment.log.error(e.getMessage(), e);
			CifraUtils.showToast(songListFragment.activity.getString(
					R.string.dialog_error), songListFragment.activity);
		}
	}
}
