/*
 * RecyclerView adapter for a folder browser: fileLister rebuilds the shared files list for one
 * folder and records it as selected, and the row holders' clicks call fileLister again to move up
 * or down. A filter set through setFileFilter only applies at the next listing.
 */
package com.altadex;

import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.CifraUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the folder being browsed: ".." first, then its folders, then the files the filter
 * admits. Tapping a folder opens it; the folder open is the selection.
 */
class FileListerAdapter extends RecyclerView.Adapter<FileListerAdapter.FileHolder> {

	private final RecyclerView recyclerView;
	private final List<File> files = new ArrayList<>();
	/**
	 * Starting folder for start and goToDefault; setDefaultDir changes it without listing
	 * anything.
	 */
	private File defaultDir = Environment.getExternalStorageDirectory();
	private File selected;
	private FILE_FILTER fileFilter = FILE_FILTER.ALL_FILES;

	FileListerAdapter( RecyclerView recyclerView ) {
		this.recyclerView = recyclerView;
	}

	void start() {
		fileLister( defaultDir );
	}

	void goToDefault() {
		fileLister( defaultDir );
	}

	void setDefaultDir( File file ) {
		defaultDir = file;
	}

	File getSelected() {
		return selected;
	}

	FILE_FILTER getFileFilter() {
		return fileFilter;
	}

	void setFileFilter( FILE_FILTER fileFilter ) {
		this.fileFilter = fileFilter;
	}

	private void fileLister( File dir ) {
		selected = dir;
		files.clear();
		// At the file-system root there is no parent, so no ".." row is added.
		if ( dir.getParentFile() != null )
			files.add( new File( dir, ".." ) );
		// listFiles returns null when the folder can't be read; the list then holds at most the
		// ".." row.
		File[] children = dir.listFiles();
		if ( children != null ) {
			// Sorted by File's path comparison, then split into folders first and accepted files
			// after, each group keeping that order.
			Arrays.sort( children );
			for ( File f : children )
				if ( f.isDirectory() )
					files.add( f );
			for ( File f : children )
				if ( f.isFile() && accepts( f.getName() ) )
					files.add( f );
		}
		notifyDataSetChanged();
		// A newly listed folder always opens at its top row.
		recyclerView.scrollToPosition( 0 );
	}

	private boolean accepts( String name ) {
		switch ( fileFilter ) {
			case ALL_FILES:
				return true;
			case TXT_ONLY:
				return name.toLowerCase().endsWith( ".txt" );
			case COFF_ONLY:
				return CifraUtils.isCoffFile( name );
			case DCOFF_ONLY:
				return CifraUtils.isDcoffFile( name );
			default:
				return false;
		}
	}

	@Override
	public FileHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
		return new FileHolder( LayoutInflater.from( parent.getContext() ).inflate( android.R.layout.simple_list_item_1, parent, false ) );
	}

	@Override
	public void onBindViewHolder( FileHolder holder, int position ) {
		File file = files.get( position );
		// Folders show a trailing slash, except the ".." row.
		holder.name.setText( file.isDirectory() && !file.getName().equals( ".." ) ? file.getName() + "/" : file.getName() );
	}

	@Override
	public int getItemCount() {
		return files.size();
	}

	class FileHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private final TextView name;

		FileHolder( View view ) {
			super( view );
			name = (TextView) view.findViewById( android.R.id.text1 );
			view.setOnClickListener( this );
		}

		@Override
		public void onClick( View view ) {
			File file = files.get( getAdapterPosition() );
			// ".." lists the parent of the folder shown; taps on plain files change nothing.
			if ( file.getName().equals( ".." ) )
				fileLister( selected.getParentFile() );
			else if ( file.isDirectory() )
				fileLister( file );
		}
	}
}
