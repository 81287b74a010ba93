/*
 * Wraps an AlertDialog around an inflated layout holding a file-name field and an AltaDexView, to
 * pick a folder and create a new file in it. Callers set the default folder, filter and listener,
 * then call show(). show() titles the dialog by filter, starts the folder list, shows the dialog,
 * and replaces the positive button's click handling. A failed check then leaves the dialog open
 * with a toast. Only a successfully created and checked file closes it and reaches the listener
 * with its path.
 */
package com.altadex;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.core.CifraUtils;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.ViewIds;

import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.File;

import org.apache.log4j.Logger;

public class FileListerSaveDialog {

	private static final Logger log = Logger.getLogger( FileListerSaveDialog.class );
	private AlertDialog                         alertDialog;
	private MaterialEditText                    materialEditTextArquivo;
	private AltaDexView                     altaDexView;
	private OnSaveFileListener                  onSaveFileListener;
	private String                              extensao;
	private Context                             context ;


	/**
	 * The extension is appended verbatim to the typed name, so callers include any leading dot,
	 * e.g. ".txt".
	 */
	private FileListerSaveDialog(Context context, String extensao ) {
		alertDialog = new AlertDialog.Builder(context).create();
		this.extensao = extensao;
		this.context = context ;
		init( context );
	}

	public static FileListerSaveDialog createFileListerDialog(Context context, String extensao ) {

		return new FileListerSaveDialog(context, extensao );

	}

	/**
	 * This variant applies a dialog theme and uses an empty extension, so the typed name becomes
	 * the whole file name.
	 */
	private FileListerSaveDialog(Context context, int themeId) {
		alertDialog = new AlertDialog.Builder(context, themeId).create();
		this.extensao = "";
		this.context = context ;
		init( context );
	}

	public static FileListerSaveDialog createFileListerDialog(Context context, int themeId) {

		return new FileListerSaveDialog(context, themeId);

	}


	private void init( Context context ) {

		View dialogView = LayoutInflater.from( context ).inflate( LayoutIds.fileSaveDialog  , null );
		materialEditTextArquivo = (MaterialEditText) dialogView.findViewById( ViewIds.editTextArquivo );
		altaDexView = (AltaDexView) dialogView.findViewById( ViewIds.altaDexView );

		//Previne de fechar o dialog após o click.
		alertDialog.setView( dialogView );
		alertDialog.setCancelable( false );

		// Registering a listener here only creates the button; show() later replaces its View
		// click listener, which stops the automatic dismiss.
		alertDialog.setButton( AlertDialog.BUTTON_POSITIVE , context.getString( ResourceIds.positiveButton ), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}

		} );

		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString( ResourceIds.negativeButton  ), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		} );

	}

	public void setDefaultDir( File file ) {

		altaDexView.setDefaultDir( file );

	}

	public void setDefaultDir( String path ) {

		altaDexView.setDefaultDir( path );

	}

	public void setFileFilter( FILE_FILTER fileFilter ) {

		altaDexView.setFileFilter( fileFilter );

	}

	public void setOnSaveFileListener( OnSaveFileListener onSaveFileListener ) {

		this.onSaveFileListener = onSaveFileListener ;

	}

	/**
	 * Media filters throw before anything is started or shown, so a failed call leaves the dialog
	 * hidden.
	 */
	public void show() throws Exception {

		// The filter picks the title; for example, DCOFF_ONLY gives titleDcoff, while TXT_ONLY,
		// ALL_FILES and any unlisted value all give titleDefault.
		switch( this.altaDexView.getFileFilter() ) {
			case TXT_ONLY:
				alertDialog.setTitle( context.getString( ResourceIds.titleDefault ) );
				break;
			case COFF_ONLY:
				alertDialog.setTitle( context.getString( ResourceIds.titleCoff ) );
				break;
			case DCOFF_ONLY:
				alertDialog.setTitle( context.getString( ResourceIds.titleDcoff ) );
				break;
			case DIRECTORY_ONLY:
				alertDialog.setTitle( context.getString( ResourceIds.titleDirectory ) );
				break;
			case ALL_FILES:
				alertDialog.setTitle( context.getString( ResourceIds.titleDefault ) );
				break;

			default:
				alertDialog.setTitle( context.getString( ResourceIds.titleDefault ) );
				break;

			case AUDIO_ONLY:
			case VIDEO_ONLY:
			case IMAGE_ONLY:

				throw new Exception( context.getString( ResourceIds.unsupportedFilter ) );

		}

		altaDexView.start();

		alertDialog.show();

		// getButton only returns the button once the dialog has been shown, so this must follow
		// show().
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE ).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				try {

					String nomeArquivo = materialEditTextArquivo.getText().toString();
					// A blank or whitespace-only name is rejected, but a non-blank name goes into
					// the path untrimmed.
					if ( nomeArquivo.trim().equals("") ) {
						CifraUtils.showToast( context.getString( ResourceIds.emptyFileName ), context ) ;
						return;
					}
					// Example: selected folder /sdcard/docs, name "notes", extension ".txt" gives
					// /sdcard/docs/notes.txt.
					String path = altaDexView.getSelected().getAbsolutePath() + "/" + nomeArquivo + extensao;
					File file = new File( path );
					// An existing file is never overwritten; the dialog stays open so another name
					// can be typed.
					if ( file.exists() ) {

						CifraUtils.showToast( String.format( context.getString( ResourceIds.fileExists ), path ), context ) ;
						return;
					}

					if ( !CifraUtils.createFile( file )  ) {
						CifraUtils.showToast( String.format( context.getString( ResourceIds.accessError ),altaDexView.getSelected().getAbsolutePath() ), context ) ;
						return;
					}

					// Writability is checked only under DCOFF_ONLY, while readability below is
					// checked for every filter.
					if ( ! file.canWrite() && altaDexView.getFileFilter() == FILE_FILTER.DCOFF_ONLY ) {
						CifraUtils.showToast( String.format( context.getString( ResourceIds.accessError ), path ), context ) ;
						return;
					}

					if ( ! file.canRead() ) {
						CifraUtils.showToast( String.format( context.getString( ResourceIds.accessError ), altaDexView.getSelected().getAbsolutePath() ), context ) ;
						return;
					}

					alertDialog.dismiss();

					// The dialog is closed before the listener runs, and only after
					// createFile has succeeded.
					if ( onSaveFileListener != null )
						onSaveFileListener.OnSaveFile( path );

				}catch ( Exception e ) {

					// An exception thrown before dismiss leaves the dialog open, and one thrown by
					// the listener is only logged.
					log.error( e.getMessage() , e );

				}

			}

		});

	}




}
