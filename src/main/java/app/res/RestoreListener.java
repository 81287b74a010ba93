/*
 * On confirm, starts a cache update task over the song list adapter's selected items, using the
 * fragment's context. If building or starting the task throws, an update-error toast is shown and
 * the exception is logged.
 */
package app.res;

import android.content.DialogInterface;

import com.gardetix.modelo.CacheUpdateTask;

class RestoreListener implements DialogInterface.OnClickListener {
	final BackupPromptListener promptListener;

	RestoreListener(BackupPromptListener promptListener) {
		this.promptListener = promptListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			CacheUpdateTask updateTask;

			updateTask = new CacheUpdateTask(promptListener.songListFragment.getContext(),
					promptListener.songListFragment.adapter.getSelectedItems());
			updateTask.execute(null, null, null);
		} catch (Exception e) {
			promptListener.songListFragment.showToast(promptListener.songListFragment.getString(
					R.string.update_error));
			SongListFragment.log.error(e.getMessage(), e);
		}
	}
}
