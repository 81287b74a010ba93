/*
 * Callback that receives the path of a saved file through OnSaveFile.
 */
package com.altadex;

public interface OnSaveFileListener {

	void OnSaveFile( String path );
}
