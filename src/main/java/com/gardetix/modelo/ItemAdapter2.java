/*
 * Shows ListItem2 entries in rows inflated from row_image_entry. Each row carries a SongRowHolder
 * in its tag so recycled rows skip the view lookups. The entry's title, subtitle and description
 * go into three text views, and its bitmap goes into the cover image.
 */
package com.gardetix.modelo;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.res.LayoutIds;

import java.util.List;

import org.apache.log4j.Logger;

public class ItemAdapter2 extends ArrayAdapter {
    private final Logger log = Logger.getLogger(ItemAdapter2.class);
    public ItemAdapter2(Activity context, int resource, int textViewResourceId, List objects) {
    	super(context, resource, textViewResourceId, objects);
    }    
    @Override
    public long getItemId(int position) {
        // Only delegates to ArrayAdapter, which returns the position as the id.
        return super.getItemId(position);
    }
    @Override 
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
	        ListItem2 entry = (ListItem2) getItem(position);
	        if(convertView == null){
	        	LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        // Inflated with no parent, so layout parameters from the row's root element are
		        // not applied.
		        convertView = vi.inflate(LayoutIds.row_image_entry, null);
		        convertView.setTag(new SongRowHolder(convertView));
	        }
		    // The holder is always present: it is set either just above or when the recycled view
		    // was first inflated.
		    SongRowHolder viewHolder = (SongRowHolder) convertView.getTag();
		    // The holder getters do not match the fields placed in them: title goes to getChords,
		    // subtitle to getTitle and description to getArtist. Title and subtitle are forced to
		    // 14sp.
		    TextView artista = viewHolder.getChords();
		    artista.setText(entry.title);
		    artista.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		    TextView musica = viewHolder.getTitle();
		    musica.setText(entry.subtitle);
		    musica.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		    TextView tomTextView = viewHolder.getArtist();
		    tomTextView.setText(entry.description);
		    ImageView coverImage = viewHolder.getCover();
		    coverImage.setImageBitmap(entry.image);
	        return convertView;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Any failure while binding is logged and this method returns null instead of a row.
            return null;
        }
    }	
}
