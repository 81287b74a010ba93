/*
 * Serves as the OK button of the save-error alert; its empty onClick leaves closing the dialog to
 * AlertDialog itself.
 */
package com.gardetix;

import android.content.DialogInterface;

class OkClickListener implements DialogInterface.OnClickListener
{
	final SaveFileListener saveFileListener;
	
	OkClickListener( SaveFileListener listener )
	{
		saveFileListener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
	}

}
