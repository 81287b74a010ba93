/*
 * A vertical RecyclerView that hands its directory, filter and selection state to a
 * FileListerAdapter built in init(). Setters and getters pass straight through to that adapter,
 * and the adapter is attached to the view only when start() runs.
 */
package com.altadex;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

class AltaDexView extends RecyclerView {

	private FileListerAdapter adapter ;

	public AltaDexView(Context context) {
		super(context);
		init();
	}

	public AltaDexView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AltaDexView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {

		// Every constructor calls init(), so the adapter exists whichever constructor is used.
		// This includes the two-argument one that layout inflation uses.
		setLayoutManager( new LinearLayoutManager( this.getContext() , LinearLayoutManager.VERTICAL , false ) );
		adapter = new FileListerAdapter( this );

	}

	FILE_FILTER getFileFilter() {
		return adapter.getFileFilter();
	}

	File getSelected() {

		return adapter.getSelected();

	}

	void goToDefaultDir() {

		adapter.goToDefault();

	}


	void setDefaultDir( File file  ) {

		adapter.setDefaultDir( file );

	}

	void setFileFilter( FILE_FILTER file_filter  ) {

		adapter.setFileFilter( file_filter );

	}

	void start() {

		// The adapter is attached before its start() runs, so whatever start() loads has a view to
		// bind to.
		this.setAdapter( adapter );
		adapter.start();
	}

	void setDefaultDir( String s ) {
		setDefaultDir( new File( s ) );
	}
}
