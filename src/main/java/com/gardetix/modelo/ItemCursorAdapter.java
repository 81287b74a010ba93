/*
 * Draws list rows for a Cursor by reading an index from the cursor's first column and showing the
 * BaseListItem at that index in the items vector. newView inflates the configured layout and tags
 * it with a RowHolder. bindView reads that holder back to set the title, the subtitle, the
 * formatted path, a font from assets and an icon chosen by source kind.
 */
package com.gardetix.modelo;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import app.res.DrawableIds;
import app.res.ResourceIds;
import app.res.ViewIds;
import enums.SourceType;

import java.util.Vector;

import org.apache.log4j.Logger;

public class ItemCursorAdapter extends CursorAdapter{

	private final Logger logger = Logger.getLogger(ItemCursorAdapter.class);
	 
	private int layoutId;
	private Context context;
	private Vector items;
	
	private LayoutInflater inflater;
	
	public ItemCursorAdapter(Context context, int layout, Cursor c, 
			String[] from, int[] to, Vector items){
		// Flag 2 is CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, so the adapter watches the
		// cursor for content changes.
		super(context, c, 2);
		this.context = context;
		this.layoutId = layout;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public void bindView(View view,Context context, Cursor cursor) {
		
		try{
			
			RowHolder holder = (RowHolder) view.getTag();
			
			// Column 0 must hold a decimal index into items; for example, "3" draws items.get(3).
			// A non-numeric or out-of-range value throws, is logged, and leaves the recycled row
			// showing its previous content.
			String id = cursor.getString(0);
			BaseListItem item = (BaseListItem) this.items.get(Integer.
					parseInt(id));
			
			holder.titleView.setText(item.getTitle());
			holder.subtitleView.setText(item.getSubtitle());
			holder.detailView.setText(String.format(this.context
					.getString(ResourceIds.pathFormat), item.getPath()));
			
			// The font is loaded from assets again on every bind.
			Typeface tf = Typeface.createFromAsset(
					this.context.getAssets(), "fonts/san_francisco.otf");
			
			holder.titleView.setTypeface(tf);
			holder.subtitleView.setTypeface(tf);
			holder.detailView.setTypeface(tf);
			
			SourceType kind = item.kind;
			
			// Only the nativa and extra kinds set an icon; other kinds keep whatever icon the
			// recycled view showed last.
			if(kind == SourceType.nativa){
				holder.iconView.setImageResource(DrawableIds.iconNativa);
			}
			else if(kind == SourceType.extra){
				holder.iconView.setImageResource(DrawableIds.iconExtra);	
			}
			
		}
		catch(Exception e){
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View view = this.inflater.inflate(layoutId, parent, false);
	    final RowHolder holder = new RowHolder(view);
	    view.setTag(holder);
	    return view;
	}
	
	private class RowHolder{
		
		TextView titleView;
		TextView subtitleView;
		TextView detailView;
	    ImageView iconView;
	    
	    RowHolder(View v){
	    	this.titleView = (TextView) v.findViewById(ViewIds.title);
	    	this.subtitleView = (TextView) v.findViewById(ViewIds.subtitle);
	    	this.detailView = (TextView) v.findViewById(ViewIds.detail);
	    	this.iconView = (ImageView) v.findViewById(ViewIds.icon);
	    }
	}
	
}
