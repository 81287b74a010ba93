/*
 * On confirm, switches the song list adapter into selection mode and makes the fragment's
 * selection bar visible so the user can pick items.
 */
package app.res;

import android.content.DialogInterface;
import android.view.View;

class EnableSyncListener implements DialogInterface.OnClickListener {
	final BackupPromptListener promptListener;

	EnableSyncListener(BackupPromptListener promptListener) {
		this.promptListener = promptListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		promptListener.songListFragment.adapter.setSelectionMode(true);
		SongListFragment.getSelectionBar(promptListener.songListFragment).setVisibility(View.VISIBLE);
	}
}
